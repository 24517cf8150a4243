/*
 * Parses the store's purchase JSON once in the constructor, which is the only place that throws
 * (on malformed JSON). The opt getters return an empty string or 0 for a missing field instead of
 * throwing; for example, consumeAsync would then send an empty token.
 */
package com.dravelia.crochetpatterns.billing;

import org.json.JSONException;
import org.json.JSONObject;

// a purchase as the store's purchase data tells it
public class Purchase {
	private final JSONObject data;

	public Purchase(String purchaseData) throws JSONException {
		data = new JSONObject(purchaseData);
	}

	public String getSku() {
		return data.optString("productId");
	}

	public String getToken() {
		return data.optString("purchaseToken");
	}

	public long getPurchaseTime() {
		return data.optLong("purchaseTime");
	}

	public String getPayload() {
		return data.optString("developerPayload");
	}
}
