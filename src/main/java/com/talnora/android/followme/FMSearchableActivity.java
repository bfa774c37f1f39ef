/*
 * Runs a search across the conference data in one local database and shows the scored hits in a
 * list. Text typed in the field, an incoming search intent or the static launcher leads to
 * performSearch, which runs a UniversalSearchTask. That task builds one UNION ALL query over every
 * content table, scores each row in the background, and hands the sorted list to the adapter on
 * the UI thread. Tapping a row resolves a detail-screen intent from the result's raw type and id.
 * The static progress dialog and the static query text are shared between the activity, the task
 * and the dialog's cancel callback.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.talnora.android.followme.npe.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class FMSearchableActivity extends TimedDualPaneActivity implements OnItemClickListener, TextWatcher, OnCancelListener {

	/**
	 * Delay in milliseconds between the last text change and the automatic search; it comes from a
	 * localized setting that defaults to "500".
	 */
	int searchAutoStartDelay;
	/**
	 * Minimum number of characters in the field, spaces included, before typing starts a search;
	 * it defaults to "3".
	 */
	int searchAutoStartLength;
	/**
	 * Written by performSearch on the UI thread and read by doInBackground on the worker thread,
	 * so the task always searches the most recently requested text.
	 */
	private static String searchQuery;

	/* CONSTS */
	private static final String PERSON = "person";
	private static final String PLACE = "place";
	private static final String SPEAKER = "speaker";
	private static final String EVENT = "event";
	private static final String LOCALPLACE = "localplace";
	private static final String PAPER = "paper";
	private static final String PRODUCT = "product";
	private static final String EXHIBITOR = "exhibitor";

	private static final String BOOK = "book";
	private static final String ALERT = "alert";
	private static final String DOCUMENT = "document";
	private static final String DAILY = "daily";

	EditText etSearchText;
	TextView tvSearchResultCount;

	/**
	 * These flags control both the SQL for abstracts (which columns and joins are added) and how
	 * many metadata factors are averaged when scoring them, so both places must stay in step.
	 */
	boolean abstractsSearchAuthor;
	boolean abstractsSearchBody;
	
	/**
	 * The list the adapter and the click task read from. onPostExecute sets it to the finished
	 * task's sorted results before the adapter is attached.
	 */
	private ArrayList<FMSearchResult> searchResults;

	/**
	 * pd is static and shared by every instance of this activity; ust is this instance's search.
	 * dismissSearchProgressDialog clears pd only after dismissing a dialog that is showing.
	 */
	private static ProgressDialog pd;
	/**
	 * Replaced by performSearch whenever a new search starts, because an AsyncTask can execute
	 * only once.
	 */
	private UniversalSearchTask ust;

	/**
	 * Created on the UI thread, so delayed searches posted here run on the UI thread.
	 */
	Handler handler = new Handler();
	/**
	 * The pending debounced search, if any; it is kept so the next keystroke can remove it before
	 * posting a new one.
	 */
	Runnable delayedAction = null;
	
	/**
	 * Cached localized titles that onPreExecute reuses each time it shows the progress dialog.
	 */
	String searchingString;
	String pleaseWaitString;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_results);
		actionBar.setTitle(SyncEngine.localizeString(this, "Search"));
		setTimedAction("Universal Search");
		
		searchingString = SyncEngine.localizeString(this, "Searching");
		pleaseWaitString = SyncEngine.localizeString(this, "Please wait");
		
		// Cancelling this dialog calls onCancel on this activity, which also stops any running
		// search.
		pd = ProgressDialog.show(this, searchingString, pleaseWaitString);
		pd.setCancelable(true);
		pd.setOnCancelListener(this);

		searchAutoStartLength = Integer.parseInt(SyncEngine.localizeString(this, "searchAutoStartLength", "3"));
		searchAutoStartDelay = Integer.parseInt(SyncEngine.localizeString(this, "searchAutoStartDelay", "500"));

		etSearchText = (EditText) findViewById(R.id.searchText);
		etSearchText.setHint(SyncEngine.localizeString(this, "Search"));
		tvSearchResultCount = (TextView) findViewById(R.id.resultCount);

		abstractsSearchAuthor = SyncEngine.isFeatureEnabled(this, "abstractsSearchAuthor", true);
		abstractsSearchBody = SyncEngine.isFeatureEnabled(this, "abstractsSearchBody", true);
		// handleIntent runs before the text watcher is attached, so setting the incoming query
		// into the field here does not also schedule a delayed search.
		handleIntent(getIntent());

		etSearchText.addTextChangedListener(this);
		// The keyboard's search action starts a search at once, bypassing both the length
		// threshold and the delay.
		etSearchText.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					performSearch(getSearchText());
					handled = true;
				}
				return handled;
			}
		});

		getListView().setOnItemClickListener(this);
		// Dismisses whatever dialog pd holds at this point. When handleIntent started a search,
		// execute() has already run onPreExecute, so that is the search task's dialog.
		dismissSearchProgressDialog();
	}
	
	/**
	 * Opens the search screen. A null or empty query adds no extra, so the screen opens with an
	 * empty field. SearchManager.QUERY is the string "query", which is the key handleIntent reads
	 * for non-search actions.
	 */
	public static void universalSearch(Context ctx, String query) {
		Intent i = new Intent(ctx, FMSearchableActivity.class);
        if (query != null && query.length() > 0) {
            i.putExtra(SearchManager.QUERY, query);
        }
        ctx.startActivity(i);
	}

	/**
	 * pd is dismissed and cleared only while it is showing; if it is not showing, the reference is
	 * left as it is.
	 */
	private static void dismissSearchProgressDialog() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss(); 
			pd = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the stored intent so that later calls to getIntent see this one and not the
		// intent that first created the activity.
		setIntent(intent);
		handleIntent(intent);
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	/**
	 * Both onTextChanged and afterTextChanged call handleTextChange for each edit, and the second
	 * call removes the runnable posted by the first, so one search is still scheduled per edit.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		handleTextChange();
	}

	/**
	 * Actually handle the text changes.
	 */
	private void handleTextChange() {
		// Debounce: each edit at or above the threshold cancels the pending search and posts a new
		// one. With the defaults, typing "conf" quickly posts and removes runnables until typing
		// pauses for 500 ms, and only then runs one search for "conf".
		if (etSearchText.getText().toString().length() >= searchAutoStartLength) {
			if (delayedAction != null) {
				handler.removeCallbacks(delayedAction);
			}
			
			delayedAction = new Runnable() {
				public void run() {
					performSearch(getSearchText());
				}
			};
			
			handler.postDelayed(delayedAction, searchAutoStartDelay);

		} else {
			// Text that drops below the threshold cancels any pending search and clears the list
			// and the result count.
			if (delayedAction != null) {
				handler.removeCallbacks(delayedAction);
			}
			resetSearch();
		}
	}

	/**
	 * Get the search text from the search Editor
	 */
	private String getSearchText() {
		return etSearchText.getText().toString();
	}

	public void afterTextChanged(Editable e) {
		handleTextChange();
	}

	/**
	 * Called when the user cancels the progress dialog. The toast appears only if a task exists
	 * and has not already been cancelled.
	 */
	public void onCancel(DialogInterface dialog) {
		dismissSearchProgressDialog();
		if (ust != null && !ust.isCancelled()) {
			ust.cancel(true);
			Toast.makeText(FMSearchableActivity.this, SyncEngine.localizeString(FMSearchableActivity.this, "Search Cancelled"), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void handleIntent(Intent intent) {
		String query = "";
		// A system search intent carries the text under SearchManager.QUERY; any other intent is
		// checked for a "query" extra.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
		} else if (intent != null && intent.hasExtra("query")) {
			query = intent.getStringExtra("query");
		}

		// Text that is only whitespace counts as no query: no search runs and the startup dialog
		// is closed.
		if (query != null && query.trim().length() > 0) {
			etSearchText.setText(query);
			performSearch(query);
		}
		else {
			dismissSearchProgressDialog();
		}
	}

	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		(new HandleResultClick(position)).execute(new Void[0]);
	}
	
	/**
	 * Maps a tapped result to the intent for its detail screen on a worker thread, then starts
	 * that screen on the UI thread.
	 */
	private class HandleResultClick extends AsyncTask<Void, Void, Intent> {
		private int position;
		
		public HandleResultClick(int position) {
			this.position = position;
		}
		
		@Override
		protected Intent doInBackground(Void... voids) {
			Intent intent;

			FMSearchResult result = searchResults.get(position);

			// Routing uses the raw type string from the query (type), not the localized label
			// shown in the row (typeText).
			String resultType = result.type;
			long id = result.id;

			if (resultType.equals(EXHIBITOR)) {
				intent = new Intent(FMSearchableActivity.this, ExhibitorDetail.class);
				intent.putExtra("id", id);
			} else if (resultType.equals(EVENT)) {
				intent = new Intent(FMSearchableActivity.this, EventDetail.class);
				intent.putExtra("id", id);
			} else if (resultType.equals(SPEAKER)) {
				intent = new Intent(FMSearchableActivity.this, SpeakerDetailHTML.class);
				intent.putExtra("id", id);
			} else if (resultType.equals(LOCALPLACE)) {
				intent = new Intent(FMSearchableActivity.this, LocalPlaceDetail.class);
				intent.putExtra("id", id);
			} else if (resultType.equals(PAPER)) {
				intent = new Intent(FMSearchableActivity.this, AbstractDetail.class);
				intent.putExtra("id", id);
			} else if (resultType.equals(PERSON)) {
				intent = new Intent(FMSearchableActivity.this, PersonDetail.class);
				intent.putExtra("id", id);
			} else if (resultType.equals(PRODUCT)) {
				intent = new Intent(FMSearchableActivity.this, ProductDetail.class);
				intent.putExtra("id", id);
			} else if (resultType.equals(PLACE)) {
				// Places builds its own intent for the id; a null return is handled in
				// onPostExecute like any other.
				intent = Places.handlePlacesAction(FMSearchableActivity.this, id);
			} else if (resultType.equals(BOOK)) {
				intent = new Intent(FMSearchableActivity.this, BookDetail.class);
				intent.putExtra("id", id);
			} else if (resultType.equals(ALERT)) {
				intent = new Intent(FMSearchableActivity.this, AlertDetail.class);
				intent.putExtra("id", id);
			} else if (resultType.equals(DAILY) || resultType.equals(DOCUMENT)) {
				intent = new Intent(FMSearchableActivity.this, ShowDocuments.class);
				intent.putExtra("type", resultType);
				intent.putExtra("id", id);
			} else {
				// A type with no branch yields null, and onPostExecute then starts nothing.
				intent = null;
			}
			
			return intent;
		}

		@Override
		public void onPostExecute(Intent intent) {
			if (intent != null) {
                startActivity(intent);
            }
		}
	}

	private void performSearch(String query) {
		// Stored before the task is created because doInBackground reads this static field and not
		// a parameter.
		searchQuery = query;

		// Nothing happens if the current task already took exactly this text. The task's query is
		// only set once doInBackground runs and is trimmed, so a pending task, or text with outer
		// spaces, never matches and a new search starts.
		if (!(ust != null && ust.getQuery().equals(searchQuery))) {
			// A finished AsyncTask cannot run again, so it is replaced with a fresh one.
			if (ust == null || ust.getStatus() == UniversalSearchTask.Status.FINISHED) {
				ust = new UniversalSearchTask();
			}

			// A task that is still pending or running is cancelled with interruption and replaced.
			// Under AsyncTask's rules a cancelled task does not call onPostExecute, so its results
			// never reach the list.
			if (ust.getStatus() == UniversalSearchTask.Status.RUNNING || ust.getStatus() == UniversalSearchTask.Status.PENDING) {
				ust.cancel(true);
				ust = new UniversalSearchTask();
			}
			// The old dialog is closed first because execute() calls onPreExecute at once, and
			// that shows a new dialog in pd.
			dismissSearchProgressDialog();
			ust.execute();
		}
	}

	/**
	 * Builds one SQL query from the search terms, scores every returned row, and publishes the
	 * rows that score above zero.
	 */
	private class UniversalSearchTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The trimmed text this task searched for; it stays null until doInBackground starts.
		 */
		private String query;
  
		/**
		 * The list adapter here.
		 */
		FMSearchResultsAdapter adapter;
		/**
		 * The results, shown (as searchResults) once the search has finished.
		 */
		ArrayList<FMSearchResult> results;

		public String getQuery() {
			return (query == null ? "" : query);
		}

		public void onPreExecute() {
			pd = ProgressDialog.show(FMSearchableActivity.this, searchingString, pleaseWaitString);
			pd.setCancelable(true);
			pd.setOnCancelListener(FMSearchableActivity.this);
		}

		/**
		 * Run the universal search and score the results.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			// Remove whitespace
			query = searchQuery.trim();
			
			// doInBackground runs on a worker thread, so the title must be changed through the
			// UI-thread helper.
			setActionBarTitleOnUiThread(SyncEngine.localizeString(FMSearchableActivity.this, "Search for") + " \"" + query + "\"");

			UserDatabase.logAction(FMSearchableActivity.this, "UniversalSearch", query);

			// Splitting on single spaces means "a  b" yields "a", "", "b"; scoreTerms skips the
			// empty entry.
			final ArrayList<String> terms = new ArrayList<String>(Arrays.asList(query.split(" ")));

			double score;
			// One combined UNION ALL statement; every subquery returns the same nine columns in
			// the same order, read below by their aliases.
			final Cursor resultCursor = FMDatabase.getDatabase(FMSearchableActivity.this).rawQuery(getQuery(terms), null);
			results = new ArrayList<FMSearchResult>();
			SimpleDateFormat timeFormatter = Utils.getDateTimeFormat(FMSearchableActivity.this);
			timeFormatter.setTimeZone(FMDatabase.getTimeZone(FMSearchableActivity.this));
			while (resultCursor.moveToNext()) {
				FMSearchResult result = new FMSearchResult();
				result.id = resultCursor.getLong(resultCursor.getColumnIndex("_id"));
				result.name = resultCursor.getString(resultCursor.getColumnIndex("name"));
				result.description = resultCursor.getString(resultCursor.getColumnIndex("description"));
				final String resultType = resultCursor.getString(resultCursor.getColumnIndex("typeText"));
				result.type = resultType;
				// Counts the metadata scores added below; their sum is divided by this count to
				// give an average.
				int factorCount = 0;
			    score = 0;
				// title score is added after the metadata average
				int mainScore = (int) scoreTitle(terms, result.name);
				if (resultType.equals(EXHIBITOR)) {
					result.typeText = SyncEngine.localizeString(FMSearchableActivity.this,"Exhibitor","Exhibitor","Exhibitors").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this, "searchExhibitorColor", "#6B6BC7"));
					score += scoreMetaData(terms, result.description); factorCount++;
					// For exhibitors, meta1 (the booth number) is scored on the 200-point title
					// scale, not the 50-point metadata scale.
					score += scoreTitle(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1"))); factorCount++;
					score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta2"))); factorCount++;
					score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta3"))); factorCount++;
					// add more description so user knows why found
					if (!resultCursor.isNull(resultCursor.getColumnIndex("meta1"))) {
						result.description = SyncEngine.localizeString(FMSearchableActivity.this, "Booths", "Booths", "Exhibitors") + ": " + resultCursor.getString(resultCursor.getColumnIndex("meta1"));
					} else {
						result.description = null;
					}
				} else if (resultType.equals(EVENT)) {
					result.typeText = SyncEngine.localizeString(FMSearchableActivity.this,"Event","Event","Events").toUpperCase();
					// The stored date is in seconds; it is multiplied by 1000 to get the
					// milliseconds Date expects.
					Date date = new Date(resultCursor.getLong(resultCursor.getColumnIndex("date")) * 1000);
					result.description = timeFormatter.format(date);
					result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this,"searchEventColor","#2AAA67"));
					score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1"))); factorCount++;
					score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta2"))); factorCount++;
					score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta3"))); factorCount++;
				} else if (resultType.equals(SPEAKER)) {
					result.typeText = SyncEngine.localizeString(FMSearchableActivity.this,"Speaker","Speaker","Speakers").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this,"searchSpeakerColor","#428F92"));
					score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1"))); factorCount++;
					score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta2"))); factorCount++;
				} else if (resultType.equals(LOCALPLACE)) {
					result.typeText = SyncEngine.localizeString(FMSearchableActivity.this,"Local Place","Local Place","LocalPlaces").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this,"searchLocal PlaceColor","#3FDADA"));
					score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1"))); factorCount++;
					score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta2"))); factorCount++;
					score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta3"))); factorCount++;
					score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta4"))); factorCount++;
				} else if (resultType.equals(PAPER)) {
					result.typeText = SyncEngine.localizeString(FMSearchableActivity.this,"Abstract","Abstract","Abstracts").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this,"searchAbstractColor","#8246AA"));
					score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1"))); factorCount++;
					// The number of abstract factors depends on the same flags that decide which
					// columns the SQL searched.
					if (abstractsSearchBody) {
						score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta2"))); factorCount++;
					}
					if (abstractsSearchAuthor) {
						score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta3"))); factorCount++;
						score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta4"))); factorCount++;
					}
				} else if (resultType.equals(PERSON)) {
					result.typeText = SyncEngine.localizeString(FMSearchableActivity.this,"Attendee","Attendee","People").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this,"searchAttendeeColor","#FA8072"));
					score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1"))); factorCount++;
					score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta2"))); factorCount++;
					score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta3"))); factorCount++;
				} else if (resultType.equals(PRODUCT)) {
					result.typeText = SyncEngine.localizeString(FMSearchableActivity.this,"Product").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this,"searchProductColor","#E660E6"));
					score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1"))); factorCount++;
				} else if (resultType.equals(PLACE)) {
					result.typeText = SyncEngine.localizeString(FMSearchableActivity.this,"Place","Place","Maps").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this,"searchMapColor","#DB7D33"));
					score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1"))); factorCount++;
				} else if (resultType.equals(BOOK)) {
					result.typeText = SyncEngine.localizeString(FMSearchableActivity.this,"Book").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this,"searchBookColor","#DB7D33"));
					score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1"))); factorCount++;
					score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta2"))); factorCount++;
					score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta3"))); factorCount++;
				} else if (resultType.equals(ALERT)) {
					result.typeText = SyncEngine.localizeString(FMSearchableActivity.this,"Alert","Alert","Alerts").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this,"searchAlertColor","#DB7D33"));
					score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1")));
					factorCount++;
					Date date = new Date(resultCursor.getLong(resultCursor.getColumnIndex("date")) * 1000);
					result.description = timeFormatter.format(date);
				} else if (resultType.equals(DAILY)) {
					result.typeText = SyncEngine.localizeString(FMSearchableActivity.this,"Show Daily").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this,"searchDailyColor","#DB7D33"));
					score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1")));
					factorCount++;
				} else if (resultType.equals(DOCUMENT)) {
					result.typeText = SyncEngine.localizeString(FMSearchableActivity.this,"Show Document").toUpperCase();
					result.typeColor = Color.parseColor(SyncEngine.localizeString(FMSearchableActivity.this,"searchDocumentColor","#DB7D33"));
					score += scoreMetaData(terms, resultCursor.getString(resultCursor.getColumnIndex("meta1")));
					factorCount++;
				}
				// Example: an exhibitor whose description scores 40 and whose three other factors
				// score 0 averages 40 / 4 = 10; with a title score of 133 the total is 143.
				score /= factorCount;
				score += mainScore;

				// Rows with no score are dropped. Because scoreTerms returns 0 when any term is
				// missing from a field, a multi-word query can match in SQL through one word yet
				// score 0 here.
				if (score > 0) {
					result.score = score;
					results.add(result);
				}

			}

			resultCursor.close();
			
			if (adapter == null) {
				// The adapter constructor sorts results in place, so the sort also happens on this
				// worker thread.
				adapter = new FMSearchResultsAdapter(results);
			} else {
				adapter.notifyDataSetChanged();
			}

			return true;
		}

		public void onPostExecute(Boolean result) {
			// searchResults is assigned before the adapter is attached because the adapter reads
			// that field and not its constructor argument.
			searchResults = results;
			setListAdapter(adapter);
			tvSearchResultCount.setText(SyncEngine.localizeString(FMSearchableActivity.this, "Your search returned") + " " + adapter.getCount() + " " + SyncEngine.localizeString(FMSearchableActivity.this, "results") + ".");
			tvSearchResultCount.setVisibility(View.VISIBLE);
			dismissSearchProgressDialog();
		}

		/**
		 * Joins the per-table subqueries in a fixed order. Every builder except the documents one
		 * ends with UNION ALL, so the documents query has to stay last.
		 */
		public String getQuery(final List<String> terms) {
			final StringBuilder q = new StringBuilder();

			// Quote-escape the terms for the SQL string literals
			final List<String> escapedTerms = new ArrayList<String>();
			for (String term : terms) {
				// Doubling single quotes keeps a term inside its SQL string literal; for example
				// O'Neil becomes O''Neil.
				escapedTerms.add(term.replace("'", "''"));
			}

			q.append(getExhibitorQuery(escapedTerms));
			q.append(getEventQuery(escapedTerms));
			q.append(getSpeakerQuery(escapedTerms));
			q.append(getLocalPlaceQuery(escapedTerms));

			/**
			 * Abstracts.
			 */
			if (AbstractsList.areAbstractsUnlocked(FMSearchableActivity.this)) {
				q.append(getAbstractsQuery(escapedTerms));
			}
			/* End abstracts. */

			q.append(getPeopleQuery(escapedTerms));
			q.append(getProductsQuery(escapedTerms));
			q.append(getPlacesQuery(escapedTerms));

			q.append(getBooksQuery(escapedTerms));
			q.append(getAlertsQuery(escapedTerms));
			q.append(getDocumentsDailiesQuery(escapedTerms));

			return q.toString();
		}

		/**
		 * LEFT JOINs keep exhibitors that have no booth, with null booth columns. An exhibitor
		 * with several booths gives one row per booth; DISTINCT removes only rows that are
		 * identical in every column.
		 */
		public String getExhibitorQuery(List<String> terms) {
			/***
			 * Exhibitors.
			 */
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT exhibitors.rowid as _id, 'exhibitor' as typeText, name as name, description as description, 0 as date, booths.number as meta1, booths.fullCaption as meta2, booths.requiredCaption as meta3, 0 as meta4 FROM exhibitors LEFT JOIN boothExhibitors ON exhibitors.rowid = boothExhibitors.exhibitorId LEFT JOIN booths ON boothExhibitors.boothId = booths.rowid WHERE ");

			for (String term : terms) {
				b.append("exhibitors.name LIKE '%" + term + "%' OR exhibitors.description LIKE '%" + term + "%' OR booths.number LIKE '%" + term + "%' OR booths.fullCaption LIKE '%" + term + "%'  OR booths.requiredCaption LIKE '%" + term + "%'");
			}

			/* End Exhibitors. */

			b.addUnionAll();
			return b.getQuery();
		}

		public String getEventQuery(List<String> terms) {
			/***
			 * Events.
			 */
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT schedules.rowid as _id, 'event' as typeText, sessions.title as name, description, schedules.date as date, sessions.description as meta1, schedules.locationDescription as meta2, sessions.locationDescription as meta3, 0 as meta4 FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE ");

			// Each term contributes its own unlisted = 0 check, and the terms are ORed together,
			// so unlisted schedules are left out for every term.
			for (String term : terms) {
				b.append("schedules.unlisted = 0 AND (sessions.title LIKE '%" + term + "%' OR sessions.description LIKE '%" + term + "%' OR sessions.locationDescription LIKE '%" + term + "%' OR schedules.locationDescription LIKE '%" + term + "%')");
			}

			b.addUnionAll();
			return b.getQuery();
			/* End Events. */
		}

		/**
		 * In "company description" the alias has no AS keyword, so the company column is returned
		 * as description.
		 */
		public String getSpeakerQuery(List<String> terms) {
			/***
			 * Speakers.
			 */
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'speaker' as typeText, name as name, company description, 0 as date, bio as meta1, company as meta2, 0 as meta3, 0 as meta4 FROM speakers WHERE ");

			for (String term : terms) {
				b.append("name LIKE '%" + term + "%' OR bio LIKE '%" + term + "%' OR company LIKE '%" + term + "%'");
			}

			b.addUnionAll();
			return b.getQuery();
			/* End Speakers. */
		}

		public String getLocalPlaceQuery(List<String> terms) {
			/***
			 * LocalPlaces.
			 */
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'localplace' as typeText, name as name,  description, 0 as date, type as meta1, subType as meta2, website as meta3, address as meta4 FROM localPlaces WHERE ");
			for (String term : terms) {
				b.append("name LIKE '%" + term + "%' OR type LIKE '%" + term + "%' OR subType LIKE '%" + term + "%' OR website LIKE '%" + term + "%'  OR address LIKE '%" + term + "%'");
			}
			b.addUnionAll();
			return b.getQuery();
			/* End LocalPlaces. */
		}

		/**
		 * Built by hand because the selected columns and joins depend on abstractsSearchAuthor.
		 * The description is always empty for papers.
		 */
		public String getAbstractsQuery(List<String> terms) {
			/***
			 * Abstracts.
			 */
			final StringBuilder query = new StringBuilder();
			query.append("SELECT DISTINCT papers.rowid as _id, '").append("paper");
			query.append("' as typeText, papers.name as name, '' as description, 0 as date,")
			     .append(" papers.keywords as meta1, papers.body as meta2, papers.authors as meta3,");
			// With author search on, meta4 holds the linked speaker's name from the outer joins,
			// so one paper with several linked authors yields one row per author.
			if (abstractsSearchAuthor) {
				// left outer join to search author names
				query.append(" speakers.name as meta4 FROM papers ");
				query.append("LEFT OUTER JOIN paperAuthors ON papers.rowid = paperAuthors.paperId LEFT OUTER JOIN speakers ON speakers.rowId = paperAuthors.speakerId ");
			} else {
				query.append(" 0 as meta4 FROM papers ");
			}
			
			query.append("WHERE ");
			QueryBuilder b = new QueryBuilder(query.toString());
			
			for (String term : terms) {
				// Each b.append after the first one adds an OR, so within a term and across terms
				// all the conditions are ORed together.
				b.append("papers.name LIKE '%" + term + "%' OR papers.keywords LIKE '%" + term + "%' ");
				if (abstractsSearchAuthor) {
					b.append("papers.authors LIKE '%" + term + "%' OR speakers.name LIKE '%" + term + "%' ");
				}
				if (abstractsSearchBody) {
					b.append("papers.body LIKE '%" + term + "%' ");
				}
			}
			b.addUnionAll();
			return b.getQuery();
			/* End Abstracts. */
		}

		public String getPeopleQuery(List<String> terms) {
			/***
			 * People.
			 */
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'person' as typeText, name as name, company as description, 0 as date, bio as meta1, company as meta2, email as meta3, 0 as meta4 FROM people WHERE ");

			for (String term : terms) {
				b.append("name LIKE '%" + term + "%' OR company LIKE '%" + term + "%' OR bio LIKE '%" + term + "%' OR email LIKE '%" + term + "%'");
			}

			b.addUnionAll();
			return b.getQuery();
			/* End People. */
		}

		/**
		 * Places return sortText as meta1, which is the only factor scored besides the name.
		 */
		public String getPlacesQuery(List<String> terms) {
			/***
			 * Places.
			 */
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id,'place' as typeText, name as name, '' as description, 0 as date, sortText as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM places WHERE ");

			for (String term : terms) {
				b.append("name LIKE '%" + term + "%' OR sortText LIKE '%" + term + "%'");
			}

			b.addUnionAll();
			return b.getQuery();
			/* End Places. */
		}

		public String getProductsQuery(List<String> terms) {
			/***
			 * Products.
			 */
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'product' as typeText, name as name, description, 0 as date, description as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM products WHERE ");

			for (String term : terms) {
				b.append("name LIKE '%" + term + "%' OR description LIKE '%" + term + "%' ");
			}

			b.addUnionAll();
			return b.getQuery();
		}

		public String getBooksQuery(List<String> terms) {
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'book' as typeText, name as name, description, 0 as date, description as meta1, type as meta2, sortText as meta3, 0 as meta4 FROM books WHERE  ");

			for (String term : terms) {
				b.append("name LIKE '%" + term + "%' OR description LIKE '%" + term + "%' OR type LIKE '%" + term + "%' OR sortText LIKE '%" + term + "%' ");
			}

			b.addUnionAll();
			return b.getQuery();
		}

		public String getAlertsQuery(List<String> terms) {
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, 'alert' as typeText, status as name, description, date as date, description as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM conferenceAlerts WHERE ");

			for (String term : terms) {
				b.append("status LIKE '%" + term + "%' OR description LIKE '%" + term + "%' ");
			}

			b.addUnionAll();
			return b.getQuery();
		}

		/**
		 * Each row takes its type column as typeText, so only rows whose type is "daily" or
		 * "document" get a label, a score factor and a click target.
		 */
		public String getDocumentsDailiesQuery(List<String> terms) {
			QueryBuilder b = new QueryBuilder("SELECT DISTINCT rowid as _id, type as typeText, name as name, '' as description, 0 as date, url as meta1, 0 as meta2, 0 as meta3, 0 as meta4 FROM documents WHERE ");

			for (String term : terms) {
				b.append("name LIKE '%" + term + "%' ");
			}

			// No UNION ALL is added, because this is the final subquery in the combined statement.
			return b.getQuery();
		}

		/**
		 * Builds a WHERE clause in which the first condition is added bare and every later one is
		 * prefixed with OR.
		 */
		private class QueryBuilder {
			StringBuilder query = new StringBuilder();
			private boolean firstAppend;

			public QueryBuilder(final String base) {
				query.append(base);
				firstAppend = true;
			}

			/**
			 * Example: append("a") and then append("b") after base "WHERE" give "WHERE a OR b".
			 */
			public void append(final String condition) {
				query.append(" ");
				if (firstAppend) {
					firstAppend = false;
					query.append(condition);
				} else {
					query.append("OR " + condition);
				}
			}

			public void addUnionAll() {
				query.append(" UNION ALL ");
			}

			public String getQuery() {
				return query.toString();
			}
		}

		/*************************************************************
		 * 
		 * ALL CODE BELOW HERE IS INVOLVED IN SCORING THE SEARCH RESULTS
		 * 
		 *************************************************************/
		private double scoreTerms(ArrayList<String> terms, String string, int maxScore) {
			// A null or empty field scores 0, for example a NULL booth column from the LEFT JOIN.
			if (string == null || string.length() == 0) {
				return 0;
			}

			string = string.toLowerCase().trim();

			double score = 0;
			int termCount = 0;
			for (String term : terms) {
				if (term != null && term.length() > 0) {
					++termCount;
					term = term.toLowerCase().trim();

					// Every non-empty term must appear in the field, or the whole field scores 0.
					if (!string.contains(term)) {
						return 0;
					} else if (string.startsWith(term)) {
						// An exact match of the whole field gets the full maxScore, for example
						// 200 for a title equal to the term.
						if (term.length() == string.length())
							score += maxScore;
						else {
							// A prefix match scores from half to full maxScore, in proportion to
							// how much of the field the term covers. "data" in "data science" (4
							// of 12 chars) gives 4/12 × 100 + 100 ≈ 133.3 on the title scale.
							double halfMax = maxScore / 2.0;
							score += (term.length() / ((double)string.length())) * halfMax + halfMax;
						}
					} else {
						// A match anywhere else scores from a quarter to half of maxScore.
						// "science" in "data science" gives 7/12 × 50 + 50 ≈ 79.2 on the title
						// scale.
						double quarterMax = maxScore / 4.0;
						score += (term.length() / ((double)string.length())) * quarterMax + quarterMax;
					}
				}
			}
			// The result is the average over the non-empty terms, so adding terms does not raise
			// the ceiling above maxScore.
			return termCount == 0 ? 0 : (score / termCount);
		}

		private double scoreTitle(ArrayList<String> terms, String string) {
			return scoreTerms(terms, string, 200);
		}

		private double scoreMetaData(ArrayList<String> terms, String string) {
			return scoreTerms(terms, string, 50);
		}
	}

	/**
	 * Restores the state shown before any search: the plain title, no count and an empty list.
	 */
	private void resetSearch() {
		actionBar.setTitle(SyncEngine.localizeString(this, "Search"));
		tvSearchResultCount.setVisibility(View.GONE);
		setListAdapter(null);
	}

	/**
	 * Row views for the result list. The constructor sorts the given list in place, and every
	 * other method reads the activity's searchResults.
	 */
	public class FMSearchResultsAdapter extends BaseAdapter {

		public FMSearchResultsAdapter(ArrayList<FMSearchResult> results) {
			// Sorts the results in place into display order, highest score first.
			Collections.sort(results);
		}

		public int getCount() {
			return searchResults.size();
		}

		public Object getItem(int position) {
			return searchResults.get(position);
		}

		public long getItemId(int position) {
			// The row position is used as the id, which is the index onItemClick reads from
			// searchResults.
			return position;
		}

		public View getView(int position, View view, ViewGroup viewGroup) {
			ListViewHolder holder;
			// The row layout is inflated only when there is no view to recycle; recycled rows get
			// their cached TextViews back from the tag.
			if (view == null) {
				view = LayoutInflater.from(FMSearchableActivity.this).inflate(R.layout.search_results_row, null);

				holder = new ListViewHolder();
				holder.listTitle = (TextView) view.findViewById(R.id.title);
				holder.listCaption = (TextView) view.findViewById(R.id.caption);
				holder.listTv3 = (TextView) view.findViewById(R.id.type);

				view.setTag(holder);
			} else {
				holder = (ListViewHolder) view.getTag();
			}

			/* Load some data */
			FMSearchResult result = searchResults.get(position);
			
			holder.listTitle.setText(result.name);
			
			// A null description hides the caption line, for example for an exhibitor with no
			// booth.
			if (result.description != null) {
				holder.listCaption.setText(result.description);
				holder.listCaption.setVisibility(View.VISIBLE);
			} else {
				holder.listCaption.setVisibility(View.GONE);
			}
			
			holder.listTv3.setText(result.typeText);
			holder.listTv3.setTextColor(result.typeColor);

			ListUtils.enforceTextSizeLimits(FMSearchableActivity.this, holder.listTitle);
			ListUtils.enforceTextSizeLimits(FMSearchableActivity.this, holder.listTv3);

			return view;
		}
	}

	/**
	 * One scored row. Its natural order is the display order used by the adapter's sort.
	 */
	private class FMSearchResult implements Comparable<FMSearchResult> {
		long id; // object ID to be directed to proper object page.
		String name;
		String description; // description that goes under title.
		String typeText; // what type of object, highlighted in header.
		int typeColor; // color value of the object type.
		double score = 0; // sorted in descending order in the list by this value.
		/**
		 * Raw type string from the query, used for routing clicks; typeText holds the localized
		 * label.
		 */
		String type;

		public int compareTo(FMSearchResult another) {
			// The arguments are reversed so that higher scores sort first, for example 143 before
			// 80. Ties are also compared in reverse, so "Zeta" comes before "Alpha".
			int compareResult = Double.valueOf(another.score).compareTo(score);
			// Break score ties by name.
			if (compareResult == 0) {
				compareResult = another.name.trim().compareTo(name.trim());
			}
			return compareResult;
		}
	}
}
