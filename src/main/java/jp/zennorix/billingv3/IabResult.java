/*
 * Pairs a response code with a message; success means exactly code 0, so every other value,
 * including the helper's negative error codes, counts as failure.
 */
package jp.zennorix.billingv3;

/**
 * 課金処理の結果(応答コードとメッセージ).
 * 0〜8 はストアの応答、-1001〜-1010 は IabHelper のエラー.
 */
public class IabResult {
	private int mResponse;
	private String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
