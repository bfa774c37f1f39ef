/*
 * Hosts theme-driven HTML in a fragment's WebView and turns taps on custom-scheme links into app
 * screens. onCreateView wires the WebView to HTMLViewWebViewClient. That client offers each
 * navigation first to an optional URLListener, then to shouldOverrideUrlLoading, which maps
 * schemes such as schedule, speaker or mailto to database lookups and intents. The client shows a
 * progress dialog while a page loads; when loading ends it sets fullyLoaded and scrolls to
 * scrollPosition. The static getTemplate builds a Template from the stored theme JSON, and
 * finishParsingTemplate renders it to an HTML string.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.npe.R;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FMTemplateFragment extends TimedFragment {
	
	/**
	 * Lets a host claim a URL before the fragment's own scheme handling; returning true stops the
	 * WebView from navigating.
	 */
	public interface URLListener {
		public boolean overrideUrl(WebView view, String url);
	}

	protected ProgressDialog progressDialog;
	protected boolean fullyLoaded = false;
	protected boolean showProgressDialog = true;
	protected URLListener urlListener;
	protected WebViewMod webView;
	protected int scrollPosition;
	protected String loadingText;
			
	protected void setURLListener(URLListener l) {
		urlListener = l;
	}
	
	/**
	 * Returns true when the URL was consumed here, which the client hands back to WebView so it
	 * does not load the page; only the file: branch returns false. A URL with no parseable scheme
	 * also returns true and does nothing. The tests run in order, so the app's sync scheme is
	 * checked before file: and mailto, and unlisted schemes go to FMUriLauncher.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean shouldLoadURL = true;
		
		Uri uri = Uri.parse(url);

		if (uri.getScheme() != null) {
			if (uri.getScheme().equals("schedule")) {
				String serverId = url.substring(11);
				Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid FROM schedules WHERE serverId = ?", 
						new String[] {serverId});
				// If no row has that server id, nothing opens, but the URL still counts as
				// handled.
				if (c.moveToFirst()) {
					Intent i = new Intent(activity, EventDetail.class);
					i.putExtra("id", c.getLong(0));
					startActivity(i);
				}
				c.close();
			} else if (uri.getScheme().equals("speaker")) {
				String serverId = url.substring(10);
				Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid FROM speakers WHERE serverId = ?", 
						new String[] {serverId});
				if (c.moveToFirst()) {
					Intent i = new Intent(activity, SpeakerDetailHTML.class);
					i.putExtra("id", c.getLong(0));
					startActivity(i);
				}
				c.close();
			} else if (uri.getScheme().equals("exhibitor")) {
				Intent i = new Intent(activity, ExhibitorDetail.class);
				// Here the host is already a local id; a non-numeric host makes Long.parseLong
				// throw NumberFormatException, which this method does not catch.
				i.putExtra("id", Long.parseLong(uri.getHost()));
				startActivity(i);
			} else if (uri.getScheme().equals("event")) {
				Intent i = new Intent(activity, EventDetail.class);
				i.putExtra("id", Long.parseLong(uri.getHost()));
				startActivity(i);
			} else if (url.startsWith(SyncEngine.urlscheme(activity))) {
				FMUriLauncher.launchUri(activity, Uri.parse(url), getSecondaryId());
			} else if (url.startsWith("file:")) {
				shouldLoadURL = false;
			} else if (uri.getScheme().equals("mailto")) {
				// Splits the mailto URI into recipient, subject and body for any app that accepts
				// a plain-text ACTION_SEND.
				MailTo mt = MailTo.parse(uri.toString());
			    Intent i = new Intent(Intent.ACTION_SEND);
			    i.setType("text/plain");
			    i.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
			    i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
			    i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
			    startActivity(i);
			} else if (uri.getScheme().equals("attendee")) {
				Intent i = new Intent(activity, MeetingAttendeeDetail.class);
				// The attendee id is passed as the raw host string, not parsed as a number.
				i.putExtra("attendeeId", uri.getHost());
				startActivity(i);
				
			} else {
			    FMUriLauncher.launchUri(activity, Uri.parse(url), getSecondaryId());
			}
		}
		
		return shouldLoadURL;
	}
	
	public class HTMLViewWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = true;
			if ((urlListener != null) && urlListener.overrideUrl(view, url)) {
				// handled by the listener
			} else if (FMTemplateFragment.this.shouldOverrideUrlLoading(view, url)) {
				// handled by the fragment
			} else {
				// The default returns false, so the WebView loads the page itself.
				result = super.shouldOverrideUrlLoading(view, url);
			}
			
			return result;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// A new dialog is created only when none exists or the previous one is no longer
			// showing, so dialogs never stack.
			if (showProgressDialog && (progressDialog == null || !progressDialog.isShowing())) {
	        	try {
					progressDialog = ProgressDialog.show(activity, 
							SyncEngine.localizeString(activity, "Loading..."), 
							null, true);
					progressDialog.setCancelable(true);
	        	} catch (WindowManager.BadTokenException bte) {
					bte.printStackTrace();
	        	}
			}
			super.onPageStarted(view, url, favicon);
		}

		/**
		 * The field is cleared only after a showing dialog is dismissed; IllegalArgumentException
		 * from dismiss is printed, not propagated.
		 */
		public void dismissProgressDialog() {
	        try {
		        if (progressDialog != null) {
			        if (progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;				
			        }
		        }
	        } catch (IllegalArgumentException iae) {
	        	iae.printStackTrace();
	        }
		} 
		
		@Override
		public void onPageFinished(WebView view, String url) {
			dismissProgressDialog();
			super.onPageFinished(view, url);
			// Restores the stored vertical offset, with x fixed at 0.
			fullyLoaded = true;
			webView.scrollTo(0, scrollPosition);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			dismissProgressDialog();
			// An error also sets fullyLoaded, so the flag means loading ended, not that it
			// succeeded.
			fullyLoaded = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

	}
	
	/**
	 * Sends page console output to standard output; returning true marks each message as handled.
	 */
	private class MyWebChromeClient extends WebChromeClient {
		 @Override
		    public boolean onConsoleMessage(ConsoleMessage cm) {
		        System.out.println(cm.message());
		        return true;
		    }
	}
	
	/**
	 * The theme JSON must hold strings header and footer and objects templates and resources. A
	 * missing key, unknown templateName or malformed JSON raises JSONException, which is printed,
	 * and the method returns null. With headerAndFooter false only the named body is used.
	 */
	public static Template getTemplate(Context ctx, String templateName, boolean headerAndFooter) {
		Template tpl = null;
		try {
			JSONObject tplSource = new JSONObject(SyncEngine.getThemeData(ctx));
			String footer = tplSource.getString("footer");
			String src;
			String css = SyncEngine.getThemeCSS(ctx);
			JSONObject templates = tplSource.getJSONObject("templates");
			String header = tplSource.getString("header");
			String body = templates.getString(templateName);
			if (headerAndFooter ) {
				src = header + body + footer;
			} else {
				src = body;
			}
			
			JSONObject resources = tplSource.getJSONObject("resources");
			Iterator<String> iter = resources.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				String newUrl = SyncEngine.getThemeResourceURL(ctx, key);
				newUrl = "file:///" + newUrl;
				src = src.replace("[[" + key + "]]", newUrl);
				css = css.replace("[[" + key + "]]", newUrl);
			}
			
			tpl = new Template(src);
			// The processed CSS is bound to the template variable CSS for the template source to
			// place.
			tpl.assign("CSS", css);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tpl;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState, R.layout.webview_no_actionbar);
        
        // Runs after the superclass call, which inflates the layout that parentView holds.
        webView = (WebViewMod) parentView.findViewById(R.id.webview);
        // Transparent, so the layout behind the page shows through.
        webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setWebViewClient(new HTMLViewWebViewClient());
		webView.setWebChromeClient(new MyWebChromeClient());
		webView.getSettings().setAllowFileAccess(true);
		
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setJavaScriptEnabled(true);	
		
		loadingText = SyncEngine.localizeString(activity, "Loading...");        
        
        return v;
	}
	
	/**
	 * Parses the main block before reading output, and only returns the HTML, leaving loading to
	 * the caller.
	 */
	protected String finishParsingTemplate(Template tpl) {
		tpl.parse("main");
		return tpl.out();
		
	}
}
