/* Stand-in for the store's in-app billing service interface (API 3): the calls that the billing helper makes. */
package com.android.vending.billing;

import android.os.Bundle;

public interface IInAppBillingService {

	int isBillingSupported(int apiVersion, String packageName, String type);

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

	int consumePurchase(int apiVersion, String packageName, String purchaseToken);
}
