package com.dravelia.crochetpatterns.billing;

// the store's response code: 0 is OK
public class BillingResult {
	private final int response;

	public BillingResult(int response) {
		this.response = response;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	/**
	 * Any code but 0 is a failure, 1 (cancelled) included.
	 */
	public boolean isFailure() {
		return !isSuccess();
	}
}
