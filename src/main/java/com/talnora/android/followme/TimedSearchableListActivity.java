/*
 * Adds a search box and a universal-search bar to a list screen whose filtering is left to
 * subclasses. Typed text, once it reaches a minimum length and the user pauses for a set delay,
 * becomes the filter text, then filterList runs and the bar is shown or hidden to match. The
 * minimum length and the delay arrive as localized strings, and the text watcher is attached only
 * after both have arrived. onResume refills titles and hints and reads the filter back from the
 * box. Section helpers compare a caller-set currentSection with previousSection to detect a new
 * section and may strip accents from the title.
 */
package com.talnora.android.followme;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.npe.R;

import java.text.Normalizer;

public abstract class TimedSearchableListActivity extends TimedDualPaneActivity {

	public static String defaultProfilePhoto = "drawable://2130837684";
	
	private EditText etSearchText;

	private String searchBoxHint;
	private RelativeLayout searchLayout;
	private String filterText = null;
	private boolean globalSearchEnabled = false;
	private static boolean normalizeSectionTitle = false;
	
	final static String FIRST_SECTION = "firstSection";
	static int searchAutoStartLength, searchAutoStartDelay;
	static boolean searchAutoStartLengthLocalized, searchAutoStartDelayLocalized;
	
	private int layout;

	/**
	 * setContentView must run before the findViewById calls below; searchLayout is used without a
	 * null check, so the layout must contain it.
	 */
	public void onCreate(Bundle savedInstanceState, int layout) {
		super.onCreate(savedInstanceState);
		this.layout = layout;
		setContentView(layout);
		globalSearchEnabled = SyncEngine.isFeatureEnabled(this, "globalSearch", true);
		
		
		searchLayout = (RelativeLayout) findViewById(R.id.search_layout);
		// separator may stay null after this lookup, and every later use checks for that.
		try {
			separator = findViewById(R.id.searchSeparator);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (globalSearchEnabled) {
			searchLayout.setOnClickListener(universalSearchListener);
			searchLayout.setVisibility(View.VISIBLE);
			if (separator != null) {
				separator.setVisibility(View.VISIBLE);
			}
		} else {
			searchLayout.setVisibility(View.GONE);
			if (separator != null) {
				separator.setVisibility(View.GONE);
			}
		}
		
		etSearchText = (EditText)findViewById(R.id.searchText);

		//Get autosearch setting
		SyncEngine.localizeStringSync(this, "searchAutoStartLength", "3", new SyncEngine.LocalizeStringListener() {
			@Override
			public void onStringLocalized(String key, String original,
					String localized) {
				// Integer.parseInt throws on a non-numeric localized value; with the default of 3,
				// typing "ab" schedules nothing and "abc" schedules a search.
				searchAutoStartLength = Integer.parseInt(localized);
				searchAutoStartLengthLocalized = true;
				setTextChangedListener();
			}
		});
		
		//Get autosearch delay setting
		SyncEngine.localizeStringSync(this, "searchAutoStartDelay", "500", new SyncEngine.LocalizeStringListener() {
			@Override
			public void onStringLocalized(String key, String original,
					String localized) {
				searchAutoStartDelay = Integer.parseInt(localized);
				searchAutoStartDelayLocalized = true;
				setTextChangedListener();
			}
		});
		
		
	}
	
	/**
	 * Returns early until both static flags are true, so whichever localization callback finishes
	 * second attaches the watcher; the flags are static and stay set across instances of the
	 * activity.
	 */
	private void setTextChangedListener() {
		if (!searchAutoStartDelayLocalized || !searchAutoStartLengthLocalized) {
			return;
		}
		
		etSearchText.addTextChangedListener(new TextWatcher() {

			//Handler is used to create a delay that ensures that not every new character
			//is used to fetch data
			Handler handler = new Handler();
			Runnable delayedAction = null;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				//Nothing
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				//Nothing

			}

			@Override
			public void afterTextChanged(final Editable e) {
				//Search only if length is 0 (to show all results) or >= searchAutoStartLength
				if (e.toString().length() == 0 || e.toString().length() >= searchAutoStartLength) {
					// Each qualifying edit cancels the pending search, so only the last one in a
					// burst runs: with a 500 ms delay, typing "abcd" at 100 ms intervals searches
					// only "abcd", 500 ms after the last key. Deleting from "abc" to "ab"
					// schedules nothing, so the filter stays "abc".
					if (delayedAction != null) {
						handler.removeCallbacks(delayedAction);
					}
					delayedAction = new Runnable() {
						@Override
						public void run() {
							// The Editable is read when the delayed task runs, so it picks up the
							// box contents at that moment rather than at the time of the edit.
							filterText = e.toString();
							filterList();
							handleSearch();
						}
					};
					handler.postDelayed(delayedAction, searchAutoStartDelay);
				}
			}
			
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The one-argument form uses the default list-with-search layout.
		onCreate(savedInstanceState, R.layout.generic_list_with_search);
	}

	/**
	 * Called after filterText changes; subclasses read the new value through getFilterText.
	 */
	public abstract void filterList();

	public String getFilterText() {
		return filterText;
	}

	/**
	 * Sets the name shown in the search bar title and the empty text. When not set, the
	 * localized timed action is used in the search bar title.
	 * @param searchName
	 */
	public void setSearchBoxHint(String searchName) {
		searchBoxHint = searchName;
	}

	/**
	 * Clears only the stored filter; the text in the search box is left as it is.
	 */
	protected void resetSearchText() {
		filterText = null;
		filterList();
		handleSearch();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initSearchUI();
		// initSearchUI has just re-fetched etSearchText. Copying its text here keeps the bar
		// visibility in line with any restored text, but filterList is not called.
		filterText = etSearchText.getText().toString();
		handleSearch();
	}

	@Override
	public void onBackPressed() {
		//If there is text in the search box, clear it
		if (etSearchText.getText().toString().length() > 0) {
			// Once the watcher is attached, clearing the box leads afterTextChanged to schedule a
			// delayed search with the empty filter, which shows all results.
			etSearchText.setText("");
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * When global search is off, the bar stays as onCreate left it, hidden; otherwise it shows
	 * only while the filter is non-empty.
	 */
	private void handleSearch() {
		if (!globalSearchEnabled) {
			return;
		}
		if (filterText != null && filterText.length() > 0) {
			searchLayout.setVisibility(View.VISIBLE);
			if (separator != null) {
				separator.setVisibility(View.VISIBLE);
			}
		} else {
			searchLayout.setVisibility(View.GONE);
			if (separator != null) {
				separator.setVisibility(View.GONE);
			}
		}
	}

	View separator = null;
	/**
	 * Initializes the search bar above the search UI
	 */
	private void initSearchUI() {
		//Set search box name
	        	String title = null;
			if (searchBoxHint != null) {
				title = searchBoxHint;
			}
			searchLayout.setMinimumHeight(50);
			
			if (title == null) {
				// With no hint set, the title is the localized timed action. After a second lookup
				// for "Searching", the title view reads the localized "Searching", a space and
				// that action.
				SyncEngine.localizeStringSync(this, getTimedAction(), getTimedAction(), new SyncEngine.LocalizeStringListener() {
					@Override
					public void onStringLocalized(String key, String original, final String title) {
						SyncEngine.localizeStringSync(TimedSearchableListActivity.this, "Searching", "Searching", new SyncEngine.LocalizeStringListener() {
							@Override
							public void onStringLocalized(String key, String original, String localized) {
								((TextView)searchLayout.findViewById(R.id.search_layout_title)).setText(localized + " " + title);
							}
						});
					}
				});
			} else {
				final String finalTitle = title;
				SyncEngine.localizeStringSync(TimedSearchableListActivity.this, "Searching", "Searching", new SyncEngine.LocalizeStringListener() {
					@Override
					public void onStringLocalized(String key, String original, String localized) {
						((TextView)searchLayout.findViewById(R.id.search_layout_title)).setText(localized + " " + finalTitle);
					}
				});
			} 
			SyncEngine.localizeStringSync(this, "Tap here to search across all data", "Tap here to search across all data", new SyncEngine.LocalizeStringListener() {
				@Override
				public void onStringLocalized(String key, String original, String localized) {
					((TextView)searchLayout.findViewById(R.id.search_layout_caption)).setText(localized);
				}
			});
		
		etSearchText = (EditText)findViewById(R.id.searchText);
		SyncEngine.localizeStringSync(this, "Search", "Search", new SyncEngine.LocalizeStringListener() {
			@Override
			public void onStringLocalized(String key, String original, String localized) {
					etSearchText.setHint(localized);
			}
		});

		//Set search separator
		if (separator != null)
			separator.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));

		// The empty-list text is set here only when a hint was given.
		if (title != null) {
			this.setEmptyText(title);
		}

	}

	

	private View.OnClickListener universalSearchListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Clicking the bar does nothing while the filter is null or empty.
			if (filterText != null && filterText.length() > 0)
				FMSearchableActivity.universalSearch(TimedSearchableListActivity.this,filterText);
		}
	};

	String currentSection;
        /**
         * The sentinel makes isListItemInNewSection return false for the first item. This class
         * never advances previousSection; it only resets it through resetPreviousSection.
         */
        String previousSection = FIRST_SECTION;
        boolean shouldNormalize = true;
        public boolean isListItemInNewSection() {
                boolean inNewSection = false;
                if (!previousSection.equals(FIRST_SECTION)) {
                        // The collator may treat two strings as equal even when they differ, for
                        // example only in accents if it ignores them; that case sets the static
                        // normalize flag instead of starting a new section.
                        if (ListUtils.getCollator().compare(currentSection, previousSection) != 0) {
                                inNewSection = true;
                        }

                        //Check to see if we need to normalize firstchar
                        if (shouldNormalize && !inNewSection && !currentSection.equals(previousSection)) {
                                normalizeSectionTitle = true;
                        }
                }

                return inNewSection;
        }
        public String getSectionTitle() {
                // The flag is consumed here, so only the next call returns the stripped form. NFD
                // splits an accented letter into a base letter plus a combining mark, and the
                // regex keeps only letters and decimal digits, so "É" becomes "E" and "A-B"
                // becomes "AB".
                if (normalizeSectionTitle) {
                        String normalizedTitle = previousSection;
                        normalizeSectionTitle = false;
                        // java.text.Normalizer is only available above API level 8; older devices
                        // just strip non-letters and non-digits.
                        if (Build.VERSION.SDK_INT > 8) {
                                normalizedTitle = Normalizer.normalize(previousSection, Normalizer.Form.NFD)
                                                .replaceAll("[^\\p{L}\\p{Nd}]", "");
                        } else {
                                normalizedTitle = previousSection.replaceAll("[^\\p{L}\\p{Nd}]", "");
                        }

                        return normalizedTitle;
                } else {
                        return previousSection;
                }
        }
        public void resetPreviousSection() {
                previousSection = FIRST_SECTION;
        }

	@Override
	protected void setEmptyText(final String dataType) {
		// The empty view reads the localized "There are no", a space and dataType.
		SyncEngine.localizeStringSync(this, "There are no", "There are no", new SyncEngine.LocalizeStringListener() {
			@Override
			public void onStringLocalized(String key, String original, String localized) {
				TextView empty = (TextView)findViewById(android.R.id.empty);
				empty.setText(localized + " " + dataType);
			}
		});
	}

	protected void hideKeyboard() {
		Utils.hideKeyboard(this, etSearchText);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Also dismisses the progress dialog that the parent activity manages, so none stays open
		// while the activity is paused.
		dismissProgressDialog();
	}
}
