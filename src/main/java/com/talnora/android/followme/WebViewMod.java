package com.talnora.android.followme;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The app's WebView, as used in its layouts.
 */
public class WebViewMod extends WebView {

	public WebViewMod(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}
}
