/*
 * Shows a named theme template as HTML in a WebView activity and routes taps on custom-scheme
 * links to app screens. onCreate shows a progress dialog and starts GetTemplateTask to fetch the
 * template off the main thread through SyncEngine. It then sets up the WebView with zoom. The
 * result arrives in gotTemplate, which is empty here; finishParsingTemplate renders whatever tpl
 * holds into the WebView. HTMLViewWebViewClient blocks navigation until a page finishes, then
 * passes links to shouldOverrideUrlLoading. onPause saves the scroll offset that onPageFinished
 * restores, and images can be swapped later by name through JavaScript.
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.npe.R;

import java.util.Date;

public class FMTemplateTheme extends TimedDualPaneActivity implements Template.GetTemplateListener {
	
	protected ProgressDialog progressDialog;
	protected boolean fullyLoaded = false;
	protected WebViewMod webView;
	protected int scrollPosition;
	protected Template tpl;
	protected String src;		
    Context context;

	
	/**
	 * Returns true when the link was consumed, keeping the WebView where it is; only the file:
	 * branch returns false, and a URL with no parseable scheme returns true and does nothing.
	 * Besides the fragment's schemes it maps exhibitorcategory to the exhibitor list. The sync
	 * scheme is tested before file: and mailto, and unlisted schemes go to FMUriLauncher.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean shouldLoadURL = true;
		
		Uri uri = Uri.parse(url);

		if (uri.getScheme() != null) {
			if (uri.getScheme().equals("schedule")) {
				String serverId = url.substring(11);
				Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM schedules WHERE serverId = ?", 
						new String[] {serverId});
				if (c.moveToFirst()) {
					Intent i = new Intent(this, EventDetail.class);
					i.putExtra("id", c.getLong(0));
					startActivity(i);
				}
				c.close();
			} else if (uri.getScheme().equals("speaker")) {
				String serverId = url.substring(10);
				Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM speakers WHERE serverId = ?", 
						new String[] {serverId});
				if (c.moveToFirst()) {
					Intent i = new Intent(this, SpeakerDetailHTML.class);
					i.putExtra("id", c.getLong(0));
					startActivity(i);
				}
				c.close();
			} else if (uri.getScheme().equals("exhibitor")) {
				Intent i = new Intent(this, ExhibitorDetail.class);
				i.putExtra("id", Long.parseLong(uri.getHost()));
				startActivity(i);
			} else if (uri.getScheme().equals("event")) {
				Intent i = new Intent(this, EventDetail.class);
				i.putExtra("id", Long.parseLong(uri.getHost()));
				startActivity(i);
			} else if (url.startsWith(SyncEngine.urlscheme(this))) {
				FMUriLauncher.launchUri(this, Uri.parse(url), getSecondaryId());
			} else if (url.startsWith("file:")) {
				shouldLoadURL = false;
			} else if (uri.getScheme().equals("mailto")) {
				MailTo mt = MailTo.parse(uri.toString());
			    Intent i = new Intent(Intent.ACTION_SEND);
			    i.setType("text/plain");
			    i.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
			    i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
			    i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
			    startActivity(i);
			} else if (uri.getScheme().equals("exhibitorcategory")) {
				Intent i = new Intent(this, Exhibitors.class);
				// Hosts of exhibitor, event and exhibitorcategory links must be numeric, or
				// Long.parseLong throws NumberFormatException, which is not caught here.
				i.putExtra("categoryId", Long.parseLong(uri.getHost()));
				startActivity(i);
			} else if (uri.getScheme().equals("attendee")) {
				Intent i = new Intent(this, MeetingAttendeeDetail.class);
				i.putExtra("attendeeId", uri.getHost());
				startActivity(i);
				
			} else {
			    FMUriLauncher.launchUri(this, Uri.parse(url), getSecondaryId());
			}
		}
		
		return shouldLoadURL;
	}

	/**
	 * Empty hook called at the end of onPageFinished, after the dialog is gone and the scroll
	 * offset restored.
	 */
	protected void pageFinishedLoading(WebView view, String url) {
		
	}
	
	protected void finishParsingTemplate() {
		tpl.parse("main");
		String html = tpl.out();

		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setJavaScriptEnabled(true);	
		webView.loadDataWithBaseURL("file:///android_asset", html, "text/html", "UTF-8", null);
	}

	public class HTMLViewWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = true;
			// until the page has loaded, all navigation is blocked
			if (fullyLoaded && !FMTemplateTheme.this.shouldOverrideUrlLoading(view, url)) {
				// Reached after loading only when the activity returns false, that is for file:
				// URLs; the default result lets the WebView load them.
				result = super.shouldOverrideUrlLoading(view, url);
			}
			
			return result;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Goes through showProgressDialog, so a dialog already showing from onCreate is
			// reused, not stacked.
			showProgressDialog();
			super.onPageStarted(view, url, favicon);
		}

		/**
		 * Only a showing dialog is dismissed and forgotten; IllegalArgumentException from dismiss
		 * is printed, not thrown.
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
			fullyLoaded = true;
			webView.scrollTo(0, scrollPosition);

			// Runs after fullyLoaded is set, so link handling is already active when the hook
			// runs.
			pageFinishedLoading(view, url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			dismissProgressDialog();
			// An error also ends the blocking period, so links work on a failed page too.
			fullyLoaded = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

	}
	
	/**
	 * Prints page console output to standard output and returns true to mark it handled.
	 */
	private class MyWebChromeClient extends WebChromeClient {
		 @Override
		    public boolean onConsoleMessage(ConsoleMessage cm) {
		        System.out.println(cm.message());
		        return true;
		    }
	}
	
	/**
	 * Receives the GetTemplateTask result on the main thread; the body is empty, so tpl stays as
	 * it was.
	 */
	@Override
	public void gotTemplate(Template tmpl) {
		
	}
	
	/**
	 * Fetches the template on a background thread and delivers it on the main thread; with a null
	 * listener the result is dropped.
	 */
	private static class GetTemplateTask extends AsyncTask<Void, Void, Template> {

	   private Context ctx;

	   private String templateName;
	   
	   private Template.GetTemplateListener listener;
	   
	   private boolean headerAndFooter;
	   private String captionContext;

	   Date d;
	   
	   public GetTemplateTask(Context ctx, String templateName, boolean headerAndFooter, 
			   String captionContext, Template.GetTemplateListener listener) {
	       this.ctx = ctx;
	       this.templateName = templateName;
	       this.headerAndFooter = headerAndFooter;
	       this.captionContext = captionContext;
	       this.listener = listener;	       
	   }

	   @Override 
	   protected Template doInBackground(Void... voids) {
	       return FMTemplateTheme.getTemplate(ctx, templateName, headerAndFooter, captionContext);
	   }

	   @Override
	   public void onPostExecute(Template template) {
	       if (listener != null) {
	           listener.gotTemplate(template);
	       }
	   }
	}
	
	/**
	 * Synchronous form that works on the calling thread; the listener overload below runs it in
	 * the background.
	 */
	public static Template getTemplate(Context ctx, String templateName, boolean headerAndFooter, String captionContext) {		
		return SyncEngine.getTemplate(ctx, templateName, headerAndFooter, captionContext);
	}
	
	protected static void getTemplate(Context ctx, String templateName, boolean headerAndFooter, 
			String captionContext, Template.GetTemplateListener listener) {
		// Returns at once; the listener is called later from onPostExecute.
		new GetTemplateTask(ctx, templateName, headerAndFooter, captionContext, listener).execute();
	}
	
	/**
	 * Starts with no caption context.
	 */
	public void onCreate(Bundle savedInstanceState, String tplName) {
		onCreate(savedInstanceState, tplName, null);
	}
	
	public void onCreate(Bundle savedInstanceState, String tplName, String captionContext) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_no_actionbar);
		
		context = this;
		
		// The dialog shows before the asynchronous fetch starts.
		showProgressDialog();
		
		// The task's result is posted to the main thread, which is busy until onCreate returns, so
		// webView is assigned before gotTemplate can run.
		getTemplate(this, tplName, true, captionContext, this);
		
		webView = (WebViewMod) findViewById(R.id.webview);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setWebViewClient(new HTMLViewWebViewClient());
		webView.setWebChromeClient(new MyWebChromeClient());
		webView.getSettings().setAllowFileAccess(true);
        
        // Zoom works by gesture; from Honeycomb on, the on-screen zoom buttons are hidden, a
        // setting older API levels lack.
        webView.getSettings().setBuiltInZoomControls(true);
        if (Utils.apiLevelCheck(Build.VERSION_CODES.HONEYCOMB)) {
        	webView.getSettings().setDisplayZoomControls(false);
        }
        webView.getSettings().setSupportZoom(true);
	}	
	
    protected void onPause() {
    	super.onPause();
    	
    	// Saved so onPageFinished can return to this vertical offset when a page loads again.
    	scrollPosition = webView.getScrollY();
    }	
	
	private int imgCounter;
	
	/**
	 * Ignores imageUrl and numbers names per activity instance: the first call gives img1, the
	 * next img2.
	 */
	protected String createUniqueImageName(String imageUrl) {
		imgCounter = (imgCounter + 1);
		
		return "img" + Integer.toString(imgCounter);
	}
	
	protected void scrollToBottom() {
		webView.pageDown(true);
	}
	
	protected void updateImageWithSrcURL(String imgName, String imgSrcURL) {
		// escape the URL so it stays inside the JavaScript string literal
		String safeSrcURL = imgSrcURL == null ? null : imgSrcURL.replace("\\", "\\\\").replace("'", "\\'");
		// Sets src on the page element named imgName; for img1 and URL a'b it runs
		// javascript:document['img1'].src='a\'b';. A null URL is written as the text null.
		webView.loadUrl("javascript:document['" + imgName + "'].src='" + safeSrcURL + "';");
	}

	/**
	 * Returns early if a dialog is showing and drops a stale reference otherwise, then opens an
	 * indeterminate, cancelable dialog. BadTokenException, raised when the window can no longer
	 * show dialogs, is printed and ignored.
	 */
	protected void showProgressDialog() {
    	try {
	        if (progressDialog != null) {
	        	if (!progressDialog.isShowing()) {
	        		progressDialog = null;				
	        	} else {
	        		return;
	        	}
	        } 
        	progressDialog = ProgressDialog.show(this, 
					SyncEngine.localizeString(this, "Loading..."), 
					null, true);
			progressDialog.setCancelable(true);
    	} catch (WindowManager.BadTokenException bte) {
			bte.printStackTrace();
    	}

	}
}
