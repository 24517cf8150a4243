/*
 * Wraps the store's in-app billing service. startSetup binds to it and reports whether in-app
 * items are supported; launchPurchase gets a buy intent and opens the store's purchase screen;
 * handleActivityResult checks the returned purchase data against an RSA public key; consumeAsync
 * consumes a purchase on a worker thread. The calls depend on each other in that order: service
 * stays null until setup connects, and handleActivityResult matches and answers the request code
 * and listener that launchPurchase saved. Results reach the listeners as BillingResult codes, and
 * caught exceptions become 6.
 */
package com.dravelia.crochetpatterns.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

// the store's in-app billing service (API 3); response codes: 0 OK, 1 cancelled, 6 error
public class BillingHelper {

	public interface OnSetupFinishedListener {
		void onSetupFinished(BillingResult result);
	}

	public interface OnPurchaseFinishedListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, BillingResult result);
	}

	/**
	 * The application context, so the helper does not keep the calling activity alive.
	 */
	private final Context context;
	/**
	 * Base64 of an X.509-encoded RSA public key, decoded again on each verification.
	 */
	private final String publicKey;
	/**
	 * Set on connect; null before setup and after a disconnect or dispose. The calls below use it
	 * unchecked, so a null service becomes a caught NullPointerException and response 6.
	 */
	private IInAppBillingService service;
	private ServiceConnection connection;
	/**
	 * Saved by launchPurchase for handleActivityResult. A later launch overwrites both, so only
	 * the latest purchase is answered.
	 */
	private int purchaseRequestCode;
	private OnPurchaseFinishedListener purchaseListener;

	public BillingHelper(Context context, String publicKey) {
		this.context = context.getApplicationContext();
		this.publicKey = publicKey;
	}

	public void startSetup(final OnSetupFinishedListener listener) {
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// Stays 6 if the binder is not the expected interface or the support check throws.
				int response = 6;
				if (binder instanceof IInAppBillingService) {
					service = (IInAppBillingService) binder;
					try {
						// API version 3 with type inapp; the store answers 0 when in-app billing
						// works for this package.
						response = service.isBillingSupported(3, context.getPackageName(), "inapp");
					} catch (Exception e) {
					}
				}
				listener.onSetupFinished(new BillingResult(response));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		// Setting the package explicitly restricts binding to the store app's own service.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When bindService returns false, no connection callback follows, so setup fails at once
		// with 6.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
			listener.onSetupFinished(new BillingResult(6));
	}

	public void launchPurchase(Activity activity, String sku, int requestCode, OnPurchaseFinishedListener listener,
			String payload) {
		purchaseRequestCode = requestCode;
		purchaseListener = listener;
		int response = 6;
		try {
			// The payload goes to the store and comes back in the purchase JSON as
			// developerPayload, which Purchase.getPayload reads.
			Bundle buy = service.getBuyIntent(3, context.getPackageName(), sku, "inapp", payload);
			response = buy.getInt("RESPONSE_CODE");
			if (response == 0) {
				PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
				// The store's answer arrives in the activity's onActivityResult with this
				// requestCode, and the activity must forward it to handleActivityResult. Returning
				// here leaves the listener call to that path.
				activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception e) {
		}
		// Reached on a non-zero response or any exception, including a missing service. No
		// purchase is passed.
		listener.onPurchaseFinished(new BillingResult(response), null);
	}

	// true when the result is of our purchase, which counts only when its signature verifies against publicKey
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false leaves results of other requests to the caller.
		if (requestCode != purchaseRequestCode)
			return false;
		try {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			// The signature covers the exact UTF-8 bytes of the purchase JSON. A missing extra, a
			// bad key or bad Base64 throws and ends in the failure branch below.
			signature.update(purchaseData.getBytes("UTF-8"));
			// All three conditions must hold: RESULT_OK, a RESPONSE_CODE of 0 (an absent code also
			// reads as 0), and a signature that verifies. A parse failure in the Purchase
			// constructor also lands in the catch.
			if (resultCode == Activity.RESULT_OK && data.getIntExtra("RESPONSE_CODE", 0) == 0
					&& signature.verify(Base64.decode(data.getStringExtra("INAPP_DATA_SIGNATURE"), Base64.DEFAULT))) {
				purchaseListener.onPurchaseFinished(new BillingResult(0), new Purchase(purchaseData));
				return true;
			}
		} catch (Exception e) {
		}
		// A cancel gives 1 and every other failure gives 6; for example, RESULT_OK with a
		// signature that does not verify gives 6. The method still returns true because the
		// request code matched.
		purchaseListener.onPurchaseFinished(new BillingResult(resultCode == Activity.RESULT_CANCELED ? 1 : 6), null);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... none) {
				try {
					// Runs on the worker thread. The store's response code is passed on unchanged.
					return service.consumePurchase(3, context.getPackageName(), purchase.getToken());
				} catch (Exception e) {
					return 6;
				}
			}

			@Override
			protected void onPostExecute(Integer response) {
				// Runs on the main thread, with the same purchase object that was passed in.
				listener.onConsumeFinished(purchase, new BillingResult(response));
			}
		}.execute();
	}

	public void dispose() {
		// Clearing connection afterwards makes a second dispose skip the unbind.
		if (connection != null)
			context.unbindService(connection);
		connection = null;
		service = null;
	}
}
