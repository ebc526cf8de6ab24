package com.quanevex.battleantsmmo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import example.battleants.AccountServer;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	AccountServer server;

	@Before
	public void setUp() throws Exception {
		server = new AccountServer().start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		shadowOf(Looper.getMainLooper()).idle();
	}

	MainActivity launch() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(2000);
		return main;
	}

	@Test
	public void firstLaunchGetsNewAccountAndShowsLoginPanel() {
		MainActivity main = launch();
		Map<String, String> account = server.accounts.get("1");
		assertEquals(View.VISIBLE, main.login.getVisibility());
		assertEquals(View.GONE, main.alreadyLogged.getVisibility());
		assertEquals(account.get("username"), main.userField.getText().toString());
		assertEquals(account.get("key"), main.shared.getString("key", null));
		assertEquals(account.get("password"), main.shared.getString("stPassword", null));
		assertEquals("true", main.shared.getString("confirmed", null));
	}

	@Test
	public void newAccountErrorsToast() throws Exception {
		server.stop();
		server = new AccountServer() {
			@Override
			protected Map<String, Object> register(Map<String, String> query) {
				return Map.of("code", 503, "responseContent", "Registrations are closed");
			}
		}.start();
		launch();
		assertEquals("Registrations are closed", ShadowToast.getTextOfLatestToast());

		server.stop();
		launch();
		assertEquals("Network error!", ShadowToast.getTextOfLatestToast());
	}
}
