/*
 * Keeps every link, not just same-site ones, inside the WebView by never overriding URL loading.
 */
package jp.zennorix.extension;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * サイト内のリンクをWebView内で開く.
 */
public class ExWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// false: ブラウザを起動せず、このWebViewで読み込む
		return false;
	}
}
