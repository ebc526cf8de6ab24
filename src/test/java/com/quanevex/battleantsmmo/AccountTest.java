/*
 * Robolectric tests of the account screens. Each test starts a fresh in-memory AccountServer,
 * whose start() routes the app's HTTP through it, runs AsyncTask work inline and drives the paused
 * main looper by hand with idle. launch() opens MainActivity and lets its delayed start-up finish.
 * The tests then click buttons and set fields and Prefs values, and compare the toasts, panels,
 * stored preferences, server maps and started intents with what each flow should leave.
 * server.accounts hands out live maps, so an account fetched before a click shows the server's
 * later edits.
 */
package com.quanevex.battleantsmmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import valvadex.ai_micheleagosteo.BattleAnts.R;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	AccountServer server;

	@Before
	public void setUp() throws Exception {
		// A new server per test keeps ids counting from "1", so the account made by the first
		// launch is accounts.get("1").
		server = new AccountServer().start();
		// Each AsyncTask's background work then runs at once on the calling thread; what it posts
		// back to the main looper still waits for idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static void idle(long millis) {
		// Moves the paused main looper's clock forward by millis and runs tasks posted with that
		// much delay or less; the second call runs what those tasks queued for now. idle(0) only
		// drains what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static SharedPreferences prefs(String name) {
		// Gives the named preferences file of the test application; tests seed "Prefs" and
		// "TinyDB1" through it before a launch.
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	static String nextAction(Activity activity) {
		// getNextStartedActivity removes the intent it returns, so each call sees only starts made
		// since the last one, or null if there are none.
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getAction();
	}

	MainActivity launch() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Two seconds of looper time lets start-up work posted with up to that much delay run, and
		// then drains what it queued.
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
		// An anonymous subclass overrides register so every registration is refused with code 503;
		// the toast must repeat the server's responseContent, not a fixed text.
		server = new AccountServer() {
			@Override
			protected Map<String, Object> register(Map<String, String> query) {
				return Map.of("code", 503, "responseContent", "Registrations are closed");
			}
		}.start();
		launch();
		assertEquals("Registrations are closed", ShadowToast.getTextOfLatestToast());

		// The proxy properties still point at the closed port, so the next launch's request cannot
		// connect and the app's own "Network error!" text shows instead.
		server.stop();
		launch();
		assertEquals("Network error!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void returningUserShowsPanelOrName() {
		// stUser plus confirmed "true" is a returning player: the play panel shows and the name
		// field stays empty.
		prefs("Prefs").edit().putString("stUser", "Bob").putString("confirmed", "true").commit();
		MainActivity main = launch();
		assertEquals(View.VISIBLE, main.alreadyLogged.getVisibility());
		assertEquals(View.GONE, main.login.getVisibility());
		assertEquals("", main.userField.getText().toString());

		// With confirmed "false" the stored name goes back into the field; neither launch
		// registers anyone, so accounts stays empty.
		prefs("Prefs").edit().putString("confirmed", "false").commit();
		main = launch();
		assertEquals("Bob", main.userField.getText().toString());
		assertEquals(0, server.accounts.size());
	}

	@Test
	public void oldDataIsCopiedIn() {
		// Values in TinyDB1 carry surrounding double quotes; the launch copies them into Prefs
		// without the quotes, under new keys for some (username to user, id to stId), and sets
		// recovered.
		prefs("TinyDB1").edit().putString("username", "\"Old\"").putString("id", "\"7\"")
				.putString("email", "\"old@mail\"").putString("password", "\"pw\"").commit();
		MainActivity main = launch();
		assertEquals("Old", main.shared.getString("user", null));
		assertEquals("7", main.shared.getString("stId", null));
		assertEquals("old@mail", main.shared.getString("email", null));
		assertEquals("pw", main.shared.getString("password", null));
		assertEquals("true", main.shared.getString("recovered", null));
		assertEquals(View.VISIBLE, main.alreadyLogged.getVisibility());

		// A later launch keeps the edited user, so the copy isn't redone once it has happened.
		main.shared.edit().putString("user", "Queen").commit();
		assertEquals("Queen", launch().shared.getString("user", null));
	}

	@Test
	public void loginWithStoredOrNewName() {
		MainActivity main = launch();
		Map<String, String> account = server.accounts.get("1");
		// With the server-given name unchanged, the click leads to SEC; this assert runs before
		// any idle.
		main.findViewById(R.id.button1).performClick();
		assertEquals("com.quanevex.SEC", nextAction(main));

		// newAccount makes account 2, whose name is then taken, and the server's 409 message
		// reaches the toast.
		String taken = server.newAccount().get("username");
		main.userField.setText(taken);
		main.findViewById(R.id.button1).performClick();
		idle(0);
		assertEquals("That username is taken", ShadowToast.getTextOfLatestToast());

		// Drops any started intents still queued, so the last assert sees only what follows the
		// rename.
		shadowOf(main).clearNextStartedActivities();
		main.userField.setText("Queen");
		main.findViewById(R.id.button1).performClick();
		idle(0);
		// account is the server's live map for id 1, so the rename is checked on the server as
		// well as in Prefs.
		assertEquals("Queen", account.get("username"));
		assertEquals("Queen", main.shared.getString("user", null));
		assertEquals("com.quanevex.SEC", nextAction(main));
	}

	@Test
	public void playLogsInWithStoredAccount() {
		MainActivity main = launch();
		Map<String, String> account = server.accounts.get("1");
		// Without the key, the play button logs in with the stored user and password to get it
		// back.
		main.shared.edit().remove("key").commit();
		main.main.performClick();
		idle(0);
		assertEquals(account.get("key"), main.shared.getString("key", null));
		assertEquals("com.quanevex.SEC", nextAction(main));

		// A wrong stored password draws the server's 401 text; the earlier nextAction consumed the
		// SEC intent, so null here means no new start.
		main.shared.edit().putString("password", "wrong").commit();
		main.main.performClick();
		idle(0);
		assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
		assertEquals(null, nextAction(main));
	}

	@Test
	public void logOutButtonsClearAccount() {
		// Each logout button runs on its own fresh launch, and both must reset to these values. id
		// becomes the string "null", not a missing entry.
		for (int button : new int[] { R.id.button5, R.id.button2 }) {
			MainActivity main = launch();
			main.findViewById(button).performClick();
			assertEquals("null", main.shared.getString("id", null));
			assertEquals("none", main.shared.getString("user", null));
			assertEquals("", main.shared.getString("email", null));
			assertEquals("", main.shared.getString("password", null));
			assertEquals("false", main.shared.getString("confirmed", null));
		}
	}

	@Test
	public void editAccount() {
		launch();
		// Opened after launch() so that Ant1, account 1's name, is there to fill the user field.
		EditActivity edit = Robolectric.buildActivity(EditActivity.class).setup().get();
		assertEquals("Ant1", edit.user.getText().toString());
		// The empty fields are refused before any idle, so this check needs no server reply.
		edit.findViewById(R.id.button1).performClick();
		assertEquals("Please Supply All Fields!", ShadowToast.getTextOfLatestToast());

		edit.psw1.setText("secret");
		edit.psw2.setText("other");
		edit.email.setText("queen@nest");
		// This text matches the server's 400 refusal for mismatched passwords.
		edit.findViewById(R.id.button1).performClick();
		idle(0);
		assertEquals("The passwords do not match", ShadowToast.getTextOfLatestToast());

		edit.psw2.setText("secret");
		// Matching passwords update account 1 on the server, keep the email in shared and start
		// com.quanevex.MAIN.
		edit.findViewById(R.id.button1).performClick();
		idle(0);
		assertEquals("secret", server.accounts.get("1").get("password"));
		assertEquals("queen@nest", edit.shared.getString("email", null));
		assertEquals("com.quanevex.MAIN", nextAction(edit));
	}

	@Test
	public void switchAccount() {
		launch();
		// A second account, id 2, to switch to while account 1 is the stored one.
		Map<String, String> other = server.newAccount();
		SwitcherActivity switcher = Robolectric.buildActivity(SwitcherActivity.class).setup().get();
		switcher.user.setText(other.get("username"));
		switcher.psw.setText("wrong");
		switcher.findViewById(R.id.button1).performClick();
		idle(0);
		assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
		// A refused login must leave the stored id unchanged.
		assertNotEquals(other.get("id"), prefs("Prefs").getString("id", null));

		switcher.psw.setText(other.get("password"));
		switcher.findViewById(R.id.button1).performClick();
		idle(0);
		assertEquals(other.get("id"), prefs("Prefs").getString("id", null));
		assertEquals(other.get("key"), prefs("Prefs").getString("key", null));
		assertEquals("com.quanevex.SEC", nextAction(switcher));
	}
}
