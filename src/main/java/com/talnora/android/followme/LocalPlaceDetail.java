/*
 * Shows one local place, picked by the "id" extra, as a templated HTML page with a map pin under
 * it. onCreate asks for the "localPlace" template and shows a progress dialog. gotTemplate then
 * starts ParseLocalPlace, which queries the row and fills the template off the UI thread. Its
 * onPostExecute loads the HTML into the WebView and calls initMapView, which reads the same shared
 * place cursor. Taps on links in the page come back to shouldOverrideUrlLoading: location links
 * open a maps search on the stored address, and every other link goes to FMUriLauncher.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.npe.R;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class LocalPlaceDetail extends TimedDualPaneActivity implements TranslationInterface, Template.GetTemplateListener {
	public static final String CAPTION_CONTEXT = "LocalPlaces";
	
	/**
	 * Filled in the background task and read again by initMapView. Its column indices follow the
	 * query's projection: 0 name, 1 description, 2 website, 3 address, 4 latitude, 5 longitude, 6
	 * rowid, 7 serverId, 8 phone.
	 */
	Cursor place;
	long id;
	WebView webView;
	Context ctx;
	Template tpl;
	/**
	 * Static, so every instance shares it. shouldOverrideUrlLoading reads it to build the maps
	 * query.
	 */
	static String address;
	static String language;
	static String placeTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_place);
		ctx = this;
		// The template arrives through gotTemplate. tpl must be set there before ParseLocalPlace
		// runs.
		FMTemplateTheme.getTemplate(this, "localPlace", true, CAPTION_CONTEXT, this);
		this.showProgressDialog();
	}

	@Override
	public void gotTemplate(Template template) {
		this.tpl = template;
		new ParseLocalPlace().execute();
	}
	
	/**
	 * Any exception is printed and swallowed, so onPostExecute still runs and renders whatever the
	 * template holds. The action bar title is posted through runOnUiThread because this method
	 * runs off the UI thread.
	 */
	private class ParseLocalPlace extends AsyncTask<Void, Void, Void> { 
		@Override
		protected Void doInBackground(Void... params) {
			try {
				setTimedAction("Local Place");
				final String abTitle = SyncEngine.localizeString(ctx,
				                "Local Place",
				                "Local Place",
				                CAPTION_CONTEXT);
				runOnUiThread(new Runnable() {
	                @Override
					public void run() {
						actionBar.setTitle(abTitle);
					}
				});      
				
				Bundle b = getIntent().getExtras();
				// A missing "id" key gives 0. A null extras bundle throws here and ends up in the
				// catch.
				id = b.getLong("id");
							
				SharedPreferences prefsFile = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
				language = prefsFile.getString("language", null);
	
				SQLiteDatabase db = FMDatabase.getDatabase(ctx);
			    String[] queryParams = new String[1];
			    queryParams[0] = Long.toString(id);
			    
			    place = db.query("localPlaces", 
			    		new String[] { "name", "description", "website", "address", "latitude", "longitude", "rowid", "serverId", "phone" },
			    		"rowid = ?", 
			    		queryParams, 
			    		null, 
			    		null, 
			    		null);
			    // Moves to the first row. If no row matches, the getString calls below throw and
			    // the catch takes over.
			    place.moveToNext();
						    
				setTimedId(place.getString(7));
				placeTitle = getTranslation("name", place.getString(0));
				assignAttribute("Title",TextUtils.htmlEncode(placeTitle));
				
				if (!place.isNull(2) && place.getString(2).length() > 0) {
					String url = place.getString(2);
					if (!url.contains("://")) {
						url = "http://"+url;
					}
					String encodedUrl = TextUtils.htmlEncode(url);
					assignAttribute("Website","<a href=\""+encodedUrl+"\">"+encodedUrl+"</a>");
				}
				
				if (!place.isNull(8) && place.getString(8).length() > 0) {
					String phone = TextUtils.htmlEncode(place.getString(8).trim());
					assignAttribute("Phone","<a href=\"tel://"+phone+"\">"+phone+"</a>");
				}
				
				if (!place.isNull(3) && place.getString(3).length() > 0) {
					address = place.getString(3);
					// The link carries only the id. The maps query takes the address from the
					// static field set just above.
					assignAttribute("Address","<a href=\"location://"+Long.toString(id)+"\">"+TextUtils.htmlEncode(address)+"</a>");
				}
				
				if (!place.isNull(1) && place.getString(1).length() > 0) {
					tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(ctx, place.getString(1), 2));
					// The description block is parsed only when a description exists.
					// main.attributes and then main are parsed last, after assignAttribute has
					// added its rows.
					tpl.parse("main.description");
				}
								
				tpl.parse("main.attributes");
				tpl.parse("main");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		public void onPostExecute(Void v) {
			webView = (WebView)findViewById(R.id.webview);
			webView.setBackgroundColor(Color.TRANSPARENT);
		    WebSettings settings = webView.getSettings();
		    settings.setAllowFileAccess(true);
		    settings.setJavaScriptEnabled(true);
		    // The HTML is rendered from tpl.out(), which holds the result of the main parse above.
		    webView.loadDataWithBaseURL(null, tpl.out(), "text/html", "UTF-8", null);
		    
		    // The client sends link taps to shouldOverrideUrlLoading and ties the progress dialog
		    // to page loads.
		    webView.setWebViewClient(new LocalPlaceWebViewClient());

		    initMapView();
		}
	}
	
	private void initMapView() {
		ResourceProxy resourceProxy = new DefaultResourceProxyImpl(this);
		final MapView mapView = (MapView)findViewById(R.id.mapview);
		
		// A missing latitude or longitude hides the map, and no overlay is set up.
		if (place.isNull(4) || place.isNull(5)) {
			mapView.setVisibility(View.GONE);
			return;
		}
		
		//hide the map view when there's no usable connection to
		//download the tiles.
		ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener2() {
            @Override
			public void onConnectionDetermined(boolean connected, boolean onUi) {
            	// The map is hidden and the label shown when there is no connection or when onUi
            	// is true.
            	if (connected == false || onUi) {
            		mapView.setVisibility(View.GONE);
            		TextView noConnectivityLabel = (TextView)findViewById(R.id.no_connectivity_label);
            		noConnectivityLabel.setText(SyncEngine.localizeString(LocalPlaceDetail.this,
                            "An internet connection is required to view %%Local Places%% on a map",
                            "An internet connection is required to view %%Local Places%% on a map",
                            CAPTION_CONTEXT));
            		noConnectivityLabel.setVisibility(View.VISIBLE);
            	}
            }
		});

	    mapView.setBuiltInZoomControls(true);
	    mapView.getController().setZoom(15);
	    mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
	    ArrayList<OverlayItem> mapOverlayItems = new ArrayList<OverlayItem>();
	    
	    Drawable drawable = this.getResources().getDrawable(R.drawable.androidmarker);
	    // Converts degrees to whole microdegrees, so a latitude of 51.5 becomes 51500000. getFloat
	    // limits the precision.
	    GeoPoint point = new GeoPoint((int)(place.getFloat(4)*1000000), 
				(int)(place.getFloat(5)*1000000));
	    mapView.getController().setCenter(point);
	    
	    // The item title is the description and the snippet is the place name. The tap dialog
	    // swaps them, so it shows the name as its title and the description as its message.
	    OverlayItem pin = new OverlayItem(place.getString(1), 
	    		placeTitle, 
	    		point);
	    mapOverlayItems.add(pin);
	    
	    ItemizedIconOverlay<OverlayItem> itemizedOverlay = new ItemizedIconOverlay<OverlayItem>(
        		mapOverlayItems, drawable, 
                new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
						@Override
						public boolean onItemLongPress(final int index, final OverlayItem item) {
							// Returning false leaves the long press unhandled.
							return false;
						}
						@Override
						public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
							AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
							builder.setTitle(item.getSnippet());
							builder.setMessage(item.getTitle());
							builder.show();
							return true;
						}
                }, resourceProxy); 
        mapView.getOverlays().add(itemizedOverlay);
	    
	    mapView.invalidate();
	}

	/**
	 * Each call adds one main.attributes.row, with the label localized from attrName. attrValue
	 * must already be HTML, which is why callers encode it.
	 */
	private void assignAttribute(String attrName, String attrValue) {
		tpl.assign("ATTRIBUTENAME", SyncEngine.localizeString(this, attrName, attrName, CAPTION_CONTEXT));
		tpl.assign("ATTRIBUTEVALUE", attrValue);
		tpl.parse("main.attributes.row");
	}

	public class LocalPlaceWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The activity's method always returns true, so super is never reached.
			if (LocalPlaceDetail.this.shouldOverrideUrlLoading(view, url)) {
				return true;
			}
			
			return super.shouldOverrideUrlLoading(view, url);
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Each page start shows the dialog, and onPageFinished dismisses it.
			LocalPlaceDetail.this.showProgressDialog();
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			LocalPlaceDetail.this.dismissProgressDialog();
			super.onPageFinished(view, url);
		}
	}
	
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (uri.getScheme().equals("location")) { 
			// Only spaces are replaced, so "1 Main St" becomes q=1+Main+St.
			uri = Uri.parse("http://maps.google.com/maps?q="+address.replace(" ", "+"));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
		else {
			FMUriLauncher.launchUri(this, Uri.parse(url));
		}
		// Always returning true keeps the WebView from loading any link itself.
		return true;
	}

	@Override
	public String getTranslation(String field, String baseContent) {
		// language comes from the "Prefs" preferences and may be null. The row id is passed as a
		// string.
		return Utils.getPlaceTranslation(this, field, baseContent, language, Long.toString(id));
	}	
}
