/*
 * Stand-in for the phone's launcher, with Robolectric as the device: starts the account-server
 * stand-in, opens MainActivity as a tap on the app's icon would, lets its 2-second delay and the
 * account request run, and prints what the screen shows. Run: mvn -q test -Dtest=Launcher
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.quanevex.battleantsmmo.MainActivity;

import example.battleants.AccountServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import valvadex.ai_micheleagosteo.BattleAnts.R;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void launch() throws Exception {
		AccountServer server = new AccountServer().start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		shadowOf(Looper.getMainLooper()).idle();
		boolean login = main.findViewById(R.id.notAlreadyLogged).getVisibility() == View.VISIBLE;
		boolean logged = main.findViewById(R.id.alreadyLogged).getVisibility() == View.VISIBLE;
		System.out.println("Account screen: " + (login ? "login panel (notAlreadyLogged)" : logged ? "play panel (alreadyLogged)" : "no panel"));
		System.out.println("Name field: " + ((EditText) main.findViewById(R.id.editText1)).getText());
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		server.stop();
	}
}
