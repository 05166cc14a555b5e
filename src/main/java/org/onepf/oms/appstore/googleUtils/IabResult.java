/*
 * Holds a billing result's response code and message; isSuccess is true only when the code equals
 * GooglePlayBillingV3Helper.BILLING_RESPONSE_RESULT_OK.
 */
package org.onepf.oms.appstore.googleUtils;

import org.onepf.oms.GooglePlayBillingV3Helper;

/**
 * The result of a billing operation: a response code (0 or a GooglePlayBillingV3Helper.IABHELPER_* code) and a message.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == GooglePlayBillingV3Helper.BILLING_RESPONSE_RESULT_OK; }
}
