/*
 * Immutable pair of a billing response code and a message, where only code 0 counts as success.
 */
package id.ixmetor.taggr.utils;

/**
 * A billing service response code (0 is OK) with a message that tells what happened.
 */
public class InAppBillingResult {

	private final int mResponse;
	private final String mMessage;

	public InAppBillingResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		// For example, "Bought (response 0)".
		return mMessage + " (response " + mResponse + ")";
	}
}
