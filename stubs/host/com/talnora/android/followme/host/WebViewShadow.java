// Host shadow (not app code): a WebView that finishes loading each page as a device's does, calling its
// WebViewClient's onPageStarted/onPageFinished (Robolectric's WebView calls neither by default), and that
// runs a "javascript:" URL in the page instead of loading it as a page.
// Register it with @Config(shadows = WebViewShadow.class).
package com.talnora.android.followme.host;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewShadow extends ShadowWebView {
	/** The HTML of the page showing, or null when it came from a URL. */
	public String html;

	public WebViewShadow() {
		performSuccessfulPageLoadClientCallbacks();
	}

	@Implementation
	@Override
	protected void loadUrl(String url) {
		if (url.startsWith("javascript:")) evaluateJavascript(url.substring("javascript:".length()), null);
		else {
			html = null;
			super.loadUrl(url);
		}
	}

	@Implementation
	@Override
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		html = data;
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}
}
