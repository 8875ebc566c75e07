/*
 * Wraps android.util.Base64: encode emits a single line without line breaks, while decode uses the
 * default flags.
 */
package jp.zennorix.billingv3;

/**
 * Base64(android.util.Base64 を利用).
 */
public class Base64 {

	public static String encode(byte[] input) {
		return android.util.Base64.encodeToString(input, android.util.Base64.NO_WRAP);
	}

	/**
	 * @throws IllegalArgumentException Base64でない時
	 */
	public static byte[] decode(String input) {
		return android.util.Base64.decode(input, android.util.Base64.DEFAULT);
	}
}
