package com.talnora.android.followme;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.npe.R;

/**
 * Shows a web page (extras url, title) and routes the app's own links; base of the screens that
 * render their own HTML into webView after super.onCreate.
 *
 * Session check-in (extras sessionVerification, eventId): the check-in page answers with a link
 * to <urlscheme>://sessionVerification?eventId=<eventId>&result=true|false. The screen then closes
 * with RESULT_OK and the boolean extra sessionVerificationResult, true only for result=true on the
 * eventId it was opened for.
 */
public class HTMLView extends TimedDualPaneActivity {

	protected WebViewMod webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_no_actionbar);

		webView = (WebViewMod) findViewById(R.id.webview);
		webView.setWebViewClient(new HTMLViewWebViewClient());
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setBuiltInZoomControls(true);
		if (Utils.apiLevelCheck(11)) {
			settings.setDisplayZoomControls(false);
		}

		if (extras != null) {
			if (extras.getString("title") != null) {
				actionBar.setTitle(extras.getString("title"));
			}
			if (extras.getString("url") != null) {
				webView.loadUrl(extras.getString("url"));
			}
		}
	}

	/**
	 * Returns true when the URL is handled here: the app's links and other apps' schemes go to
	 * FMUriLauncher, web and file pages load in the view.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		if (scheme == null) {
			return false;
		}
		if (scheme.equalsIgnoreCase(SyncEngine.urlscheme(this))) {
			if (extras != null && extras.getBoolean("sessionVerification", false)
					&& "sessionVerification".equals(uri.getHost())) {
				String eventId = extras.getString("eventId");
				boolean verified = "true".equals(uri.getQueryParameter("result"))
						&& eventId != null && eventId.equals(uri.getQueryParameter("eventId"));
				setResult(RESULT_OK, new Intent().putExtra("sessionVerificationResult", verified));
				finish();
			} else {
				FMUriLauncher.launchUri(this, uri, getSecondaryId());
			}
			return true;
		}
		if (scheme.equals("http") || scheme.equals("https") || scheme.equals("file")
				|| scheme.equals("about") || scheme.equals("data")) {
			return false;
		}
		FMUriLauncher.launchUri(this, uri, getSecondaryId());
		return true;
	}

	private class HTMLViewWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return HTMLView.this.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			showProgressDialog();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			dismissProgressDialog();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			dismissProgressDialog();
		}
	}
}
