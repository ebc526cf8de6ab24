/*
 * Robolectric tests of SecActivity, the game's web screen. setUp seeds Prefs with a key, user and
 * password and starts the in-memory AccountServer; open() builds the activity and drains the main
 * looper. The tests call the WebView client's callbacks by hand, pushing history entries where the
 * code reads titles or back history. They then check the loaded URL or data, the title, which tab
 * buttons are lit and reportButton's visibility. The last test binds a BillingService to the Play
 * billing intent and follows a purchase from the buy intent to the server's purchases map.
 */
package com.quanevex.battleantsmmo;

import static com.quanevex.battleantsmmo.AccountTest.idle;
import static com.quanevex.battleantsmmo.AccountTest.nextAction;
import static com.quanevex.battleantsmmo.AccountTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.vending.billing.BillingService;
import com.google.android.gms.ads.AdView;

import example.battleants.AccountServer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import valvadex.ai_micheleagosteo.BattleAnts.R;

@RunWith(RobolectricTestRunner.class)
public class SecActivityTest {

	/**
	 * Every page URL the activity loads is expected to begin with this prefix.
	 */
	static final String HOST = "http://www.game-host.example/";
	AccountServer server;

	@Before
	public void setUp() throws Exception {
		server = new AccountServer().start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// With a key stored, pages carry it as u=; the test that removes it expects the
		// username-and-password form instead.
		prefs("Prefs").edit().putString("key", "k3y").putString("user", "Bob").putString("password", "pw").commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static SecActivity open() {
		SecActivity sec = Robolectric.buildActivity(SecActivity.class).setup().get();
		idle(0);
		return sec;
	}

	static WebViewClient client(SecActivity sec) {
		// The client SecActivity set on its WebView; the tests call its callbacks directly because
		// no real page loads.
		return shadowOf(sec.web).getWebViewClient();
	}

	static void assertLit(SecActivity sec, Button... lit) {
		// Exactly the given buttons must be dark gray and all others light gray; the cast assumes
		// each background was set as a plain color.
		for (Button button : new Button[] { sec.stats, sec.nest, sec.battle, sec.mess, sec.report, sec.battles, sec.spy, sec.notices })
			assertEquals(Arrays.asList(lit).contains(button) ? Color.DKGRAY : Color.LTGRAY, ((ColorDrawable) button.getBackground()).getColor());
	}

	@Test
	public void openingLoadsMain() {
		SecActivity sec = open();
		assertEquals(HOST + "main.php?u=k3y", shadowOf(sec.web).getLastLoadedUrl());
		assertLit(sec, sec.stats);
		assertEquals("Stats", sec.getTitle().toString());

		prefs("Prefs").edit().remove("key").commit();
		sec = open();
		String page = shadowOf(sec.web).getLastLoadedUrl();
		assertEquals(HOST + "main.php?username=Bob&password=pw", page);
		// the page's own title: under Robolectric getTitle() gives the current history entry
		shadowOf(sec.web).pushEntryToHistory("Battle Ants");
		// Running both page callbacks on the URL that holds the password lets the loop below check
		// that neither writes it to the log.
		client(sec).onPageStarted(sec.web, page, null);
		client(sec).onPageFinished(sec.web, page);
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertFalse(item.msg, item.msg.contains("password=pw"));
	}

	@Test
	public void openingWithoutNetworkShowsError() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info the activity finds no network, so it loads htmlError as data
		// and shows an alert.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		SecActivity sec = open();
		assertEquals(sec.htmlError, shadowOf(sec.web).getLastLoadData().data);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Battle Ants", sec.getTitle().toString());

		ShadowWebView.LoadData shown = shadowOf(sec.web).getLastLoadData();
		// Page events for the error page itself must load nothing new: the last load is still the
		// same object.
		client(sec).onPageStarted(sec.web, "data:text/html," + sec.htmlError, null);
		client(sec).onPageFinished(sec.web, "data:text/html," + sec.htmlError);
		assertSame(shown, shadowOf(sec.web).getLastLoadData());
	}

	@Test
	public void buttonsLoadPagesAndLightButtons() {
		SecActivity sec = open();
		// Each row holds a button, the page after HOST, the title, reportButton's visibility and
		// the buttons lit afterwards. The report sub-pages keep report lit and show reportButton.
		// The rows run in order on one activity, and stats at the end hides reportButton again.
		Object[][] cases = {
				{ sec.nest, "nido.php", "Nest", View.GONE, new Button[] { sec.nest } },
				{ sec.battle, "rankings.php", "Battle", View.GONE, new Button[] { sec.battle } },
				{ sec.mess, "messages.php", "Message", View.GONE, new Button[] { sec.mess } },
				{ sec.report, "report_battles.php", "Report Battles", View.VISIBLE, new Button[] { sec.report, sec.battles } },
				{ sec.notices, "notification.php", "Notifications", View.VISIBLE, new Button[] { sec.notices, sec.report } },
				{ sec.battles, "report_battles.php", "Report Battles", View.VISIBLE, new Button[] { sec.battles, sec.report } },
				{ sec.spy, "report_spy.php", "ReportSpy", View.VISIBLE, new Button[] { sec.spy, sec.report } },
				{ sec.stats, "main.php?u=k3y", "Stats", View.GONE, new Button[] { sec.stats } } };
		for (Object[] c : cases) {
			((Button) c[0]).performClick();
			assertEquals(HOST + c[1], shadowOf(sec.web).getLastLoadedUrl());
			assertEquals(c[2], sec.getTitle().toString());
			assertEquals(c[3], sec.reportButton.getVisibility());
			assertLit(sec, (Button[]) c[4]);
		}
	}

	@Test
	public void finishedPagesReloadOrLight() {
		SecActivity sec = open();
		ShadowWebView web = shadowOf(sec.web);
		// Finishing nido.php lights nest, and the title becomes a space followed by the entry
		// pushed here.
		web.pushEntryToHistory(HOST + "nido.php");
		client(sec).onPageFinished(sec.web, HOST + "nido.php");
		assertLit(sec, sec.nest);
		assertEquals(" " + HOST + "nido.php", sec.getTitle().toString());

		// A finished login.php page makes the activity reload main.php with the stored key and
		// reset the title to Stats.
		web.pushEntryToHistory(HOST + "login.php?TITLE");
		client(sec).onPageFinished(sec.web, HOST + "login.php?TITLE");
		assertEquals(HOST + "main.php?u=k3y", web.getLastLoadedUrl());
		assertEquals("Stats", sec.getTitle().toString());

		// A load error reported for a page swaps in htmlError.
		client(sec).onReceivedError(sec.web, -2, "offline", HOST + "nido.php");
		assertEquals(sec.htmlError, web.getLastLoadData().data);
	}

	@Test
	public void bannerShowsOnNewsPagesOnly() {
		SecActivity sec = open();
		LinearLayout adLayout = (LinearLayout) sec.findViewById(R.id.adLayout);
		// news.php gets a banner AdView in adLayout; another page hides the layout and removes the
		// banner.
		client(sec).onPageStarted(sec.web, HOST + "news.php", null);
		assertEquals(View.VISIBLE, adLayout.getVisibility());
		assertTrue(adLayout.getChildAt(0) instanceof AdView);

		client(sec).onPageStarted(sec.web, HOST + "nido.php", null);
		assertEquals(View.GONE, adLayout.getVisibility());
		assertEquals(0, adLayout.getChildCount());
	}

	@Test
	public void backKeyRelightsOrExpiresSession() {
		SecActivity sec = open();
		ShadowWebView web = shadowOf(sec.web);
		sec.nest.performClick();
		// After the nest click the history is main.php then nido.php. Back with canGoBack goes
		// back once and relights the tab for main.php, which is stats.
		web.pushEntryToHistory(HOST + "main.php?u=k3y");
		web.pushEntryToHistory(HOST + "nido.php");
		web.setCanGoBack(true);
		assertTrue(sec.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, web.getGoBackInvocations());
		assertLit(sec, sec.stats);

		// With login.php behind nido.php, back leads to com.quanevex.MAIN and the toast instead of
		// relighting a tab.
		web.pushEntryToHistory(HOST + "login.php?TITLE");
		web.pushEntryToHistory(HOST + "nido.php");
		sec.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("com.quanevex.MAIN", nextAction(sec));
		assertEquals("Sessione Scaduta", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void purchasesAreConsumedAndForwarded() throws Exception {
		BillingService billing = new BillingService(RuntimeEnvironment.getApplication());
		// Robolectric hands billing to the app when it binds the Play billing intent, so the
		// activity talks to this in-process service.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "BillingService"), billing);
		String id = server.newAccount().get("id");
		prefs("Prefs").edit().putString("id", id).commit();
		SecActivity sec = open();
		String page = HOST + "googleplay_specialqueen.php?product=specialqueens001";

		client(sec).onPageStarted(sec.web, page, null);
		// With nothing owned, opening the purchase page starts the buy flow under request code
		// 1098 and forwards nothing.
		assertEquals(1098, shadowOf(sec).getLastIntentSenderRequest().requestCode);
		assertEquals(null, server.purchases.get(id));

		// pay records an owned purchase. Visiting the page again has the activity forward it to
		// the server with its token, product id and currency code.
		String owned = billing.pay(sec.getPackageName(), "specialqueens001");
		client(sec).onPageStarted(sec.web, page, null);
		List<Map<String, String>> forwarded = server.purchases.get(id);
		assertEquals(new JSONObject(owned).getString("purchaseToken"), forwarded.get(0).get("purchaseToken"));
		assertEquals("specialqueens001", forwarded.get(0).get("productId"));
		// USD comes from the sku details, which take the currency of the configured locale.
		assertEquals("USD", forwarded.get(0).get("price_currency_code"));

		String paid = billing.pay(sec.getPackageName(), "specialqueens001");
		// A cancelled result forwards nothing, even with purchase data attached. An OK result
		// forwards it once the looper runs, and forwarded, the server's live list, grows to two.
		sec.onActivityResult(1098, Activity.RESULT_CANCELED, new Intent().putExtra("INAPP_PURCHASE_DATA", paid));
		assertEquals(1, forwarded.size());
		sec.onActivityResult(1098, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", paid));
		idle(0);
		assertEquals(new JSONObject(paid).getString("purchaseToken"), forwarded.get(1).get("purchaseToken"));
	}
}
