/*
 * Shows one product on a screen built from a template inside a WebView. A background task fills
 * the template from the products table and the product's categories, videos, handouts and
 * pictures. The page is then finished on the UI thread. Links in the page that use the app's URL
 * scheme go to static handlers for videos, handouts and pictures. Each handler reads its row,
 * checks userDownloads and offers open, download, stream or email choices in a dialog. The
 * initializationComplete flag, set after the task, gates the Favorite menu and the download
 * markers that handleDownloads writes into the page on start and on every download change.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.talnora.android.followme.Template.Template;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Shows the product whose rowid comes in the "id" intent extra. getTranslation serves
 * TranslationInterface, and downloadsChanged serves DownloadsManager.DownloadListener.
 */
public class ProductDetail extends FMTemplateTheme implements TranslationInterface, DownloadsManager.DownloadListener {
	
	/**
	 * Opened and closed inside ParseProduct.doInBackground, so it is not readable once that method
	 * returns.
	 */
	Cursor product;
	/**
	 * Asset image set as the background of a handout or video row whose download has completed.
	 */
	String chevronUrl = "file:///android_asset/chevron.png";
	/**
	 * Read from the product row's serverId column in the background task and null before that.
	 * Bookmarks, download lookups and the survey link are all keyed on it.
	 */
	private String productServerId;
	long id;
	long productRowId;
	/**
	 * Set to true only in onPostExecute, on the UI thread. Until then handleDownloads does nothing
	 * and onPrepareOptionsMenu adds no Favorite item.
	 */
	private boolean initializationComplete = false;
	/**
	 * One-shot flag that onBackPressed sets and the next pageFinishedLoading consumes.
	 */
	private boolean clearHistoryOnLoad = false;
	private Context ctx;
	/**
	 * Language read from the "Prefs" preferences, which may be null. It is passed to the product
	 * and exhibitor translation helpers.
	 */
	String language;

	Handler handler = new Handler();

	/**
	 * Maps the "product" parameter, a product server id, to an intent carrying that product's
	 * rowid. It returns null when no product matches, so callers must check before starting it.
	 */
	public static Intent handleProductAction(Context ctx, HashMap<String, String> parameters) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM products WHERE serverId = ?", new String[]{parameters.get("product")});
		Intent i = null;
		if (c.moveToFirst()) {
			i = new Intent(ctx, ProductDetail.class);
			i.putExtra("id", c.getLong(0));
			c.close();
		}
		return i;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "product");
		// Kept so that the background task and the static handlers can query through this activity
		// as a Context.
		ctx = this;
	}
	
	@Override
	public void gotTemplate(Template template) {
		// The title is applied through runOnUiThread, so it works whichever thread delivers the
		// template.
		final String abTitle = SyncEngine.localizeString(context, "Product");
		runOnUiThread(new Runnable() {
			public void run() {
				actionBar.setTitle(abTitle);
			}
		});
		// tpl must be set before ParseProduct starts, because doInBackground assigns and parses
		// blocks on it.
		this.tpl = template;
		new ParseProduct().execute();
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {	
		// Handles the video, handout and picture hosts under the app scheme, and any
		// productbookmark URL. Everything else, including other hosts under the app scheme, falls
		// through to the base class.
		Uri uri = Uri.parse(url);
		
		if (uri.getScheme().equals(SyncEngine.urlscheme(this))) {
			ArrayList<String> parts = new ArrayList<String>();
			parts.add(uri.getHost());			
			parts.addAll(uri.getPathSegments());
			
		    HashMap<String, String> parameters = new HashMap<String, String>();
		    ArrayList<String> queryParts = new ArrayList<String>(Arrays.asList(uri.toString().split("\\?")));
		    if (queryParts.size() > 1) {
		    	queryParts.remove(0);
		    	StringBuilder query = new StringBuilder();
		    	boolean isFirst = true;
		    	for (String qp : queryParts) {
		    		if (isFirst) {
		    			isFirst = false;
		    		} else {
		    			query.append("?");
		    		}
		    		query.append(qp);
		    	}
		    	String[] pairs = query.toString().split("&");
		    	
		        for (String s : pairs) {
		            // Values are URI-decoded but keys are not. A pair with no "=" maps to null,
		            // and for "a=b=c" only "b" is kept.
		            String[] pparts = s.split("=");
		            if (pparts.length > 1) {
		            	parameters.put(pparts[0], Uri.decode(pparts[1]));		            	
		            }
		            else {
		            	parameters.put(pparts[0], null);
		            }
		        }
		    }
		    
		    if (uri.getHost().equals("video")) {
		    	handleProductVideo(this, parameters.get("video_id"));
		    	return true;
		    }
		    if (uri.getHost().equals("handout")) {
		    	handleProductHandout(this, parameters.get("handoutId"));
		    	return true;
		    }
		    if (uri.getHost().equals("picture")) {
		    	handleProductPicture(this, parameters.get("picture_id"));
		    	return true;
		    }
		}
		else if (uri.getScheme().equals("productbookmark")) {
			toggleBookmark();
			return true;
		}
	    return super.shouldOverrideUrlLoading(view, url);
	}

	/**
	 * The video's userDownloads row, matched by URL, picks the buttons. A completed row offers
	 * Open on the local file. No row offers Download and Stream, each behind a connectivity check.
	 * A row whose completed is null offers neither. Email is added in every case.
	 */
	private static void handleProductVideo(final Context ctx, final String videoId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(SyncEngine.localizeString(ctx, "What would you like to do with this video?"));
		builder.setMessage(SyncEngine.localizeString(ctx, "Press back to cancel."));			
        
        // The columns are title, productId and url. productId is used to look up the owning
        // product's server id and name before the video cursor is closed.
        Cursor video = FMDatabase.getDatabase(ctx).rawQuery("SELECT title, productId, url FROM productVideos WHERE rowId = ?", new String[] {videoId});
        video.moveToFirst();
        final String videoName = video.getString(0);
        final String url = video.getString(2);
        Cursor product = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, name FROM products WHERE rowId = ?", new String[]{video.getString(1)});
        video.close();
        product.moveToFirst();
        final String productServerId = product.getString(0);
        final String productName = product.getString(1);
        product.close();
        
        Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ?", new String[]{url});

        if (dl.moveToFirst()) {
        	if (!dl.isNull(0)) {
        		final String filePath = dl.getString(2);
				builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UserDatabase.logAction(ctx, "Opening Product Video", productServerId, videoId);								
						Intent i = new Intent(ctx, VideoPlayer.class);
		        		// Plays the locally stored file given by localPath rather than the remote
		        		// URL.
		        		i.setData(Uri.fromFile(new File(filePath)));
						ctx.startActivity(i);
					}
				});
			}
		}
        else {
			builder.setNeutralButton(SyncEngine.localizeString(ctx, "Download"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
						public void onConnectionEstablished() {
							UserDatabase.logAction(ctx, "Downloading Product Video", productServerId, videoId);	
							// The type "productVideo" and the video id given here are what
							// handleDownloads later matches in userDownloads.
							DownloadsManager.addDownload(ctx, "productVideo", productServerId, productName, videoId, videoName, url);
						}
					});
				}
			});
			builder.setPositiveButton(SyncEngine.localizeString(ctx, "Stream"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
						public void onConnectionEstablished() {
							UserDatabase.logAction(ctx, "Opening Product Video", productServerId, videoId);								
							Intent i = new Intent(ctx, VideoPlayer.class);
			        		i.setData(Uri.parse(url));
							ctx.startActivity(i);
						}
					});	
				}
			});
        }
		dl.close();
		builder.setNegativeButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				UserDatabase.logAction(ctx, "Emailing Product Video", productServerId, videoId);		
				Intent i = new Intent(Intent.ACTION_VIEW);
				// Uri.encode escapes the product name and URL, so "Drill X" becomes the subject
				// "Drill%20X" and the body keeps its "&" and "?" intact.
				i.setData(Uri.parse("mailto:?subject=" + Uri.encode(productName) + "&body=" + Uri.encode(url)));
				ctx.startActivity(i);
			}
		});
		builder.create().show();	
	}

	/**
	 * Opens Photo with the picture's url as "img" and its title as "caption".
	 */
	public static void handleProductPicture(Context ctx, String pictureId) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT url, title FROM productPictures WHERE rowId = ?", new String[] {pictureId});
		c.moveToFirst();
		Intent i = new Intent(ctx, Photo.class);
		i.putExtra("img", c.getString(0));
		i.putExtra("caption", c.getString(1));
		ctx.startActivity(i);
		c.close();
	}

	public static void handleProductHandout(final Context ctx, final String handoutId) {
		// menuItems and listeners are parallel lists, and label i runs listener i, so every
		// addition must go to both lists in the same order.
		final ArrayList<String> menuItems = new ArrayList<String>();
		final ArrayList<DialogInterface.OnClickListener> listeners = new ArrayList<DialogInterface.OnClickListener>();
		final Cursor handout = FMDatabase.getDatabase(ctx).rawQuery("SELECT url, productId, title FROM productHandouts WHERE rowId = ?", new String[] {handoutId});          
		handout.moveToFirst();					
		final String handoutName = handout.getString(2);
		final String url = handout.getString(0);
		// Takes the file name after the last "/": "a/b/spec.pdf" gives "spec.pdf". A URL with no
		// "/" gives lastIndexOf -1, so the whole URL is used.
		final String cachedFilename = url.substring(url.lastIndexOf("/")+1);
		
		Cursor product = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId,  name FROM products WHERE rowId = ?", new String[]{handout.getString(1)});
		product.moveToFirst();
		final String productServerId = product.getString(0);
		final String productName = product.getString(1);
		product.close();
		handout.close();
        
	    // Matches a download either by its URL or by a name equal to the cached file name.
	    final Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ? OR name = ?", new String[]{url, cachedFilename});
			        
		if (dl.moveToFirst()) {
			if (!dl.isNull(0)) {		        
				final String filePath = dl.getString(2);
				menuItems.add(SyncEngine.localizeString(ctx, "Open"));				
				listeners.add(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							Intent i = new Intent(Intent.ACTION_VIEW);
							File file = new File(filePath);
							// Opened as application/pdf through a chooser. The action is logged
							// only if startActivity did not throw. Any exception shows the dialog
							// asking the user to install a viewer.
							i.setDataAndType(Uri.fromFile(file),"application/pdf");
							ctx.startActivity(Intent.createChooser(i, "Open PDF:"));
							UserDatabase.logAction(ctx, "Opening Product Handout", productServerId, handoutId);								
						} catch (Exception e) {
							new AlertDialog.Builder(ctx)
							.setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found"))
							.setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
							.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null)
							.create()
							.show();
						}
					}
				});
			}
		}
		else {
			menuItems.add(SyncEngine.localizeString(ctx, "Download"));
			listeners.add(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					final Runnable downloader = new Runnable() {
						public void run() {
							UserDatabase.logAction(ctx, "Downloading Product Handout", productServerId, handoutId);		
							// The type "productHandout" and the handout id given here are what
							// handleDownloads matches.
							DownloadsManager.addDownload(ctx, "productHandout", productServerId, productName, handoutId, handoutName, url);
						}
					};
					ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
						public void onConnectionEstablished() {
							downloader.run();
						}
					});
				}
			});
		}
		// When this returns true, a dialog is shown and no handout menu appears at all, so the
		// Open or Download entry built above is dropped.
		if (SyncEngine.leadsPreventDownload(ctx)) {
			SyncEngine.leadsPreventDownloadDialog(ctx);
			dl.close();
			return;
		}
		menuItems.add(SyncEngine.localizeString(ctx, "Email"));
		listeners.add(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {									
				UserDatabase.logAction(ctx, "Emailing Product Handout", productServerId, handoutId);		
				Intent i = new Intent(Intent.ACTION_VIEW);
				// The subject reads "<handout> from <product>", with both names URI-encoded and
				// joined by an encoded space.
				i.setData(Uri.parse("mailto:?subject=" + Uri.encode(handoutName) + "%20from%20" + Uri.encode(productName) + "&body=" + Uri.encode(url)));
				ctx.startActivity(i);
			}
		});
		dl.close();
				
		// The feature defaults to enabled. handoutId is parsed as a long, so a null or non-numeric
		// id throws NumberFormatException here.
		if (SyncEngine.isFeatureEnabled(ctx, "handoutsTakeNotes", true)) {
			menuItems.add(PDFViewer.getHandoutButtonText(ctx, Long.parseLong(handoutId), "product"));
			listeners.add(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					PDFViewer.handlePDFAction(ctx, Long.parseLong(handoutId), "product");
				}
			});
		}
		
		Utils.showHandoutMenu(ctx, menuItems, listeners);
	}
	
	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
			// The page is rebuilt from the template output rather than taken from the history
			// entry goBack moved to. That load adds a history entry, so the history is cleared
			// once it has loaded, and the next back leaves the screen.
			webView.loadDataWithBaseURL(null, tpl.out(), "text/html", "UTF-8", null);
			clearHistoryOnLoad = true;
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	protected void pageFinishedLoading(WebView view, String url) {
		// Clears the history only after the rebuilt page from onBackPressed has finished loading,
		// and only once.
		if (clearHistoryOnLoad) {
			clearHistoryOnLoad = false;
			view.clearHistory();
		}
	}
	
	/**
	 * Fills tpl from the database off the UI thread. Repeating blocks are parsed once per row, and
	 * their enclosing block is parsed once after the loop, only if at least one row was found.
	 */
	private class ParseProduct extends AsyncTask<Void, Void, Void> {	
		
		@Override
		protected Void doInBackground(Void... params) {
			Bundle extras = getIntent().getExtras();
			// getLong returns 0 when the extra is missing.
			productRowId = extras.getLong("id");	
			product = FMDatabase.getDatabase(ctx).rawQuery("SELECT name, description, image_url, exhibitorId, serverId FROM products WHERE rowid = ?",
							new String[] { Long.toString(productRowId)});
			product.moveToFirst();
			
			// Column 4 is serverId. It must be read before setTimedId and the bookmark and survey
			// lookups below.
			productServerId = product.getString(4);
			language = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("language", null);
			setTimedAction("Product Item Detail");
			// The translation for "name" falls back to the stored product name.
			tpl.assign("NAME", getTranslation("name", product.getString(0)));
			
			tpl.assign("PRODUCTID", Long.toString(productRowId));
			setTimedId(productServerId);

			tpl.parse("main.name");			
			
			tpl.assign("URLSCHEME", SyncEngine.urlscheme(ctx));			

			// A blank or whitespace-only description becomes null, so "   " counts as absent. The
			// description block is parsed only if the translation step also yields non-null.
			String description = null;
			if (product.getString(1) != null) {
				if(product.getString(1).trim().length() > 0) {
					description = product.getString(1);
				}
			}			
			description = getTranslation("description", description);
			if(description != null){
				tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(ctx, description, 2));
				tpl.parse("main.description");
			}
			// A cached local copy of the image is preferred. Otherwise caching is started and the
			// remote URL is shown this time.
			if (product.getString(2) != null) {
				if(product.getString(2).trim().length() > 0) {
					Uri localUrl = ImageCaching.localURLForURL(ctx, product.getString(2), false);
					if(localUrl == null) {
						ImageCaching.cacheURL(ctx, product.getString(2), null);
						tpl.assign("IMGSRC", product.getString(2));
					}
					else{
						tpl.assign("IMGSRC", localUrl.toString());
					}
					tpl.parse("main.photo");
				}
			}			
			tpl.assign("URLSCHEME", SyncEngine.urlscheme(ctx));
			// Column 3 is exhibitorId. The exhibitor block is parsed only when that exhibitor row
			// exists.
			if (!product.isNull(3)) {
				if(product.getString(3).length() > 0) {
					Cursor exhibitor = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM exhibitors WHERE rowId = ?", 
							new String[] {product.getString(3)});		
					if(exhibitor.moveToFirst()){
						tpl.assign("EXHIBITORURL", "exhibitor://" + product.getString(3));
						tpl.assign("EXHIBITORNAME", Utils.getExhibitorTranslation(ctx, "name", exhibitor.getString(0), language, product.getString(3)));
						tpl.parse("main.exhibitor");						
					}
					exhibitor.close();
				}
			}			

			// This URL is caught by shouldOverrideUrlLoading's productbookmark branch, which calls
			// toggleBookmark.
			tpl.assign("BOOKMARKURL", "productbookmark://" + productServerId);
			if(UserDatabase.isProductBookmarked(ctx, productServerId)) {
				tpl.assign("BOOKMARKED", "bookmarked");
			}
			else {
				tpl.assign("BOOKMARKED", "");
			}
			tpl.parse("main.bookmark");
			
			//surveyURL
			JSONObject show = SyncEngine.getShowRecord(ctx);
			if (show.has("product_survey_id")) {
				// For a survey id of 7 this gives "<scheme>://survey?survey=7&otherId=<serverId>",
				// and column 4 is the product's serverId.
				tpl.assign("SURVEYURL", SyncEngine.urlscheme(ctx) + "://survey?survey=" + show.optString("product_survey_id") + "&otherId=" + product.getString(4));
				tpl.parse("main.rating");
			}
			// Closed here because nothing below reads the product row.
			product.close();
			
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT level1, level2, level3 FROM productCategories WHERE productId = ?", new String[]{Long.toString(productRowId)});
			boolean hasCategories = false;
			while (c.moveToNext()) {
				hasCategories = true;
				// level2 is used only when non-blank, and level3 only when level2 was used. For
				// "Tools", "Saws", "Circular" the URL is
				// "...://products?category1=Tools&category2=Saws&category3=Circular" and the text
				// is "Tools > Saws > Circular". Each name is encoded in the URL.
				StringBuilder catUrl = new StringBuilder(SyncEngine.urlscheme(ctx) + "://products?category1=" + Uri.encode(c.getString(0)));
				StringBuilder catText = new StringBuilder(c.getString(0));
				if (!c.isNull(1)) {
					if (c.getString(1).trim().length() > 0) {
						catUrl.append("&category2=" + Uri.encode(c.getString(1)));
						catText.append(" > " + c.getString(1));
						if (!c.isNull(2)) {
							if (c.getString(2).length() > 0) {
								catUrl.append("&category3=" + Uri.encode(c.getString(2)));
								catText.append(" > " + c.getString(2));
							}
						}
					}
				}
				tpl.assign("CATEGORYURL", catUrl.toString());
				tpl.assign("CATEGORY", catText.toString());
				tpl.parse("main.categories.category");
			}
			if (hasCategories) {
				tpl.parse("main.categories");	
			}
			// Set when any of the videos, handouts or pictures has at least one row, and it
			// decides whether "main.resources" is parsed.
			boolean hasResources = false;
			Cursor productVideos = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowId, title, caption, url, thumbnail FROM productVideos WHERE productId = ?",
					new String []{Long.toString(productRowId)});
			if(productVideos.getCount() > 0) {
				while (productVideos.moveToNext()) {		  				
					// The element id "video_<rowId>" is the one handleDownloads selects as
					// "#video_<rowId>".
					tpl.assign("LINKID", "video_" + productVideos.getString(0));
					tpl.assign("VIDEOID", productVideos.getString(0));	
					tpl.assign("VIDEOURL", productVideos.getString(3));
					try {
						// When no cached thumbnail exists, localURLForURL's null result throws on
						// toString. The catch then starts caching and uses the remote thumbnail
						// URL.
						tpl.assign("VIDEOTHUMB", ImageCaching.localURLForURL(ctx, productVideos.getString(4), false).toString());
					} catch (NullPointerException e) {
						e.printStackTrace();
						ImageCaching.cacheURL(ctx, productVideos.getString(4), null);
						tpl.assign("VIDEOTHUMB", productVideos.getString(4));
					}
					tpl.assign("VIDEONAME", productVideos.getString(1));
					if (!productVideos.isNull(2)) {
						tpl.assign("VIDEODESCRIPTION", Utils.convertPlainTextToHtml(ctx, productVideos.getString(2), 2));										
					}
					else {
						tpl.assign("VIDEODESCRIPTION", "");
					}
										
					tpl.parse("main.resources.videos.video");
				}			
				hasResources = true;
				tpl.parse("main.resources.videos");
			}

			Cursor productHandouts = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowId, title, description, url FROM productHandouts WHERE productId = ?",
					new String []{Long.toString(productRowId)});
			if(productHandouts.getCount() > 0) {
				while (productHandouts.moveToNext()) {					
					// The element id "handout_<rowId>" is the one handleDownloads selects.
					tpl.assign("LINKID", "handout_" + productHandouts.getString(0));
					tpl.assign("HANDOUTID", productHandouts.getString(0));					
					tpl.assign("HANDOUTURL", productHandouts.getString(3));
					tpl.assign("HANDOUTICON", "document");
					tpl.assign("HANDOUTNAME", productHandouts.getString(1));
					if (!productHandouts.isNull(2)) {
						tpl.assign("HANDOUTDESCRIPTION", Utils.convertPlainTextToHtml(ctx, productHandouts.getString(2), 2));										
					}
					else {
						tpl.assign("HANDOUTDESCRIPTION", "");
					}										
					
					tpl.parse("main.resources.handouts.handout");
				}			
				hasResources = true;
				tpl.parse("main.resources.handouts");
			}
			
			// Ordered by main descending, so pictures flagged as main come first.
			Cursor productPictures = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowId, title, caption, url, thumbnail FROM  productPictures WHERE productId = ? ORDER BY main DESC",
					new String []{Long.toString(productRowId)});
			if (productPictures.getCount() > 0) {				
				while (productPictures.moveToNext()) {					
					tpl.assign("LINKID", "picture_" + productPictures.getString(0));
					tpl.assign("PICTUREID", productPictures.getString(0));					

					try {
						// Uses the same fallback as video thumbnails: an exception from the cache
						// lookup starts caching and uses the remote URL.
						tpl.assign("PICTUREURL", ImageCaching.localURLForURL(ctx, productPictures.getString(3), false).toString());
					} 
					catch (Exception e) {
						e.printStackTrace();
						ImageCaching.cacheURL(ctx, productPictures.getString(3), null);
						tpl.assign("PICTUREURL", productPictures.getString(3));
					}
					// The thumbnail column is used when non-empty, and the full picture URL when
					// the thumbnail is null. An empty thumbnail string assigns no PICTURETHUMB for
					// that row.
					if(!productPictures.isNull(4)) {
						if(productPictures.getString(4).length() > 0) {
							try {
								tpl.assign("PICTURETHUMB", ImageCaching.localURLForURL(ctx, productPictures.getString(4), false).toString());
							}
							catch(Exception e) {
								e.printStackTrace();
								ImageCaching.cacheURL(ctx, productPictures.getString(4), null);
								tpl.assign("PICTURETHUMB", productPictures.getString(4));
							}
						}
					}	
					else if(productPictures.isNull(4) && !productPictures.isNull(3)) {
						if(productPictures.getString(3).length() > 0) {
							try {
								tpl.assign("PICTURETHUMB", ImageCaching.localURLForURL(ctx, productPictures.getString(3), false).toString());	
							}
							catch (Exception e) {	
								ImageCaching.cacheURL(ctx, productPictures.getString(3), null);
								tpl.assign("PICTURETHUMB", productPictures.getString(3));
							}						
						}
					}				
					tpl.assign("PICTURENAME", productPictures.getString(1));
					
					if (!productPictures.isNull(2)) {
						tpl.assign("PICTURECAPTION", Utils.convertPlainTextToHtml(ctx, productPictures.getString(2), 2));						
					}
					else {
						tpl.assign("PICTURECAPTION", "");
					}														
					tpl.parse("main.resources.pictures.picture");
				}			
				hasResources = true;
				tpl.parse("main.resources.pictures");
			}	
			if (hasResources) {
				tpl.parse("main.resources");
			}
			return null;
		}
		
		@Override
		public void onPostExecute(Void v) {			
			// The flag is set before invalidateOptionsMenu and handleDownloads, because both check
			// it and would otherwise do nothing.
			initializationComplete = true;
			invalidateOptionsMenu();			
			finishParsingTemplate();
			handleDownloads();
		}
	}

	public void downloadsChanged() {
		// Called by DownloadsManager while this activity is registered, between onStart and
		// onStop.
		handleDownloads();
	}
	
	@Override
	protected void onStart() {
		// The listener is registered on each start. handleDownloads here does nothing on the first
		// start, because parsing has not finished yet.
		DownloadsManager.addListener(this);
		super.onStart();
		handleDownloads();
	}
	
	@Override 
	protected void onStop() {
		super.onStop();
		// Unregistered on stop, so no page updates run while the screen is not visible.
		DownloadsManager.removeListener(this);
	}

	/**
	 * For each handout and video of this product, looks up userDownloads by its rowId, this
	 * product's server id and the type string the handlers pass to addDownload. Any matching row
	 * adds the 'loading' class to the element. A completed value of 1 also sets the chevron
	 * background, using a jQuery-style selector run through loadUrl.
	 */
	private void handleDownloads() {
		if (initializationComplete) {

			Cursor productHandouts = FMDatabase.getDatabase(this).rawQuery("SELECT rowId FROM productHandouts WHERE productId = ?", 
					new String[] {Long.toString(productRowId)});
			while (productHandouts.moveToNext()) {
				Cursor completed = UserDatabase.getDatabase(this).rawQuery("SELECT completed FROM userDownloads WHERE id = ? AND owningServerId = ? AND type = ?",
						new String[] {productHandouts.getString(0), productServerId, "productHandout"});
				if (completed.moveToFirst()) {    					
					webView.loadUrl("javascript:$('#handout_" + productHandouts.getString(0) + "').addClass('loading')");
					if (completed.getInt(0) == 1) {
						webView.loadUrl("javascript:$('#handout_" + productHandouts.getString(0) + "').css( 'background-image', 'url(\"" + chevronUrl + "\")')");    					    				
					}        			
				}
				completed.close();
			}
			productHandouts.close();

			Cursor productVideos = FMDatabase.getDatabase(this).rawQuery("SELECT rowId FROM productVideos WHERE productId = ?", new String[] {Long.toString(productRowId)});
			while (productVideos.moveToNext()){
				Cursor completed = UserDatabase.getDatabase(this).rawQuery("SELECT completed FROM userDownloads WHERE id = ? AND owningServerId = ? AND type = ?",
						new String[] {productVideos.getString(0), productServerId, "productVideo"});
				if (completed.moveToFirst()) {
					webView.loadUrl("javascript:$('#video_" + productVideos.getString(0) + "').addClass('loading')");
					if (completed.getInt(0) == 1) {
						webView.loadUrl("javascript:$('#video_" + productVideos.getString(0) + "').css( 'background-image', 'url(\"" + chevronUrl + "\")')");    					    				
					}
				}
				completed.close();
			}
			productVideos.close();
		}
	}

	public String getTranslation(String fieldName, String defaultValue) {
		// Looks up the field's translation for this language and product rowid, falling back to
		// defaultValue. It depends on productRowId, which is 0 until doInBackground has set it.
		return Utils.getProductTranslation(this, fieldName, defaultValue, language, Long.toString(productRowId));
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on each call after initialization. The item is identified only by
		// its title "Favorite", which onOptionsItemSelected compares, so both must change
		// together.
		if (initializationComplete) {
			menu.clear();
			MenuItem favorite = menu.add("Favorite");
			if (UserDatabase.isProductBookmarked(this, productServerId)) {
				favorite.setIcon(Utils.getActionBarFavoriteSelectedDrawable(this));
			}
			else {
				favorite.setIcon(Utils.getActionBarFavoriteUnSelectedDrawable(this));
			}
			MenuItemCompat.setShowAsAction(favorite, MenuItem.SHOW_AS_ACTION_ALWAYS);
		}		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getTitle().equals("Favorite")) {
			toggleBookmark();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void toggleBookmark() {
		// The bookmark state is toggled first and then read back, so the page class, the spoken
		// message and the menu icon all follow the stored state.
		UserDatabase.toggleProductBookmark(this, productServerId);
		if (UserDatabase.isProductBookmarked(this, productServerId)) {
			webView.loadUrl("javascript:$('#bookmark').addClass('bookmarked');");
			speakText("Product Bookmarked");
		}
		else {
			webView.loadUrl("javascript:$('#bookmark').removeClass('bookmarked');");
			speakText("Product Unbookmarked");		
		}
		// Rebuilds the options menu, so onPrepareOptionsMenu sets the Favorite icon to match the
		// new state.
		supportInvalidateOptionsMenu();
	}
}
