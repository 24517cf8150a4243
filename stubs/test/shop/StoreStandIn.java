/* Stand-in for the store's billing service, which the tests and the start register for the store's bind intent:
 * billing is supported, every purchase comes back unpaid (the buyer cancelled), every consume fails. */
package shop;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

public class StoreStandIn extends Binder implements IInAppBillingService {
	public String lastSku;

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		lastSku = sku;
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 1);
		return answer;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return 6;
	}

	public IBinder asBinder() {
		return this;
	}
}
