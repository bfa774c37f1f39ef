package com.talnora.android.followme;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows a web page (extras url, title) and routes the app's own links; base of the screens that
 * render their own HTML.
 */
public class HTMLView extends TimedDualPaneActivity {

	protected WebViewMod webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		throw new UnsupportedOperationException("SKELETON");
	}

	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
