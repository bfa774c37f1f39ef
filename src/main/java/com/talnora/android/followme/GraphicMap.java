/*
 * Draws a floor plan with a custom ViewGroup: onDraw paints the bitmap, and each booth and note is
 * a child TextView laid over a rectangle at the same index in the boxes list. Booth labels are
 * added first and counted in boothCount; note labels come after them. showNotes removes everything
 * past that count and adds the notes again from the user database on each resume and after each
 * note edit. The plan image loads in the background, and positions kept in plan pixels are scaled
 * at layout by one factor that keeps the aspect ratio.
 */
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
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Place;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A static map (places.type 'static'; extra "id" = places rowid): the place's floor plan image
 * (places.imageUrl, width x height pixels) scaled to the screen, with a label on each booth
 * (booths.x, y, width, height in those pixels). Tapping a booth lists its exhibitors; choosing one
 * opens ExhibitorDetail. The booths of the exhibitor "selectedExhibitorId" (serverId) are
 * highlighted. A long press drops a map note there (feature mapsAllowDropNotes). The statics below
 * are shared with TileMap: booth labels and map notes.
 */
public class GraphicMap extends TimedDualPaneActivity {
	static final String CAPTION_CONTEXT = "Maps";
	/**
	 * The colours are ARGB with partial alpha, so the plan stays visible under the labels.
	 */
	static final int BOOTH_COLOR = Color.argb(110, 21, 101, 192);
	static final int SELECTED_COLOR = Color.argb(200, 255, 143, 0);
	static final int NOTE_COLOR = Color.argb(230, 255, 241, 118);

	Place place;
	PlanView planView;
	/**
	 * Number of children that are booths; from this index on, children and boxes are notes.
	 */
	int boothCount;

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
		// A missing selectedExhibitorId gives an empty set, so no booth is highlighted.
		HashSet<Long> selected = exhibitorBooths(this, getIntent().getStringExtra("selectedExhibitorId"));
		// Booths without a width are skipped because they have no box to cover. Each box is added
		// together with its label, so box i always belongs to child i.
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid, number, x, y, width, height FROM booths WHERE placeId = ? AND width > 0 ORDER BY rowid",
				new String[] { Long.toString(place.id) });
		while (c.moveToNext()) {
			// Rect takes left, top, right and bottom, so right = x + width and bottom = y +
			// height; for example, x 100 and width 40 give 100 to 140.
			planView.boxes.add(new Rect(c.getInt(2), c.getInt(3), c.getInt(2) + c.getInt(4), c.getInt(3) + c.getInt(5)));
			planView.addView(boothLabel(this, c.getLong(0), c.getString(1), selected.contains(c.getLong(0))));
		}
		c.close();
		boothCount = planView.getChildCount();
		if (SyncEngine.isFeatureEnabled(this, "mapsAllowDropNotes", true)) {
			planView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					ContentValues note = new ContentValues();
					note.put("placeId", place.id);
					// The press point is in view pixels; dividing by the current scale stores it
					// in plan pixels, so a press at 300 with scale 0.5 is stored as 600.
					note.put("x", planView.downX / planView.scale());
					note.put("y", planView.downY / planView.scale());
					// noteId -1 marks a new note; showNotes rebuilds the labels after it is saved.
					editMapNote(GraphicMap.this, -1, "", note, showNotes);
					return true;
				}
			});
		}
		setContentView(planView);
		// The plan size from the database is already set, so the booths can be laid out before the
		// image arrives.
		new LoadPlanTask().execute(place.imageUrl);
	}

	final Runnable showNotes = new Runnable() {
		@Override
		public void run() {
			// Removes only the children and boxes after the booths, so both lists stay the same
			// length for onLayout.
			planView.removeViews(boothCount, planView.getChildCount() - boothCount);
			while (planView.boxes.size() > boothCount) {
				planView.boxes.remove(boothCount);
			}
			addNoteLabels(GraphicMap.this, place.id, false, this, new NoteAdder() {
				@Override
				public void add(TextView label, double x, double y) {
					// A zero-size Rect at the note's point (the coordinates truncated to int)
					// makes isEmpty true, so onLayout centres the label on that point.
					planView.boxes.add(new Rect((int) x, (int) y, (int) x, (int) y));
					planView.addView(label);
				}
			});
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the note labels are rebuilt whenever the screen returns.
		showNotes.run();
	}

	private class LoadPlanTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... url) {
			return ImageCaching.imageForURL(GraphicMap.this, url[0], true);
		}

		@Override
		protected void onPostExecute(Bitmap plan) {
			// The bitmap's own size is used only when the database gave no positive size;
			// otherwise booth coordinates stay in the database's pixel space.
			if (plan != null && (planView.planWidth <= 0 || planView.planHeight <= 0)) {
				planView.planWidth = plan.getWidth();
				planView.planHeight = plan.getHeight();
			}
			planView.plan = plan;
			// requestLayout places the labels again at the new scale; invalidate repaints the
			// plan.
			planView.requestLayout();
			planView.invalidate();
		}
	}

	/**
	 * The floor plan scaled to fit the view; child i is laid over boxes[i] (in the plan's pixels),
	 * a child with an empty box (a note) is centred on its point.
	 */
	static class PlanView extends ViewGroup {
		final ArrayList<Rect> boxes = new ArrayList<Rect>();
		Bitmap plan;
		int planWidth, planHeight;
		/**
		 * The last touch-down point, read by the long-press listener.
		 */
		float downX, downY;

		PlanView(Context ctx) {
			super(ctx);
			setWillNotDraw(false);
			setBackgroundColor(Color.WHITE);
		}

		float scale() {
			// One factor serves both axes so the plan keeps its aspect ratio; a 1080 x 1500 view
			// over a 2000 x 1000 plan gives min(0.54, 1.5) = 0.54. With no plan size the factor is
			// 1.
			return planWidth <= 0 || planHeight <= 0 ? 1 : Math.min((float) getWidth() / planWidth, (float) getHeight() / planHeight);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			// The point is recorded before the children get the event, so a press that starts on a
			// label still updates it.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				downX = event.getX();
				downY = event.getY();
			}
			return super.dispatchTouchEvent(event);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			float s = scale();
			for (int i = 0; i < getChildCount(); i++) {
				// Rule: boxes must hold an entry for every child, since the two are read by the
				// same index.
				Rect box = boxes.get(i);
				View child = getChildAt(i);
				int left = Math.round(box.left * s), top = Math.round(box.top * s);
				if (box.isEmpty()) {
					// A note keeps its natural size and is then shifted left and up by half of it,
					// so the label's centre sits on the point.
					child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
					left -= child.getMeasuredWidth() / 2;
					top -= child.getMeasuredHeight() / 2;
				} else {
					// A booth label is forced to exactly the scaled box; width comes from rounded
					// edges, so left 100 and right 140 at scale 0.54 give 54 and 76, a width of
					// 22.
					child.measure(MeasureSpec.makeMeasureSpec(Math.round(box.right * s) - left, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(Math.round(box.bottom * s) - top, MeasureSpec.EXACTLY));
				}
				child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (plan != null) {
				float s = scale();
				// The plan is drawn at its scaled size from the top left, matching the labels; any
				// space left over stays white.
				canvas.drawBitmap(plan, null, new RectF(0, 0, planWidth * s, planHeight * s), null);
			}
		}
	}

	static String placeName(Context ctx, Place place) {
		// Place names follow the language stored in the shell's "Prefs"; it is null when none is
		// set.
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
		// The arrays are sized from the row count and filled by cursor position, so the dialog's
		// which index maps straight to ids[which].
		final long[] ids = new long[c.getCount()];
		String[] names = new String[c.getCount()];
		while (c.moveToNext()) {
			ids[c.getPosition()] = c.getLong(0);
			names[c.getPosition()] = c.getString(1);
		}
		c.close();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "Booth", "Booth", CAPTION_CONTEXT) + " " + number);
		// A booth with no exhibitors shows a message instead of an empty list.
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
	 * Labels for the map's notes (userMapNotes of the place; at x/y on a static map, at
	 * latitude/longitude on a tiled one) while the "showNotesOnMaps" setting is on: the position
	 * and label of each go to the adder. A tap on a label edits its note.
	 */
	static void addNoteLabels(final Activity activity, long placeId, boolean tiled, final Runnable changed, NoteAdder adder) {
		// The setting defaults to on; when it is off, no note labels are added.
		if (!ShellUtils.getSharedPreferences(activity, "Prefs", MODE_PRIVATE).getBoolean("showNotesOnMaps", true)) {
			return;
		}
		// Only notes that have coordinates for this kind of map are read; the two coordinate
		// columns reach the adder as a and b in that order.
		Cursor c = UserDatabase.getDatabase(activity).rawQuery(tiled ? "SELECT rowid, notes, latitude, longitude FROM userMapNotes WHERE placeId = ? AND latitude IS NOT NULL"
				: "SELECT rowid, notes, x, y FROM userMapNotes WHERE placeId = ? AND x IS NOT NULL", new String[] { Long.toString(placeId) });
		while (c.moveToNext()) {
			final long noteId = c.getLong(0);
			final String text = c.getString(1);
			TextView label = new TextView(activity);
			label.setText(text);
			label.setTextColor(Color.BLACK);
			// The width is capped in pixels so long notes wrap.
			label.setMaxWidth(400);
			label.setPadding(8, 4, 8, 4);
			label.setBackgroundColor(NOTE_COLOR);
			label.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The changed runnable lets each map rebuild its own labels after the edit.
					editMapNote(activity, noteId, text, null, changed);
				}
			});
			adder.add(label, c.getDouble(2), c.getDouble(3));
		}
		c.close();
	}

	interface NoteAdder {
		void add(TextView label, double a, double b);
	}

	/**
	 * The dialog of a map note: a new one (noteId < 0) is stored with its values (placeId and
	 * position); an existing one can be changed or deleted. changed runs after either.
	 */
	static void editMapNote(final Activity activity, final long noteId, String text, final ContentValues values, final Runnable changed) {
		final EditText edit = new EditText(activity);
		edit.setText(text);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "Map Note", "Map Note", CAPTION_CONTEXT))
				.setView(edit)
				.setPositiveButton(SyncEngine.localizeString(activity, "Save", "Save", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SQLiteDatabase db = UserDatabase.getDatabase(activity);
						// A new note keeps the values passed in and adds the text to them, so
						// values must be given when noteId is negative; an existing note updates
						// only its text.
						ContentValues note = noteId < 0 ? values : new ContentValues();
						note.put("notes", edit.getText().toString());
						if (noteId < 0) {
							db.insert("userMapNotes", null, note);
						} else {
							db.update("userMapNotes", note, "rowid = ?", new String[] { Long.toString(noteId) });
						}
						changed.run();
					}
				});
		// Delete is offered only for notes that are already stored.
		if (noteId >= 0) {
			builder.setNeutralButton(SyncEngine.localizeString(activity, "Delete", "Delete", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UserDatabase.getDatabase(activity).delete("userMapNotes", "rowid = ?", new String[] { Long.toString(noteId) });
					changed.run();
				}
			});
		}
		// Cancel has no listener, so the dialog just closes and changed does not run.
		builder.setNegativeButton(SyncEngine.localizeString(activity, "Cancel", "Cancel", CAPTION_CONTEXT), null).show();
	}
}
