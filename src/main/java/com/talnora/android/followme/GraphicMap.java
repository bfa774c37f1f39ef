package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.npe.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A static map (places.type 'static'; extra "id" = places rowid): the place's floor plan image
 * (places.imageUrl, width x height pixels) scaled to the screen, with a label on each booth
 * (booths.x, y, width, height in those pixels). Tapping a booth lists its exhibitors; choosing one
 * opens ExhibitorDetail. The booths of the exhibitor "selectedExhibitorId" (serverId) are
 * highlighted. The statics below are shared with TileMap: booth labels and the map notes
 * (userMapNotes, edited through the "Notes" menu when the feature mapsAllowDropNotes is on, shown
 * on the map while the "showNotesOnMaps" setting is on).
 */
public class GraphicMap extends TimedDualPaneActivity {
	static final String CAPTION_CONTEXT = "Maps";
	static final int NOTES_ITEM = 1;
	static final int BOOTH_COLOR = Color.argb(110, 21, 101, 192);
	static final int SELECTED_COLOR = Color.argb(200, 255, 143, 0);

	Place place;
	PlanView planView;
	TextView notesView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Map");
		place = Place.getPlaceMatching(this, "WHERE rowid = ?", new String[] { Long.toString(getIntent().getLongExtra("id", 0)) });
		setTimedId(place.serverId);
		actionBar.setTitle(placeName(this, place));

		planView = new PlanView(this);
		planView.planWidth = place.width;
		planView.planHeight = place.height;
		HashSet<Long> selected = exhibitorBooths(this, getIntent().getStringExtra("selectedExhibitorId"));
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid, number, x, y, width, height FROM booths WHERE placeId = ? AND width > 0 ORDER BY rowid",
				new String[] { Long.toString(place.id) });
		while (c.moveToNext()) {
			planView.booths.add(new Rect(c.getInt(2), c.getInt(3), c.getInt(2) + c.getInt(4), c.getInt(3) + c.getInt(5)));
			planView.addView(boothLabel(this, c.getLong(0), c.getString(1), selected.contains(c.getLong(0))));
		}
		c.close();

		FrameLayout frame = new FrameLayout(this);
		frame.addView(planView);
		notesView = addNotesView(frame);
		setContentView(frame);
		new LoadPlanTask().execute(place.imageUrl);
	}

	@Override
	protected void onResume() {
		super.onResume();
		showMapNotes(this, notesView, place.id);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		addNotesItem(this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == NOTES_ITEM) {
			editMapNotes(this, notesView, place.id);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class LoadPlanTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... url) {
			return ImageCaching.imageForURL(GraphicMap.this, url[0], true);
		}

		@Override
		protected void onPostExecute(Bitmap plan) {
			if (plan != null && (planView.planWidth <= 0 || planView.planHeight <= 0)) {
				planView.planWidth = plan.getWidth();
				planView.planHeight = plan.getHeight();
			}
			planView.plan = plan;
			planView.requestLayout();
			planView.invalidate();
		}
	}

	/**
	 * The floor plan scaled to fit the view; child i is the label of booths[i], laid over its
	 * rectangle.
	 */
	static class PlanView extends ViewGroup {
		final ArrayList<Rect> booths = new ArrayList<Rect>();
		Bitmap plan;
		int planWidth, planHeight;

		PlanView(Context ctx) {
			super(ctx);
			setWillNotDraw(false);
			setBackgroundColor(Color.WHITE);
		}

		float scale() {
			return planWidth <= 0 || planHeight <= 0 ? 1 : Math.min((float) getWidth() / planWidth, (float) getHeight() / planHeight);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			float s = scale();
			for (int i = 0; i < getChildCount(); i++) {
				Rect booth = booths.get(i);
				int left = Math.round(booth.left * s), top = Math.round(booth.top * s);
				int right = Math.round(booth.right * s), bottom = Math.round(booth.bottom * s);
				getChildAt(i).measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
				getChildAt(i).layout(left, top, right, bottom);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (plan != null) {
				float s = scale();
				canvas.drawBitmap(plan, null, new RectF(0, 0, planWidth * s, planHeight * s), null);
			}
		}
	}

	static String placeName(Context ctx, Place place) {
		String language = ShellUtils.getSharedPreferences(ctx, "Prefs", MODE_PRIVATE).getString("language", null);
		return Utils.getPlaceTranslation(ctx, "name", place.name, language, Long.toString(place.id));
	}

	/**
	 * The rowids of the booths of the exhibitor with this serverId (none for null).
	 */
	static HashSet<Long> exhibitorBooths(Context ctx, String exhibitorServerId) {
		HashSet<Long> booths = new HashSet<Long>();
		if (exhibitorServerId != null) {
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT boothExhibitors.boothId FROM boothExhibitors INNER JOIN exhibitors ON exhibitors.rowid = boothExhibitors.exhibitorId WHERE exhibitors.serverId = ?",
					new String[] { exhibitorServerId });
			while (c.moveToNext()) {
				booths.add(c.getLong(0));
			}
			c.close();
		}
		return booths;
	}

	/**
	 * A booth's label: its number on a highlighted or plain background; a tap lists its exhibitors.
	 */
	static TextView boothLabel(final Activity activity, final long boothId, final String number, boolean highlighted) {
		TextView label = new TextView(activity);
		label.setText(number);
		label.setGravity(Gravity.CENTER);
		label.setTextColor(Color.BLACK);
		label.setPadding(6, 2, 6, 2);
		GradientDrawable background = new GradientDrawable();
		background.setColor(highlighted ? SELECTED_COLOR : BOOTH_COLOR);
		background.setStroke(2, Color.DKGRAY);
		label.setBackgroundDrawable(background);
		label.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBoothExhibitors(activity, boothId, number);
			}
		});
		return label;
	}

	/**
	 * A dialog listing the booth's exhibitors; choosing one opens its ExhibitorDetail.
	 */
	static void showBoothExhibitors(final Activity activity, long boothId, String number) {
		Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT exhibitors.rowid, exhibitors.name FROM boothExhibitors INNER JOIN exhibitors ON exhibitors.rowid = boothExhibitors.exhibitorId WHERE boothExhibitors.boothId = ? ORDER BY upper(exhibitors.name)",
				new String[] { Long.toString(boothId) });
		final long[] ids = new long[c.getCount()];
		String[] names = new String[c.getCount()];
		while (c.moveToNext()) {
			ids[c.getPosition()] = c.getLong(0);
			names[c.getPosition()] = c.getString(1);
		}
		c.close();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "Booth", "Booth", CAPTION_CONTEXT) + " " + number);
		if (ids.length == 0) {
			builder.setMessage(SyncEngine.localizeString(activity, "noBoothExhibitors", "No exhibitors at this booth", CAPTION_CONTEXT));
		} else {
			builder.setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(activity, ExhibitorDetail.class);
					i.putExtra("id", ids[which]);
					activity.startActivity(i);
				}
			});
		}
		builder.show();
	}

	/**
	 * A hidden text strip at the bottom of the map's frame for its notes.
	 */
	static TextView addNotesView(FrameLayout frame) {
		TextView notes = new TextView(frame.getContext());
		notes.setBackgroundColor(Color.argb(230, 255, 249, 196));
		notes.setTextColor(Color.BLACK);
		notes.setPadding(16, 8, 16, 8);
		notes.setVisibility(View.GONE);
		frame.addView(notes, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		return notes;
	}

	static String getMapNotes(Context ctx, long placeId) {
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT notes FROM userMapNotes WHERE placeId = ?", new String[] { Long.toString(placeId) });
		String notes = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return notes;
	}

	/**
	 * One note per map; an empty text removes it.
	 */
	static void saveMapNotes(Context ctx, long placeId, String notes) {
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		db.delete("userMapNotes", "placeId = ?", new String[] { Long.toString(placeId) });
		if (notes.trim().length() > 0) {
			ContentValues values = new ContentValues();
			values.put("placeId", placeId);
			values.put("notes", notes);
			db.insert("userMapNotes", null, values);
		}
	}

	static void showMapNotes(Context ctx, TextView notesView, long placeId) {
		String notes = getMapNotes(ctx, placeId);
		boolean show = notes != null && ShellUtils.getSharedPreferences(ctx, "Prefs", MODE_PRIVATE).getBoolean("showNotesOnMaps", true);
		notesView.setText(notes);
		notesView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	static void addNotesItem(Context ctx, Menu menu) {
		if (SyncEngine.isFeatureEnabled(ctx, "mapsAllowDropNotes", false)) {
			MenuItem notes = menu.add(Menu.NONE, NOTES_ITEM, Menu.NONE, SyncEngine.localizeString(ctx, "Notes", "Notes", CAPTION_CONTEXT));
			notes.setIcon(Utils.getActionBarDrawable(ctx, R.drawable.icon_notes));
			MenuItemCompat.setShowAsAction(notes, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	static void editMapNotes(final Activity activity, final TextView notesView, final long placeId) {
		final EditText text = new EditText(activity);
		text.setText(getMapNotes(activity, placeId));
		new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "Map Notes", "Map Notes", CAPTION_CONTEXT))
				.setView(text)
				.setPositiveButton(SyncEngine.localizeString(activity, "Save", "Save", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveMapNotes(activity, placeId, text.getText().toString());
						showMapNotes(activity, notesView, placeId);
					}
				})
				.setNegativeButton(SyncEngine.localizeString(activity, "Cancel", "Cancel", CAPTION_CONTEXT), null)
				.show();
	}
}
