/*
 * Builds a grid of buttons from a screen definition stored as JSON in the show database and opens
 * each button's target as an app URI. render reads the screens row, flattens every buttonGrid
 * block into the buttons list, recounts unread alerts and refreshes the adapter; onCreate,
 * syncDone, onResume and reloadDashboard all call it. The dashboard instance is held in a static
 * field from onCreate to onDestroy so other code can ask it to render again. queueDashboardRefresh
 * only sets a flag, which the dashboard's next onResume consumes.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.npe.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Renders a screen of the show (extra name, "dashboard" by default) from the show database's
 * screens row: json {"title", "content": [blocks]}; a "buttonGrid" block holds buttons {title,
 * target, query, image}, and a tap on one opens <urlscheme>://<target>[?<query>] through
 * FMUriLauncher. The button to the alerts shows the number of unread alerts. The dashboard syncs
 * the show when it opens (unless synced lately) and renders again when the sync is done, when
 * reloadDashboard is called, and on its return after queueDashboardRefresh.
 */
public class ScreenRenderer extends TimedDualPaneActivity implements AdapterView.OnItemClickListener, SyncEngine.Delegate, ImageCaching.Delegate {

	/**
	 * The live dashboard, or null; set in onCreate only for the dashboard screen, and cleared in
	 * onDestroy only by that same instance.
	 */
	private static ScreenRenderer dashboard;
	private static boolean refreshQueued;

	private String name;
	private final ArrayList<JSONObject> buttons = new ArrayList<JSONObject>();
	private int unreadAlerts;
	/**
	 * Image URLs already passed to ImageCaching, so a row redrawn before its image arrives does
	 * not request it again.
	 */
	private final HashSet<String> requested = new HashSet<String>();
	private ButtonAdapter adapter;

	public static void reloadDashboard(Context ctx) {
		final ScreenRenderer renderer = dashboard;
		if (renderer != null) {
			// render sets the title and notifies the adapter, so it is posted to the UI thread
			// whatever thread calls this method.
			renderer.runOnUiThread(new Runnable() {
				public void run() {
					renderer.render();
				}
			});
		}
	}

	public static void queueDashboardRefresh(Context ctx) {
		refreshQueued = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen);
		// A missing extras bundle or name falls back to the dashboard.
		name = extras != null && extras.getString("name") != null ? extras.getString("name") : "dashboard";
		setTimedAction(name);
		adapter = new ButtonAdapter();
		GridView grid = (GridView) findViewById(R.id.grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		render();
		if (name.equals("dashboard")) {
			dashboard = this;
			// Only the dashboard starts a sync; its syncDone then renders again with the new data.
			SyncEngine.sync(this, this, false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the dashboard consumes the flag; another screen resuming leaves it set.
		if (refreshQueued && this == dashboard) {
			refreshQueued = false;
			render();
		}
	}

	@Override
	protected void onDestroy() {
		if (dashboard == this) {
			dashboard = null;
		}
		super.onDestroy();
	}

	public void syncDone() {
		if (!isFinishing()) {
			render();
		}
	}

	void render() {
		// Cleared first, so a missing row or unreadable JSON leaves an empty grid instead of stale
		// buttons.
		buttons.clear();
		JSONObject screen = null;
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT json FROM screens WHERE name = ?", new String[] { name });
		try {
			if (c.moveToFirst()) {
				screen = new JSONObject(c.getString(0));
			}
		} catch (Exception e) {
			// Bad JSON is reported without closing the screen; screen stays null and only the
			// alert count is refreshed.
			FMApplication.handleSilentException(e);
		}
		c.close();
		if (screen != null) {
			actionBar.setTitle(SyncEngine.localizeString(this, screen.optString("title")));
			JSONArray blocks = screen.optJSONArray("content");
			for (int i = 0; blocks != null && i < blocks.length(); i++) {
				JSONObject block = blocks.optJSONObject(i);
				// Blocks of any other type are skipped. Content made of a buttonGrid with 3
				// buttons, a text block and a buttonGrid with 2 buttons gives 5 buttons, in that
				// order.
				JSONArray grid = block != null && block.optString("type").equals("buttonGrid") ? block.optJSONArray("content") : null;
				for (int j = 0; grid != null && j < grid.length(); j++) {
					buttons.add(grid.optJSONObject(j));
				}
			}
		}
		unreadAlerts = countUnreadAlerts();
		adapter.notifyDataSetChanged();
	}

	/**
	 * The alerts of the alert list not read yet: the show's alerts sent so far, and the triggered
	 * beacon and geofenced alerts.
	 */
	private int countUnreadAlerts() {
		int count = 0;
		for (Alert alert : AlertConveniences.getAllAlerts(this)) {
			if (!alert.read) {
				count++;
			}
		}
		return count;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		JSONObject button = buttons.get(position);
		String query = button.optString("query", "");
		UserDatabase.logAction(this, "Dashboard Button", button.optString("target"));
		FMUriLauncher.launchUri(this, Uri.parse(SyncEngine.urlscheme(this) + "://" + button.optString("target") + (query.length() > 0 ? "?" + query : "")));
	}

	public void imageCached(String url) {
		// The redraw is posted to the UI thread; getView then finds the image cached and shows it.
		runOnUiThread(new Runnable() {
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	private class ButtonAdapter extends BaseAdapter {

		public int getCount() {
			return buttons.size();
		}

		public Object getItem(int position) {
			return buttons.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView != null ? convertView : LayoutInflater.from(ScreenRenderer.this).inflate(R.layout.dashboard_button, parent, false);
			JSONObject button = buttons.get(position);
			((TextView) v.findViewById(R.id.list_complex_title)).setText(SyncEngine.localizeString(ScreenRenderer.this, button.optString("title")));
			String image = button.optString("image", "");
			// The bitmap is used only when ImageCaching reports it as downloaded; until
			// imageCached causes a redraw, the button shows no image.
			Bitmap bitmap = ImageCaching.imageDownloaded(ScreenRenderer.this, image) ? ImageCaching.imageForURL(ScreenRenderer.this, image, false) : null;
			if (bitmap == null && image.length() > 0 && requested.add(image)) {
				ImageCaching.cacheURL(ScreenRenderer.this, image, ScreenRenderer.this);
			}
			((ImageView) v.findViewById(R.id.button)).setImageBitmap(bitmap);
			TextView badge = (TextView) v.findViewById(R.id.unread_alerts);
			// The badge shows only on a button whose target is alerts, and only when at least one
			// alert is unread.
			boolean alerts = button.optString("target").equals("alerts") && unreadAlerts > 0;
			badge.setText(Integer.toString(unreadAlerts));
			badge.setVisibility(alerts ? View.VISIBLE : View.GONE);
			return v;
		}
	}
}
