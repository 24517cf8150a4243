/*
 * Robolectric tests that drive the app against a local shop server started once for the class.
 * They cover the pattern list, the drawer, the pattern screen, buying, the contact form and the
 * announcement service. Helpers build activities and services, poll with waitFor, and turn views
 * into plain strings (rows, open) that are compared with expected names and texts. The server's
 * sales and lastMessage are static, so they carry over from one test to the next in the same JVM.
 */
package com.dravelia.crochetpatterns;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.ListPreference;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import shop.ShopServer;
import shop.StoreStandIn;

// with the shop stand-in; background work is waited for on the main looper
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * The English list as rows() renders it, with * marking the two paid patterns.
	 */
	static final List<String> EN = List.of("Granny Square", "Amigurumi Bunny *", "Lace Shawl *");
	/**
	 * A back-key press reused by tests that call onKeyDown directly.
	 */
	static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	@BeforeClass
	public static void startShop() throws Exception {
		// ShopServer.start creates the server only while none exists, so repeated calls reuse the
		// one listener.
		ShopServer.start();
	}

	/**
	 * Polls up to 300 times. Each round sleeps 10 ms of real time for worker threads, then
	 * advances the main looper by 50 ms so onPostExecute callbacks run. The test fails if the
	 * condition is still false after about 3 s.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue(done.getAsBoolean());
	}

	// the list's rows: each name, with * on paid ones
	static List<String> rows(CrochetPatterns main) {
		ListView list = main.findViewById(R.id.list);
		List<String> rows = new ArrayList<>();
		// The adapter is null until the list is first filled, which gives an empty list instead of
		// a crash.
		for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
			// Each row is built fresh through getView, so the result reflects the adapter's
			// current arrays.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.satirAdi)).getText()
					+ (row.findViewById(R.id.satirUcretli).getVisibility() == View.VISIBLE ? " *" : ""));
		}
		return rows;
	}

	static CrochetPatterns startMain() throws InterruptedException {
		CrochetPatterns main = Robolectric.buildActivity(CrochetPatterns.class).setup().get();
		// Done once rows appear or the gizli view is visible, which is what the offline case
		// expects.
		waitFor(() -> !rows(main).isEmpty() || main.findViewById(R.id.gizli).isShown());
		return main;
	}

	// runs the service that the main screen started, as Android would; the notifications' texts
	static List<String> runStartedService() throws InterruptedException {
		NotificationManager nm = getApplication().getSystemService(NotificationManager.class);
		// Cleared first so that only notifications from this run are returned.
		nm.cancelAll();
		Service service = Robolectric.buildService(DuyuruKontrol.class,
				shadowOf(getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
		// stopSelf at the end of the fetch shows that the check has finished.
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		List<String> texts = new ArrayList<>();
		for (Notification n : shadowOf(nm).getAllNotifications())
			texts.add(n.extras.getString(Notification.EXTRA_TEXT));
		return texts;
	}

	static void offline() {
		// With a null active network, the app sees no connection.
		shadowOf(getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	}

	static Intent nav(CrochetPatterns main, int id) {
		ListView drawer = main.findViewById(R.id.nav_view);
		// Clicks each drawer row whose menu item has the given id, then returns the activity the
		// click started, or null.
		for (int i = 0; i < drawer.getCount(); i++)
			if (((MenuItem) drawer.getItemAtPosition(i)).getItemId() == id)
				drawer.performItemClick(null, i, 0);
		return shadowOf(main).getNextStartedActivity();
	}

	static void pull(CrochetPatterns main) {
		View swipe = main.findViewById(R.id.swipeContainer);
		swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// A press followed by a 190 px downward move, more than the touch slop, with the list at
		// its top. SwipeRefreshLayout treats this as a pull to refresh.
		swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 200, 0));
	}

	// the start: prints what the launcher screen and the service that it starts show
	@Test
	public void start() throws Exception {
		CrochetPatterns main = startMain();
		for (String row : rows(main))
			System.out.println("  " + row);
		for (String text : runStartedService())
			System.out.println("notification: " + text);
	}

	@Test
	public void listIsFetchedCachedRefreshedAndFiltered() throws Exception {
		ConnectivityManager network = getApplication().getSystemService(ConnectivityManager.class);
		// The online network info is saved so it can be restored after going offline.
		NetworkInfo online = network.getActiveNetworkInfo();
		offline();
		// Started offline, the screen is expected to show the gizli view even after choosing free
		// patterns.
		CrochetPatterns main = startMain();
		nav(main, R.id.nav_free);
		assertTrue(main.findViewById(R.id.gizli).isShown());
		shadowOf(network).setActiveNetworkInfo(online);
		// Back online, a new start lists all three English patterns. Free then leaves only the
		// unpaid one, and the first premium row opens its short text.
		main = startMain();
		assertEquals(EN, rows(main));
		nav(main, R.id.nav_free);
		assertEquals(List.of("Granny Square"), rows(main));
		nav(main, R.id.nav_premium);
		assertEquals("Magic ring of 6.", open(main.findViewById(R.id.list), 0));
		offline();
		// Pulling while offline shows the no-internet toast and keeps the premium rows already
		// shown. A new start, still offline, lists all three again.
		pull(main);
		assertEquals(main.getString(R.string.main_internet), getTextOfLatestToast());
		assertEquals(EN.subList(1, 3), rows(main));
		assertEquals(EN, rows(startMain()));
	}

	@Test
	public void drawerOpensContactLanguageAndExits() throws Exception {
		CrochetPatterns main = startMain();
		// The contact item is expected to start AmigurumiContact.
		assertEquals(AmigurumiContact.class.getName(), nav(main, R.id.nav_contact).getComponent().getClassName());
		Intent language = nav(main, R.id.nav_dil);
		DilSecimi dil = Robolectric.buildActivity(DilSecimi.class, language).setup().get();
		((ListPreference) dil.findPreference("tarifDili")).setValue("tr");
		// The language screen is built from the intent the drawer started. Setting tarifDili to tr
		// and passing its result code back makes the main screen reload with the two Turkish
		// patterns.
		shadowOf(main).receiveResult(language, shadowOf(dil).getResultCode(), null);
		waitFor(() -> rows(main).equals(List.of("Anneanne Karesi", "Amigurumi Tavşan *")));
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		// Back with the drawer open closes the drawer and leaves the activity running.
		assertFalse(main.findViewById(R.id.nav_view).isShown() || main.isFinishing());
		nav(main, R.id.app_exit);
		assertTrue(main.isFinishing());
	}

	// the text of the pattern that the row opens, and a tap on its buy button when it shows
	static String open(ListView list, int row) throws InterruptedException {
		// Clicking a row starts ShowPatterns, and the test builds that activity from the started
		// intent.
		list.performItemClick(null, row, 0);
		Activity shown = Robolectric.buildActivity(ShowPatterns.class, shadowOf(getApplication()).getNextStartedActivity())
				.setup().get();
		TextView text = shown.findViewById(R.id.tarifMetin);
		// Waits until the fetched text has been set.
		waitFor(() -> text.length() > 0);
		if (shown.findViewById(R.id.satinAlButon).isShown())
			shown.findViewById(R.id.satinAlButon).performClick();
		return text.getText().toString();
	}

	@Test
	public void rowsOpenPatternsAndAReportedSaleOpensAllOfIt() throws Exception {
		// ANDROID_ID dev2 is sent as u=dev2, so the server records and looks up sales for this
		// device.
		Settings.Secure.putString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev2");
		ListView list = startMain().findViewById(R.id.list);
		// Row 0 is free, so its full text shows.
		assertTrue(open(list, 0).endsWith("round after round."));
		// Row 1 is paid: only its first sentence shows, and open taps the buy button.
		assertEquals("Magic ring of 6.", open(list, 1));
		Intent buy = shadowOf(getApplication()).getNextStartedActivity();
		// "1023" is pattern number 102 followed by price 3, joined by ShowPatterns.
		assertEquals("1023", buy.getStringExtra("tarifBilgi"));
		BuyPattern activity = Robolectric.buildActivity(BuyPattern.class, buy).setup().get();
		activity.patternId = "102";
		// Reports a sale of pattern 102 for dev2 directly, without going through the store.
		activity.recordSale("dev2");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertEquals(activity.getString(R.string.alma_sonu), getTextOfLatestToast());
		// Back shows alma_sonu first; tebrik_et follows once the sale report has finished.
		waitFor(() -> activity.getString(R.string.tebrik_et).equals(getTextOfLatestToast()));
		// Reopened after the sale, the pattern comes back from the server with its whole text.
		assertTrue(open(list, 1).endsWith("stuff the head."));
	}

	@Test
	public void buyPicksSkuAndCountsNoUnpaidOrUnverifiedPurchase() throws Exception {
		Settings.Secure.putString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
		StoreStandIn store = new StoreStandIn();
		// Binding to the store's billing intent is routed to the test's store object, which
		// records the SKU it is asked for.
		shadowOf(getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "Billing"), store);
		// tarifBilgi "1026" is expected to make BuyPattern request the SKU cokpahali_orgutarifi.
		Intent intent = new Intent().putExtra("tarifBilgi", "1026").putExtra("resimDosya", "/none.png");
		BuyPattern activity = Robolectric.buildActivity(BuyPattern.class, intent).setup().get();
		// Idling lets the bind callback and the purchase launch run.
		shadowOf(getMainLooper()).idle();
		assertEquals("cokpahali_orgutarifi", store.lastSku);
		// A RESULT_OK carrying purchase data for another SKU and a signature that does not verify
		// must not count as a purchase: no token is kept and the screen ends as cancelled.
		activity.onActivityResult(10001, Activity.RESULT_OK, new Intent()
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"orta_orgutarifi\"}").putExtra("INAPP_DATA_SIGNATURE", "c2ln"));
		assertNull(activity.purchaseToken);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	static AmigurumiContact contact(String name, String email, String message) {
		AmigurumiContact activity = Robolectric.buildActivity(AmigurumiContact.class).setup().get();
		activity.perAd.setText(name);
		activity.perEposta.setText(email);
		activity.perMesaj.setText(message);
		// Fills the three fields and sends as the button would, with a null view.
		activity.mesajGonder(null);
		return activity;
	}

	static String dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void contactFormChecksTheAddressAndSends() throws Exception {
		AmigurumiContact wrong = contact("Ayşe", "ayse@", "Hello");
		// An address with no domain is rejected and flagged on the e-mail field.
		assertEquals(wrong.getString(R.string.error_field_required), wrong.perEposta.getError());
		AmigurumiContact sent = contact("Ayşe", "ayse@example.com", "Hello");
		// A cleared message field means the send has finished.
		waitFor(() -> sent.perMesaj.length() == 0);
		// cepkod "yok" is what getDeviceId sends when ANDROID_ID is missing or empty.
		assertEquals(Map.of("adi", "Ayşe", "eposta", "ayse@example.com", "message", "Hello", "cepkod", "yok"),
				ShopServer.lastMessage);
		assertEquals(sent.getString(R.string.act_Mes4), dialog());
	}

	@Test
	public void announcementIsNotifiedOnce() throws Exception {
		startMain();
		// The first check after a start posts the announcement.
		assertEquals(List.of("New spring patterns!"), runStartedService());
		// The second start fetches the same text, finds it already stored under son_duyuru and
		// posts nothing.
		startMain();
		assertEquals(List.of(), runStartedService());
	}
}
