/* Stand-in for the store's billing service, which tests register: every purchase comes back unpaid, consumes fail. */
package shop;

import android.os.Binder;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

public class StoreStandIn extends Binder implements IInAppBillingService {
	public String lastSku;

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		lastSku = sku;
		Bundle answer = new Bundle();
		// Always answers user-canceled (1) with no BUY_INTENT, unlike Google Play.
		answer.putInt("RESPONSE_CODE", 1);
		return answer;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return 6;
	}
}
