/*
 * Shows one pattern's title and image and sells it through an in-app purchase run by
 * BillingHelper, then reports the sale to a server. onCreate reads the pattern extras, derives
 * deviceId, draws the pattern and starts billing setup; a successful setup sets licensed and goes
 * straight into startPurchase. startPurchase maps the last character of patternInfo to a product
 * SKU and launches the purchase with deviceId passed along. purchaseListener stores the token and
 * time, consumes the purchase and calls recordSale, whose PurchaseReportTask clears saleInProgress
 * when the server answers "1". While saleInProgress is true, the back key only shows a toast.
 */
package com.dravelia.crochetpatterns;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.dravelia.crochetpatterns.billing.BillingHelper;
import com.dravelia.crochetpatterns.billing.BillingResult;
import com.dravelia.crochetpatterns.billing.Purchase;

import java.io.File;

public class BuyPattern extends AppCompatActivity {

	// ************************************************************************
		// ***                       değişkenler                                ***
		// ************************************************************************

		private AppUtils utils = new AppUtils();
		/**
		 * patternInfo carries the pattern id with a one-digit price tier appended; startPurchase
		 * splits it into patternId and the SKU.
		 */
		String patternInfo, imageUrl;
		String imageFile;
		String patternName, patternId;
		String publicKey;
		BillingHelper billingHelper;
		/**
		 * saleInProgress holds the back key while a sale report is pending; licensed records
		 * whether the first billing setup succeeded, which lets satinAl skip setup.
		 */
		Boolean saleInProgress = false, licensed = false;
		String deviceId;
		/**
		 * purchaseToken and purchaseTime are set by purchaseListener just before recordSale reads
		 * them.
		 */
		String purchaseToken;
		long purchaseTime;

		
		public String getResString(int id) {
			return getResources().getString(id);
		}
		
		void showMessage(String message) {
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setMessage(message);
			bld.setPositiveButton("OK", null);
			bld.create().show();
		}
		
		BillingHelper.OnConsumeFinishedListener consumeListener = new BillingHelper.OnConsumeFinishedListener() {
			@Override
			public void onConsumeFinished(Purchase purchase, BillingResult result) {
				// billingHelper is null after onDestroy, so a consume result that arrives late is
				// ignored; a failed consume shows nothing.
				if (billingHelper == null)
					return;
					if (result.isSuccess()) {	// success
						showMessage(getResString(R.string.alma_tesekkur));		
					}
			}
		};
		
		
		public void showPatternInfo() {

			TextView patternTitle;
			patternTitle = (TextView) findViewById(R.id.urunAdi);
			patternTitle.setText(patternName);

			ImageTransform transform = new ImageTransform(30, 0);

			ImageView patternImage;
			patternImage = (ImageView) findViewById(R.id.urunResim);

			File checkFile = new File(imageFile);
			String fileName;
			if (checkFile.exists())
				fileName = "file://" + imageFile;
			else
				fileName = imageUrl;
			
			Picasso.with(this).load(fileName).transform(transform)
					.error(R.drawable.noimagepattern) // hata
					.placeholder(R.drawable.crochet_placeholder). // bekleme imajı					
					into(patternImage);
		}

		
		/**
		 * The last character of patternInfo picks one of six SKUs; for example "12345" ends in
		 * "5", giving "pahali_orgutarifi" and patternId "1234". Any other final character leaves
		 * ucret empty and shows the fiyat_yok toast.
		 */
		public void startPurchase() {
			String ucret = "";
			String bolum = patternInfo;
			if (bolum.endsWith("1"))
				ucret = "cokucuz_orgutarifi";
			if (bolum.endsWith("2"))
				ucret = "ucuz_orgutarifi";
			if (bolum.endsWith("3"))
				ucret = "orta_orgutarifi";
			if (bolum.endsWith("4"))
				ucret = "azpahali_orgutarifi";
			if (bolum.endsWith("5"))
				ucret = "pahali_orgutarifi";
			if (bolum.endsWith("6"))
				ucret = "cokpahali_orgutarifi";
			
			patternId = bolum.substring(0, bolum.length() - 1);
		
			if (ucret.isEmpty()) {
				Toast.makeText(this, getResString(R.string.fiyat_yok),
						Toast.LENGTH_LONG).show();
			} else {
				// The sentinel "yok" from getDeviceId stops the purchase with the akod_yok toast.
				if (deviceId.equals("yok")) {
					Toast.makeText(this, getResString(R.string.akod_yok),
							Toast.LENGTH_LONG).show();
				} else {
					// 10001 is the request code for the purchase flow; its result reaches
					// onActivityResult, which hands it to billingHelper first.
					billingHelper.launchPurchase(this, ucret, 10001,
							purchaseListener, deviceId);
				}
			}
		}
		
		// ************************************************************************
		// *** Satış işlemi tamamlandığında tetikleyen methodlar ve sunucuya raporu gönderme ***
		// ************************************************************************

		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			// Pass on the activity result to the helper for handling
			if (billingHelper == null
					|| !billingHelper
							.handleActivityResult(requestCode, resultCode, data)) {
				// not handled, so handle it ourselves
				super.onActivityResult(requestCode, resultCode, data);
			} 
		}
		
		// Rapor gönderme önce
		void recordSale(String saleUser) {			
			// The query carries patternId as sfr, the purchase payload as u, and the token and
			// purchase time joined by "|" as sk.
			String urlString = "http://patternshop.example/android/tarifSatis.php" + "?sfr=" + patternId + "&u=" + saleUser 
					+ "&sk=" + purchaseToken+"|"+String.valueOf(purchaseTime);
			// Any exception thrown while starting the task is swallowed, so the sale report is not
			// retried.
			try {
				new PurchaseReportTask().execute(urlString);
			} catch (Exception e) {
			}
		}
		
		// Rapor gönderme Asynctask		
		public class PurchaseReportTask extends AsyncTask<String, Void, String> {
			/**
			 * str keeps the fetched body so onPostExecute can read it; it holds the same value as
			 * the result parameter.
			 */
			String str = "";
			@Override
			protected String doInBackground(String... urls) {
				str = utils.fetchUrl(urls[0]);				
				return str;
			}

			@Override
			protected void onPreExecute() {
				// Set on the UI thread before the request runs, so the back key is held from this
				// point on.
				saleInProgress = true;				
			}
			
			@Override
			protected void onPostExecute(String result) {
				// Only a reply of "1" clears saleInProgress; any other reply leaves it true, and
				// the back key keeps showing alma_sonu.
				if (str.trim().equals("1")) {					
					Toast toast = Toast.makeText(getApplicationContext(),
							getResString(R.string.tebrik_et),
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();					
					saleInProgress = false;								
				}
			}
		}
			
		
		BillingHelper.OnPurchaseFinishedListener purchaseListener = new BillingHelper.OnPurchaseFinishedListener() {
			@Override
			public void onPurchaseFinished(BillingResult result,
					Purchase purchase) {

				// Returns early when the helper was disposed in onDestroy.
				if (billingHelper == null)
					return;

				String saleUser = "";

				if (!result.isFailure()) {
					String ucret = purchase.getSku();
					
					// Only the six tier SKUs used by startPurchase are processed; other products
					// and failed results do nothing.
					if (ucret.equals("cokucuz_orgutarifi")
							|| ucret.equals("ucuz_orgutarifi")
							|| ucret.equals("orta_orgutarifi")
							|| ucret.equals("azpahali_orgutarifi")
							|| ucret.equals("pahali_orgutarifi")
							|| ucret.equals("cokpahali_orgutarifi")) {

						purchaseToken = purchase.getToken();
						purchaseTime = purchase.getPurchaseTime();						
						// The payload read here becomes the u value of the sale report.
						saleUser = purchase.getPayload();						
						// The consume result goes to consumeListener, which shows the thank-you
						// message on success, while the sale report is sent at the same time.
						billingHelper.consumeAsync(purchase, consumeListener);	
						
						recordSale(saleUser.trim());
						// RESULT_OK tells the calling activity that a purchase completed.
						setResult(RESULT_OK);
					}
				}
			}
		};
		
		// tekrar lisanslama ve sonrasında startPurchase()
		public void satinAl(View v) {			
			
			// After a successful setup the purchase starts at once; otherwise a new helper is
			// built and setup is tried again, starting the purchase only if it succeeds.
			if (licensed) {					
				startPurchase();				
			} else {
				billingHelper = new BillingHelper(this, publicKey);
				billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
					@Override
					public void onSetupFinished(BillingResult result) {			
						if (!result.isSuccess()) {
							licensed = false;
						} else {
							startPurchase();
						}					
					}
				});
			}			
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			// Disposing and nulling the helper makes the listeners' null checks drop any callbacks
			// that arrive after the activity is gone.
			if (billingHelper != null) {
				// code sonlanırken geriye servis bağlantısını unutmayın
				billingHelper.dispose();
				billingHelper = null;
			}
		}
		
		// backbutton için
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Only a back key press is handled and returns true; every other key returns false
			// without reaching super.onKeyDown.
			boolean ret = false;
			switch (event.getKeyCode()) {

			case KeyEvent.KEYCODE_BACK:
				switch (event.getAction()) {
				case KeyEvent.ACTION_DOWN:
					if (saleInProgress)					
						Toast.makeText(getApplicationContext(),
								getResString(R.string.alma_sonu),
								Toast.LENGTH_SHORT).show();
					else
						finish();
					ret = true;
					break;
				}
			}
			return ret;
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Intent callerIntent = getIntent();
			// These extra keys have to match what the starting activity puts in the Intent;
			// showPatternInfo reads imageFile, imageUrl and patternName right after.
			patternInfo = callerIntent.getStringExtra("tarifBilgi");
			imageUrl = callerIntent.getStringExtra("tarifResim");
			imageFile = callerIntent.getStringExtra("resimDosya");
			patternName = callerIntent.getStringExtra("tarifAd");
			
			String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			deviceId = utils.getDeviceId(androidId);
			saleInProgress = false;
			setContentView(R.layout.activity_buy_pattern);
			showPatternInfo();
			
			//	lisans servisini başlatma		
			publicKey = utils.getKeyText("BILLING_KEY_PLACEHOLDER");
			
			// Setup starts as soon as the screen opens, and a successful setup goes straight into
			// the purchase flow without a button press.
			billingHelper = new BillingHelper(this, publicKey);
			billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
				@Override
				public void onSetupFinished(BillingResult result) {
					if (!result.isSuccess()) {
						// Sorun olduğunu öğrenme prosesi tamamlandı
						licensed = false;
					} else {
						licensed = true;
						startPurchase();
					}
				}
			});			
		}
		
}
