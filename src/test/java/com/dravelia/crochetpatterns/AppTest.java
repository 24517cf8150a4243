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
import android.preference.ListPreference;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import shop.ShopServer;
import shop.StoreStandIn;

// the shop stand-in runs for the tests and the start; background work is waited for on the main looper
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	static final List<String> EN = List.of("Granny Square", "Amigurumi Bunny *", "Lace Shawl *");
	static final StoreStandIn store = new StoreStandIn();

	@BeforeClass
	public static void startShop() throws Exception {
		ShopServer.start();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	// the list's rows: each name, with * on paid ones
	static List<String> rows(CrochetPatterns main) {
		ListView list = main.findViewById(R.id.list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row instanceof ViewGroup)
				rows.add(((TextView) row.findViewById(R.id.satirAdi)).getText()
						+ (row.findViewById(R.id.satirUcretli).getVisibility() == View.VISIBLE ? " *" : ""));
		}
		return rows;
	}

	static CrochetPatterns startMain() throws InterruptedException {
		CrochetPatterns main = Robolectric.buildActivity(CrochetPatterns.class).setup().get();
		waitFor(() -> !rows(main).isEmpty() || main.findViewById(R.id.gizli).isShown());
		return main;
	}

	// runs the service that the main screen started, as Android would; the texts of the notifications it posted
	static List<String> runStartedService() throws InterruptedException {
		NotificationManager nm = getApplication().getSystemService(NotificationManager.class);
		nm.cancelAll();
		Service service = Robolectric.buildService(DuyuruKontrol.class,
				shadowOf(getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		List<String> texts = new ArrayList<>();
		for (Notification n : shadowOf(nm).getAllNotifications())
			texts.add(n.extras.getString(Notification.EXTRA_TEXT));
		return texts;
	}

	static void offline() {
		shadowOf(getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	}

	static Intent nav(CrochetPatterns main, int id) {
		ListView drawer = main.findViewById(R.id.nav_view);
		for (int i = 0; i < drawer.getCount(); i++)
			if (((MenuItem) drawer.getItemAtPosition(i)).getItemId() == id)
				drawer.performItemClick(null, i, 0);
		return shadowOf(main).getNextStartedActivity();
	}

	static void pull(CrochetPatterns main) {
		View swipe = main.findViewById(R.id.swipeContainer);
		swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 200, 0));
	}

	static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	@Test
	public void listIsFetchedCachedRefreshedAndFiltered() throws Exception {
		CrochetPatterns main = startMain();
		ListView list = main.findViewById(R.id.list);
		Object fetched = list.getAdapter();
		assertEquals(EN, rows(main));
		pull(main);
		waitFor(() -> list.getAdapter() != fetched && rows(main).equals(EN));
		nav(main, R.id.nav_free);
		assertEquals(List.of("Granny Square"), rows(main));
		nav(main, R.id.nav_premium);
		offline();
		pull(main);
		assertEquals(main.getString(R.string.main_internet), getTextOfLatestToast());
		assertEquals(EN.subList(1, 3), rows(main));
		assertEquals(EN, rows(startMain()));
	}

	@Test
	public void offlineWithNothingCachedShowsMessageAndSurvivesFilter() throws Exception {
		offline();
		CrochetPatterns main = startMain();
		nav(main, R.id.nav_free);
		assertTrue(main.findViewById(R.id.gizli).isShown());
	}

	@Test
	public void drawerOpensLinksContactLanguageAndExits() throws Exception {
		CrochetPatterns main = startMain();
		Intent etsy = nav(main, R.id.nav_etsy).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(main.getString(R.string.etsy_link), etsy.getDataString());
		Intent facebook = nav(main, R.id.nav_facebook).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(main.getString(R.string.face_link), facebook.getDataString());
		assertEquals(AmigurumiContact.class.getName(), nav(main, R.id.nav_contact).getComponent().getClassName());
		Intent language = nav(main, R.id.nav_dil);
		DilSecimi dil = Robolectric.buildActivity(DilSecimi.class, language).setup().get();
		((ListPreference) dil.findPreference("tarifDili")).setValue("tr");
		shadowOf(main).receiveResult(language, shadowOf(dil).getResultCode(), null);
		waitFor(() -> rows(main).equals(List.of("Anneanne Karesi", "Amigurumi Tavşan *")));
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertFalse(main.findViewById(R.id.nav_view).isShown() || main.isFinishing());
		nav(main, R.id.app_exit);
		assertTrue(main.isFinishing());
	}

	static <T extends Activity> T open(Activity from, Class<T> type) throws InterruptedException {
		T activity = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
		waitFor(() -> !text(activity, R.id.tarifMetin).isEmpty());
		return activity;
	}

	@Test
	public void rowsOpenPatternsAndPaidOnesStartBuying() throws Exception {
		CrochetPatterns main = startMain();
		ListView list = main.findViewById(R.id.list);
		list.performItemClick(null, 0, 0);
		ShowPatterns free = open(main, ShowPatterns.class);
		assertTrue(text(free, R.id.tarifMetin).endsWith("round after round."));
		assertFalse(free.findViewById(R.id.satinAlButon).isShown());
		list.performItemClick(null, 1, 0);
		ShowPatterns paid = open(main, ShowPatterns.class);
		assertEquals("Magic ring of 6.", text(paid, R.id.tarifMetin));
		paid.findViewById(R.id.satinAlButon).performClick();
		Intent buy = shadowOf(paid).getNextStartedActivity();
		assertEquals("1023 Amigurumi Bunny", buy.getStringExtra("tarifBilgi") + " " + buy.getStringExtra("tarifAd"));
		assertTrue(buy.getStringExtra("resimDosya").startsWith(paid.getCacheDir().getPath()));
	}

	static void registerStore() {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "Billing"), store);
	}

	static BuyPattern buy(String info, String device) {
		Settings.Secure.putString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, device);
		Intent intent = new Intent().putExtra("tarifBilgi", info).putExtra("resimDosya", "/none.png");
		BuyPattern activity = Robolectric.buildActivity(BuyPattern.class, intent).setup().get();
		shadowOf(getMainLooper()).idle();
		return activity;
	}

	@Test
	public void tierPicksSkuAndUnpaidOrUnverifiedPurchaseIsNoSale() throws Exception {
		registerStore();
		String[] skus = { "cokucuz", "ucuz", "orta", "azpahali", "pahali", "cokpahali" };
		for (int tier = 1; tier <= 6; tier++) {
			BuyPattern activity = buy("102" + tier, "dev1");
			assertEquals(skus[tier - 1] + "_orgutarifi", store.lastSku);
			Intent paid = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"orta_orgutarifi\"}")
					.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
			activity.onActivityResult(10001, Activity.RESULT_OK, paid);
			assertNull(activity.purchaseToken);
			assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		}
		assertTrue(new AppUtils().fetchUrl("http://patternshop.example/android/tarif.php?no=102&u=dev1").startsWith("3|"));
	}

	@Test
	public void noStoreNoPriceOrNoDeviceStopTheSale() throws Exception {
		BuyPattern activity = buy("1023", "dev1");
		assertFalse(activity.licensed);
		store.lastSku = null;
		registerStore();
		activity.satinAl(null);
		shadowOf(getMainLooper()).idle();
		assertEquals("orta_orgutarifi", store.lastSku);
		buy("1020", "dev1");
		assertEquals(activity.getString(R.string.fiyat_yok), getTextOfLatestToast());
		buy("1023", null);
		assertEquals(activity.getString(R.string.akod_yok), getTextOfLatestToast());
	}

	@Test
	public void reportedSaleOpensWholePatternAndBackWaitsForIt() throws Exception {
		BuyPattern activity = buy("1023", "dev2");
		activity.patternId = "102";
		activity.purchaseToken = "token";
		activity.recordSale("dev2");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertEquals(activity.getString(R.string.alma_sonu), getTextOfLatestToast());
		waitFor(() -> activity.getString(R.string.tebrik_et).equals(getTextOfLatestToast()));
		activity.startActivity(new Intent(activity, ShowPatterns.class).putExtra("makaleNo", "102"));
		assertTrue(text(open(activity, ShowPatterns.class), R.id.tarifMetin).endsWith("stuff the head."));
	}

	static AmigurumiContact contact(String name, String email, String message) {
		AmigurumiContact activity = Robolectric.buildActivity(AmigurumiContact.class).setup().get();
		activity.perAd.setText(name);
		activity.perEposta.setText(email);
		activity.perMesaj.setText(message);
		activity.mesajGonder(null);
		return activity;
	}

	static String dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void contactFormChecksFieldsSendsAndReportsFailures() throws Exception {
		ShopServer.lastMessage = null;
		AmigurumiContact empty = contact("", "ayse@", "");
		assertEquals(empty.getString(R.string.act_Mes1), empty.perAd.getError());
		assertEquals(empty.getString(R.string.error_field_required), empty.perEposta.getError());
		assertEquals(empty.getString(R.string.act_Mes2), empty.perMesaj.getError());
		AmigurumiContact sent = contact("Ayşe", "ayse@example.com", "Hello");
		waitFor(() -> ShopServer.lastMessage != null && sent.perMesaj.length() == 0);
		assertEquals(Map.of("adi", "Ayşe", "eposta", "ayse@example.com", "message", "Hello", "cepkod", "yok"),
				ShopServer.lastMessage);
		assertEquals(sent.getString(R.string.act_Mes4), dialog());
		ShopServer.stop();
		contact("Ayşe", "ayse@example.com", "Hello");
		waitFor(() -> dialog().equals(sent.getString(R.string.act_Mes5)));
		ShopServer.start();
		offline();
		contact("Ayşe", "ayse@example.com", "Hello");
		assertEquals(sent.getString(R.string.act_Gon7), dialog());
	}

	@Test
	public void announcementIsNotifiedOnceAndNotWhenAbsentOrUnreachable() throws Exception {
		Path file = Files.createTempFile("duyuru", ".txt");
		ShopServer.announcementFile = file;
		String[] texts = { "", "Yarn sale", "Yarn sale", null };
		for (int i = 0; i < texts.length; i++) {
			if (texts[i] == null)
				ShopServer.stop();
			else
				Files.writeString(file, texts[i]);
			startMain();
			assertEquals(i == 1 ? List.of("Yarn sale") : List.of(), runStartedService());
		}
		ShopServer.start();
	}
}
