/*
 * Builds and runs a settings screen whose rows depend on feature flags, stored preferences, device
 * type and dev mode. onCreate sets the layout and starts InitializeListTask. That task calls
 * setupList on a background thread, then on the UI thread adds a version footer, attaches the
 * adapter and registers this activity as the click listener. onItemClick maps a tapped row to its
 * action by comparing the row's caption with the same localized strings setupList used, so the
 * caption text is the key that ties the two methods together. Toggle rows write boolean flags to
 * the "Prefs" preferences, and the static deactivateShow helpers clear the active show from any
 * Context.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.npe.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves as the SyncEngine.Delegate passed to sync after a multi device link, and as a cancel
 * listener whose callback stops the pending list build.
 */
public class Settings extends TimedDualPaneActivity implements AdapterView.OnItemClickListener, SyncEngine.Delegate, DialogInterface.OnCancelListener {
	
	/**
	 * A new InitializeListTask is made for each build, since an AsyncTask instance can be executed
	 * only once; a running earlier task is cancelled first.
	 */
	private InitializeListTask initListTask;
	/**
	 * Set only in onPostExecute, in the same step that registers this activity as its click
	 * listener, so onItemClick never runs before it holds the list.
	 */
	ListView settingsList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the task finishes, because onPostExecute looks up
		// R.id.settingsList in it.
		setContentView(R.layout.settings);
		
		setupSettingsList();
	}
	
	private void setupSettingsList() {
		// The title is set only while isFirstLaunch reports true; onPostExecute calls
		// firstLaunchComplete once the list is shown.
		if (isFirstLaunch()){
			preInitialization();
		}

		// Set up the background task
		if (initListTask == null) {
			initListTask = new InitializeListTask();
		} else {
			// cancel(true) may interrupt the old background build, and a cancelled AsyncTask does
			// not deliver onPostExecute, so only the new task fills the list.
			initListTask.cancel(true);
			initListTask = new InitializeListTask();
		}

		// Run the task
		dismissProgressDialog();
		initListTask.execute();
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		// A cancelled dialog stops the list build through the same path as any other cancellation.
		cancelListInitialization();
	}

	/**
	 * Cancels the list initialization
	 */
	private void cancelListInitialization() {
		dismissProgressDialog();
		if (initListTask != null) {
			initListTask.cancel(true);
		}

		// On a first launch the activity closes, since no list would be shown after the build is
		// cancelled.
		if (isFirstLaunch()) {
            finish();
        }
	}
	
	/**
	 * Rows are added in display order, each guarded by its own condition, with plain action rows
	 * first and toggle rows last. This runs inside InitializeListTask.doInBackground, not on the
	 * UI thread. Any caption changed here must be changed the same way in onItemClick, because
	 * clicks are matched by text, not by position.
	 */
	public ListAdapter setupList(){
		ArrayList<SettingsListItem> items = new ArrayList<SettingsListItem>();
		
		if (SyncEngine.isFeatureEnabled(this, "onlineProfile", false)){
			SettingsListItem onlineProfileItem = new SettingsListItem(SyncEngine.localizeString(this, "Online Profile Login"));
			items.add(onlineProfileItem);
		}
        if (SyncEngine.isFeatureEnabled(this, "leadsAllowBadgeLink", false)){
			SettingsListItem linkBadgeItem = new SettingsListItem(SyncEngine.localizeString(this, "Link My Badge"));
			items.add(linkBadgeItem);
		}
		
		// Unlike most flags here, myProfile is queried with true as its third argument, as is
		// mapsAllowDropNotes below.
		if (SyncEngine.isFeatureEnabled(this, "myProfile", true)){
			SettingsListItem myProfileItem = new SettingsListItem(SyncEngine.localizeString(this, "MyProfile"));
			items.add(myProfileItem);
		}
		
		SettingsListItem inviteFriendsItem = new SettingsListItem(SyncEngine.localizeString(this, "Invite your Friends"));
		items.add(inviteFriendsItem);
		
		SettingsListItem emailNotesItem = new SettingsListItem(SyncEngine.localizeString(this, "Email All Notes"));
		items.add(emailNotesItem);

		if (SyncEngine.isFeatureEnabled(this, "linkExhibitorAccount", false)){
			SettingsListItem exhibitorLoginItem = new SettingsListItem(SyncEngine.localizeString(this, "Link Exhibitor Account"));
			items.add(exhibitorLoginItem);
		}

		if (SyncEngine.isFeatureEnabled(this, "multidevicesync", false)){
			SettingsListItem multiDeviceSyncItem = new SettingsListItem(SyncEngine.localizeString(this, "Multi Device Sync"));
			items.add(multiDeviceSyncItem);
		}

		SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE);
		// The availability row needs a stored linkedStaffId that is not empty; a missing key or an
		// empty value both leave it out.
		if(prefs.contains("linkedStaffId")) {
			if(prefs.getString("linkedStaffId", "").length() > 0) {
				SettingsListItem availabilityItem = new SettingsListItem(
						SyncEngine.localizeString(this, "Set Availability"));
				items.add(availabilityItem);
			}
		}

		if (SyncEngine.isFeatureEnabled(this, "languageSelector", false)){
			SettingsListItem languageItem = new SettingsListItem(SyncEngine.localizeString(this, "Select Language"));
			items.add(languageItem);
		}
		
		if (SyncEngine.isExhibitorDevice(this)){
			SettingsListItem leadScannerSettingsItem = new SettingsListItem(SyncEngine.localizeString(this, "Lead Scanner Settings"));
			items.add(leadScannerSettingsItem);
		}
		
		SettingsListItem privacyPolicyItem = new SettingsListItem(SyncEngine.localizeString(this, "PrivacyPolicy"));
		items.add(privacyPolicyItem);

        SettingsListItem emergencyBackupItem = new SettingsListItem(SyncEngine.localizeString(this, "Send Backup to Support"));
        items.add(emergencyBackupItem);
		
		// show "Exit" option if a show slug is set
		if (SyncEngine.slug(this).length() > 0){
			// The key "ExitToShell" and its fallback text must match the pair used in onItemClick
			// for the tap to reach deactivateShowAndLaunchShell.
			SettingsListItem exitShowItem = new SettingsListItem(SyncEngine.localizeString(this, "ExitToShell", "Exit to show list"));
			items.add(exitShowItem);
		}
		
		// Dev mode rows use fixed English captions without localization, and onItemClick compares
		// against the same literals.
		if (SyncEngine.isDevMode(this)){
			SettingsListItem customUriItem = new SettingsListItem("Custom URI");
			items.add(customUriItem);

            SettingsListItem customCaptionToolItem = new SettingsListItem("Custom Captions");
            items.add(customCaptionToolItem);

            // The beacon debug row is offered only when hasBeacons is true; the tap handler then
            // checks API level, Bluetooth LE and whether Bluetooth is on.
            if (IBeaconManger.hasBeacons(this)){
                SettingsListItem beaconDebugItem = new SettingsListItem("Beacon Debug Screen");
                items.add(beaconDebugItem);
            }
		}
		
		// Looked up once and shared by every toggle row as its on and off labels.
		String offText = SyncEngine.localizeString(this, "Off");
		String onText = SyncEngine.localizeString(this, "On");
		// Both the map notes and calendar export toggles are added only when Utils.apiLevelCheck
		// passes for ICE_CREAM_SANDWICH.
		if (Utils.apiLevelCheck(Build.VERSION_CODES.ICE_CREAM_SANDWICH)){
			if (SyncEngine.isFeatureEnabled(this, "mapsAllowDropNotes", true)){
				// The toggle starts from the stored "showNotesOnMaps" value, true when never set,
				// and its listener commits each change at once with commit.
				SettingsListItem showMapNotesOnMapItem = new SettingsListItem(SyncEngine.localizeString(this, "Show Notes on Maps"), true, onText, offText, ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).getBoolean("showNotesOnMaps", true), 
						new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								SharedPreferences prefs = ShellUtils.getSharedPreferences(Settings.this, "Prefs", MODE_PRIVATE);
								prefs.edit().putBoolean("showNotesOnMaps", isChecked).commit();
							}
						});
				items.add(showMapNotesOnMapItem);
			}
			
			// The calendar export toggle reads "exportEventsToCalendar", false when never set, and
			// writes back to the same key.
			if (SyncEngine.isFeatureEnabled(this, "calendarsync", false)){
				SettingsListItem exportAllEventsItem = new SettingsListItem(SyncEngine.localizeString(this, "Export All Events to Calendar"), true, onText, offText, ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).getBoolean("exportEventsToCalendar",false), 
					new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							SharedPreferences prefs = ShellUtils.getSharedPreferences(Settings.this, "Prefs", MODE_PRIVATE);
							prefs.edit().putBoolean("exportEventsToCalendar", isChecked).commit();
					}
				});
				items.add(exportAllEventsItem);
			}
			
		}
		
		// All four conditions must hold: beacons present, Bluetooth on, no incompatibility reason,
		// and the ibeaconProximityAlertsDisableable flag set. Otherwise no switch for proximity
		// alerts appears.
		if (IBeaconManger.hasBeacons(this) && IBeaconManger.isBluetoothEnabled() && IBeaconManger.getIncompatibilityReason(this) == null && SyncEngine.isFeatureEnabled(this, "ibeaconProximityAlertsDisableable", false)){
			SettingsListItem enableNotificationsItem = new SettingsListItem(SyncEngine.localizeString(this, "Proximity Notifications"), true, onText, offText, ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).getBoolean("proximityAlertsEnabled",true), 
					new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							SharedPreferences prefs = ShellUtils.getSharedPreferences(Settings.this, "Prefs", MODE_PRIVATE);
							// The preference is committed before monitoring is started or stopped.
							prefs.edit().putBoolean("proximityAlertsEnabled", isChecked).commit();
							// this will either start or stop monitoring depending on the value of the preference
							if (isChecked){
								FMApplication.startMonitoringBeacons(Settings.this);
							} else {
								FMApplication.stopMonitoringBeacons(Settings.this);
							}
					}
				});
				items.add(enableNotificationsItem);
		}

		
		// The adapter keeps this list itself, so toggle state written into an item lasts as long
		// as the adapter.
		SettingsListAdapter adapter = new SettingsListAdapter(this, items);
		return adapter;
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Because a footer was added, the ListView's own adapter wraps SettingsListAdapter and
		// covers the footer position too, so the raw position can be used without going out of
		// range.
		SettingsListItem clickedItem = (SettingsListItem) settingsList.getAdapter().getItem(position);
		// the version footer has no list item behind it
		if (clickedItem == null) {
			return;
		}
		String caption = clickedItem.title;
		
		// Each branch localizes its key again and compares it with the row caption; since
		// setupList built the captions from the same calls, they match. If two keys localize to
		// the same text, the earlier branch wins.
		if (caption != null){
			if (caption.equals(SyncEngine.localizeString(this, "Online Profile Login"))){
				Utils.onlineProfileLogin(this);
			} else if (caption.equals(SyncEngine.localizeString(this, "MyProfile"))){
				Intent i = new Intent(this, MyProfile.class);
				startActivity(i);
			} else if (caption.equals(SyncEngine.localizeString(this, "Invite your Friends"))){
				inviteYourFriends();
			} else if (caption.equals(SyncEngine.localizeString(this, "Email All Notes"))){
				emailNotes();
			} else if (caption.equals(SyncEngine.localizeString(this, "Link My Badge"))){
				// The badge dialog opens only once ConnectivityCheck reports a connection.
				ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener() {
					@Override
					public void onConnectionEstablished() {
						final Context ctx = Settings.this;
						// The account linking layout is reused: its email field takes the badge
						// number and its password field the last name, with hints changed to
						// match.
						View textEntryView = LayoutInflater.from(ctx).inflate(R.layout.link_account_dialog, null);
						TextView helpField = (TextView) textEntryView.findViewById(R.id.online_profile_help);
						helpField.setText(SyncEngine.localizeString(ctx, "linkBadgeExplaination", "This allows you to link your show badge to this device."));
						EditText email = (EditText) textEntryView.findViewById(R.id.email_address);
						email.setHint(SyncEngine.localizeString(ctx, "Badge Number"));
						EditText password = (EditText) textEntryView.findViewById(R.id.password);
						password.setHint(SyncEngine.localizeString(ctx, "Last Name"));

						// The same two fields are looked up again as final references so the
						// button handler can read them.
						final EditText emailAddressField = (EditText) textEntryView.findViewById(R.id.email_address);
						final EditText passwordField = (EditText) textEntryView.findViewById(R.id.password);

						new AlertDialog.Builder(Settings.this)
								.setTitle(SyncEngine.localizeString(ctx, "Link Account"))
								.setView(textEntryView)
								.setPositiveButton(SyncEngine.localizeString(ctx, "Link"), new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int whichButton) {
										final String badgeNumber = emailAddressField.getText().toString();
										String lastName = passwordField.getText().toString();
										final String url;
										// Badge and last name go through Uri.encode, while the
										// abbreviation, the android_id setting and the
										// installation id are inserted as returned. A badge such
										// as "A 12" becomes "A%2012" in the query.
										url = "https://m.app-vendor.example/" + SyncEngine.abbreviation(Settings.this) + "/android/linkBadge?device_id=" + android.provider.Settings.System.getString(Settings.this.getContentResolver(), "android_id") + "&install_id=" + Installation.id(ctx) + "&badge=" + Uri.encode(badgeNumber) + "&lastname=" + Uri.encode(lastName);

										// The request runs in the background; its answer is handled
										// back on the UI thread.
										new AsyncTask<Void, Void, Boolean>() {
											@Override
											protected Boolean doInBackground(Void... params) {
												// Failure is assumed until proven otherwise: any
												// exception, a body that is not a JSON object, or a
												// missing "error" key all leave true. Only an
												// explicit false counts as success.
												boolean error = true;
												try {
													HttpURLConnection c = (HttpURLConnection)(new URL(url).openConnection());
													c.setConnectTimeout(30000);
													c.setReadTimeout(60000);
													c.setRequestMethod("GET");
													c.addRequestProperty("Content-Type", "application/json");
													c.setDoInput(true);
													c.connect();
													StringBuilder b = new StringBuilder();
													// Lines are rejoined with newlines and the whole
													// body is parsed as one JSON object.
													BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
													String oneLine;
													while ((oneLine = reader.readLine()) != null) {
														b.append(oneLine);
														b.append('\n');
													}
													JSONObject respObj = new JSONObject(b.toString());
													error = respObj.optBoolean("error", true);
												} catch (Exception e) {

												}
												return error;
											}

											@Override
											protected void onPostExecute(Boolean error) {
												if (!error) {
													// On success the badge is stored under BadgeId in
													// FM_Profile, every row of userAssets is deleted,
													// and a sync starts; when it reports done, the
													// Assets screen opens.
													SharedPreferences myPrefs = ShellUtils.getSharedPreferences(ctx, "FM_Profile", MODE_PRIVATE);
													SharedPreferences.Editor prefsEditor = myPrefs.edit();
													prefsEditor.putString("BadgeId", badgeNumber);
													prefsEditor.commit();
													UserDatabase.getDatabase(Settings.this).execSQL("DELETE FROM userAssets WHERE 1");
													SyncEngine.sync(Settings.this, new SyncEngine.Delegate() {
														@Override
														public void syncDone() {
															Settings.this.startActivity(new Intent(Settings.this, Assets.class));
														}
													}, true);
												} else {
													// On failure the mismatch alert is shown only once
													// ConnectivityCheck reports a connection.
													ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
														@Override
														public void onConnectionEstablished() {
															new AlertDialog.Builder(Settings.this)
																	.setTitle(SyncEngine.localizeString(ctx, "Error"))
																	.setMessage(SyncEngine.localizeString(ctx, "invalidBadgeMessage", "The badge and last name do not match. Please re-check your badge and try again. If you recently registered, please try again in a few hours."))
																	.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null)
																	.create()
																	.show();
														}
													});
												}
											}
										}.execute();


									}
								})
								.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null)
								.create()
								.show();
					}
				});
			} else if (caption.equals(SyncEngine.localizeString(this, "Link Exhibitor Account"))){
				ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener() {
					@Override
					public void onConnectionEstablished() {
						// Exhibitor login opens only when a connection is present.
						Intent i = new Intent(Settings.this, ExhibitorLogin.class);
						startActivity(i);

					}
				});
                
            } else if (caption.equals(SyncEngine.localizeString(this, "Multi Device Sync"))){
				ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener() {
					@Override
					public void onConnectionEstablished() {
						Intent i = new Intent(Settings.this, MultiDeviceSync.class);
						// The result comes back to onActivityResult under the MULTI_DEVICE_SYNC
						// request code.
						startActivityForResult(i, MULTI_DEVICE_SYNC);
					}
				});

            } else if (caption.equals(SyncEngine.localizeString(this, "Set Availability"))){
                Intent i = new Intent(this, ExhibitorAvailability.class);
                startActivity(i);
                
            } else if (caption.equals(SyncEngine.localizeString(this, "Select Language"))){
				// Builds two parallel lists, where index i of languages is the display name for
				// index i of languageCodes, and the dialog's tapped index reads from both.
				final Activity activity = this;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(SyncEngine.localizeString(this, "Select Language"));
				try {
					JSONObject languageSelectorLanguages = null;
					// A missing "features" object makes this call throw, which the outer catch
					// prints, and no dialog is then shown. The same holds if full_locales or
					// locales is absent.
					languageSelectorLanguages = SyncEngine.getShowRecord(this).optJSONObject("features").optJSONObject("languageSelectorLanguages");

					JSONArray fullLocales = SyncEngine.getShowRecord(this).optJSONArray("full_locales");
					JSONArray partialLocales = SyncEngine.getShowRecord(this).optJSONArray("locales");

					final ArrayList<String> languages = new ArrayList<String>();
					final ArrayList<String> languageCodes = new ArrayList<String>();
					// Sources are read in the order full_locales, locales, then the
					// languageSelectorLanguages map, and a code already present is skipped, so the
					// first name seen for it is kept. For example, "fr" listed in both arrays
					// appears once, with its full_locales name.
					for (int i=0; i<fullLocales.length(); i++) {
						JSONObject oneLocale = fullLocales.getJSONObject(i);
						if (!languageCodes.contains(oneLocale.getString("code"))) {
							languages.add(oneLocale.getString("name"));
							languageCodes.add(oneLocale.getString("code"));
						}
					}
					for (int i=0; i<partialLocales.length(); i++) {
						JSONObject oneLocale = partialLocales.getJSONObject(i);
						if (!languageCodes.contains(oneLocale.getString("code"))) {
							languages.add(oneLocale.getString("name"));
							languageCodes.add(oneLocale.getString("code"));
						}
					}

					// The map goes from name to code; if it is absent, keys throws inside this
					// inner try, and the dialog still opens with the locales gathered so far.
					try {
						Iterator<String> languageKeys = languageSelectorLanguages.keys();
						int i = 0;
						while (languageKeys.hasNext()) {
							String key = languageKeys.next();
							String code = languageSelectorLanguages.optString(key);
							if (!languageCodes.contains(code)) {
								languages.add(key);
								languageCodes.add(code);
							}
							i++;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					String[] languageNames = new String[languages.size()];
					languages.toArray(languageNames);
					// The tapped index id is used directly in languageCodes, which works because
					// both lists grew together.
					builder.setItems(languageNames, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int id) {
							String languageCode = languageCodes.get(id);
							if (languageCode != null) {
								SharedPreferences.Editor editor = ShellUtils.getSharedPreferences(activity, "Prefs", MODE_PRIVATE).edit();
								editor.putString("language", languageCode);
								// The part before the first dash becomes language_code: "pt-BR"
								// stores "pt", and a code with no dash, such as "de", is stored
								// whole.
								String[] separated = languageCode.split("-");
								if (separated.length > 0) {
									editor.putString("language_code", separated[0]);
								} else {
									editor.putString("language_code", languageCode);
								}
								editor.commit();

								// make sure to update server side
								SharedPreferences.Editor e = ShellUtils.getSharedPreferences(activity, "FM_Profile", Activity.MODE_PRIVATE).edit();
								e.putBoolean("FM_Profile_Edited", true);
								e.commit();
								SyncEngine.backgroundUpdateUserInformation(activity, null);

								// The dashboard is opened with FLAG_ACTIVITY_CLEAR_TOP, which
								// drops activities above an existing dashboard in the task, and
								// this screen is finished as well.
								Intent i = new Intent(activity, ScreenRenderer.class);
								i.putExtra("name", "dashboard");
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
								activity.finish();
							}
						}
					});
					builder.show();
				} catch (Exception e) {
					e.printStackTrace();
				}					

            } else if (caption.equals(SyncEngine.localizeString(this, "PrivacyPolicy"))){
				// The privacy policy is opened through the app's own URL scheme and FMUriLauncher
				// rather than through an Activity class.
				FMUriLauncher.launchUri(this, Uri.parse(SyncEngine.urlscheme(this) + "://privacyPolicy"));

			} else if (caption.equals(SyncEngine.localizeString(this, "Lead Scanner Settings"))){
				Leads.showScannerSettings(this);

            } else if (caption.equals(SyncEngine.localizeString(this, "ExitToShell", "Exit to show list"))){
				// Uses the same static helper other code can call; it clears the show and restarts
				// at LaunchScreen.
				deactivateShowAndLaunchShell(this);
				
			} else if (caption.equals("Custom URI")){
				launchCustomUri();

            } else if (caption.equals("Custom Captions")){
                launchCustomCaptionTool();

            } else if (caption.equals("Beacon Debug Screen")){
                // Checks run in the order API level, Bluetooth LE hardware, then Bluetooth on, and
                // each failure shows its own alert.
                if (IBeaconManger.beaconApiLevelCheck()){
                    if (IBeaconManger.hasBluetoothLE(this)){
                        if (IBeaconManger.isBluetoothEnabled()){
                            Intent i = new Intent(this, BeaconDebugScreen.class);
                            startActivity(i);
                        } else {
                            Utils.showSimpleAlertDialog(this, "Uh oh :(", "Bluetooth not enabled", "Ok");
                        }
                    } else {
                        Utils.showSimpleAlertDialog(this, "Uh oh :(", "Sorry, Bluetooth LE required.", "Ok");
                    }
                } else {
                    Utils.showSimpleAlertDialog(this, "Uh oh :(", "Sorry, sdk level 18 required. You're on " + android.os.Build.VERSION.SDK_INT + ". Sucks to be you.", "Ok");
                }
            } else if (caption.equals(SyncEngine.localizeString(this, "Send Backup to Support"))){
                // disableSplashScreen is called before this launch leaves the screen, as it is in
                // inviteYourFriends and emailNotes.
                disableSplashScreen();
                Uri supportBackupUri = Uri.parse(SyncEngine.urlscheme(this) + "://emergencyBackup");
                FMUriLauncher.launchUri(this, supportBackupUri);
            }
		}
	}

	/**
	 * Request code for MultiDeviceSync; onItemClick and onActivityResult must use the same value.
	 */
	private int MULTI_DEVICE_SYNC = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK marks the profile edited and syncs with this activity as delegate, and
		// RESULT_FIRST_USER shows a non-cancelable error. Any other result, such as
		// RESULT_CANCELED, does nothing.
		if (requestCode == MULTI_DEVICE_SYNC) {
			if (resultCode == Activity.RESULT_OK) {
				SharedPreferences.Editor prefsEditor = ShellUtils.getSharedPreferences(this, "FM_Profile", MODE_PRIVATE).edit();
				prefsEditor.putBoolean("FM_Profile_Edited", true);
				prefsEditor.commit();
				SyncEngine.sync(this, this, true);
			} else if (resultCode == Activity.RESULT_FIRST_USER) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setMessage(SyncEngine.localizeString(this, "multiDeviceSyncFail", "Your account could not be linked."))
							.setTitle(SyncEngine.localizeString(this, "Error"))
							.setCancelable(false)
							.setPositiveButton(SyncEngine.localizeString(this, "Ok"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					alertDialogBuilder.show();
			}
		}
	}

	/**
	 * Logs the tap, then either opens an email chooser with a prefilled invitation or explains
	 * that an email account is needed, depending on isIntentAvailable for ACTION_VIEW.
	 */
	private void inviteYourFriends(){
		UserDatabase.logAction(this, "Tapped Invite Friends Button");
		if (FMApplication.isIntentAvailable(this, Intent.ACTION_VIEW)){
			SharedPreferences profilePrefs = ShellUtils.getSharedPreferences(this, "FM_Profile", Context.MODE_PRIVATE);
			// Each replaceFirst fills the next %@ in turn: show name, abbreviation, first name,
			// last name. With show name "Expo", the subject "Check out the app for %@" becomes
			// "Check out the app for Expo". A localized text with fewer %@ leaves later values
			// unused, and missing names fall back to an empty string.
			String body = SyncEngine.localizeString(this, "inviteFriendsEmailBodyNew", "I'm using the mobile app for %@ and think you'd like it too.  Here is a link: <br>http://m.app-vendor.example/%@<br><br>%@ %@")
					.replaceFirst("%@", SyncEngine.getShowName(this))
					.replaceFirst("%@", SyncEngine.abbreviation(this))
					.replaceFirst("%@", profilePrefs.getString("FM_First_Name", ""))
					.replaceFirst("%@", profilePrefs.getString("FM_Last_Name", ""));
			String subject = SyncEngine.localizeString(this, "inviteFriendsEmailSubjectNew", "Check out the app for %@")
					.replaceFirst("%@", SyncEngine.getShowName(this));
			// A mailto: URI with ACTION_SENDTO limits the chooser to apps that handle email
			// addresses.
			Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
			// Html.fromHtml turns the body's <br> tags into line breaks in the sent text.
			i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
			disableSplashScreen();
			startActivity(Intent.createChooser(i, "Email:"));
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(SyncEngine.localizeString(this, "Email Account Needed"));
			builder.setMessage(SyncEngine.localizeString(this, "inviteFriendsNoEmailMessage", "You need an email account configured on your device to invite your friends."));
			builder.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {}	
			});
			builder.setCancelable(true);
			builder.show();
		}
	}

	/**
	 * Fills the notes_email template in three passes: userNotes, then userMapNotes, then handouts
	 * with bookmarks or notes. Each entry is parsed into main.note, after which main is parsed
	 * once and sent through Utils.startEmailIntent.
	 */
	private void emailNotes(){
		UserDatabase.logAction(this, "Tapped Email Notes Button");
		// Each subtitle is this localized prefix followed by a name and a colon.
		String notesText = SyncEngine.localizeString(this, "Note on") + " " ;
		Template tpl = FMTemplateTheme.getTemplate(this, "notes_email", false, null);
		if (FMApplication.isIntentAvailable(this, Intent.ACTION_VIEW)){

			// Columns are read by index: 0 linkedName, 1 notes, 2 noteType, 3 linkedId.
			Cursor cur = UserDatabase.getDatabase(this).rawQuery("SELECT linkedName, notes, noteType, linkedId FROM userNotes", null);
			while (cur.moveToNext()) {
				String linkedName;

				// Notes that are null or empty are skipped entirely.
				if (cur.getString(1) != null && cur.getString(1).length() > 0) {

					// Meeting notes take their own path and then continue, so they never reach the
					// generic subtitle code below.
					if (cur.getString(2).equals("meeting")) {
						Cursor meeting = UserDatabase.getDatabase(this).rawQuery("SELECT hidden FROM meetings WHERE serverId = ?", new String[] { cur.getString(3) });
						// only notes of existing, visible meetings are included
						if (meeting.moveToFirst() && meeting.getInt(0) != 1) {
							tpl.assign("TITLE", "");
							tpl.assign("SUBTITLE", notesText + cur.getString(0) + ":");
							tpl.assign("TEXT", cur.getString(1).replaceAll("\\n","<br>"));
							tpl.parse("main.note.note_page");
							tpl.parse("main.note");
						}
						meeting.close();
						continue;
					}

					tpl.assign("TITLE", "");
					// Without a linkedName, the note type is capitalized and localized, so
					// "session" becomes the localized "Session".
					if (!cur.isNull(0)) {
						linkedName = cur.getString(0);
					} else {
						linkedName = SyncEngine.localizeString(this, 
								cur.getString(2).substring(0, 1).toUpperCase() + 
								cur.getString(2).substring(1).toLowerCase()
								);
					}
					tpl.assign("SUBTITLE", notesText + linkedName +":");
					tpl.assign("TEXT", cur.getString(1).replaceAll("\\n","<br>"));
					tpl.parse("main.note.note_page");
					tpl.parse("main.note");
				}
			}
			cur.close();
			// Map notes are sorted by placeId, which is looked up as a Place rowid to get the name
			// for the subtitle.
			cur = UserDatabase.getDatabase(this).rawQuery("SELECT userMapNotes.notes, userMapNotes.placeId From userMapNotes ORDER BY userMapNotes.placeId ASC", null);
			Place place;
			while (cur.moveToNext()){
				place = Place.getPlaceMatching(this, "WHERE rowid = ?", new String[]{cur.getString(1)});
				tpl.assign("TITLE", "");
				tpl.assign("SUBTITLE", notesText + place.name + ":");
				tpl.assign("TEXT",cur.getString(0).replaceAll("\\n", "<br>"));
				tpl.parse("main.note.note_page");
				tpl.parse("main.note");
			}
			cur.close();
			// Each handout is completed with its name, pages and owning name, then gets one TITLE
			// and SUBTITLE. Only pages that are bookmarked or carry a note produce a note_page
			// block.
			List<PDFViewer.Handout> allHandouts = UserDatabase.getHandoutsWithBookmarksOrNotes(this);
			PDFViewer.Handout mHandout;
			PDFViewer.HandoutPage mHandoutPage;
			for (int j=0; j < allHandouts.size();j++){
				mHandout = allHandouts.get(j);
				mHandout.name = UserDatabase.getHandoutName(this, mHandout.handoutId, mHandout.type);
				mHandout.handoutPages = UserDatabase.getHandoutPages(this, mHandout);
				mHandout.owningName = PDFViewer.getHandoutOwningName(this, mHandout);

				tpl.assign("TITLE", notesText + mHandout.name + ":");
				if (mHandout.owningName != null){
					tpl.assign("SUBTITLE", mHandout.owningName);
				} else {
					tpl.assign("SUBTITLE", "");
				}

				for(int i=0; i< mHandout.handoutPages.size();i++){
					mHandoutPage = mHandout.handoutPages.get(i);
					boolean hasBookmark = mHandoutPage.bookmarked;
					boolean hasNote = mHandoutPage.noteText != null;
					if (hasBookmark || hasNote) {
						tpl.assign("IMAGEURL", mHandoutPage.url);
						// pageNumber is zero-based, so page 0 is labelled "page 1".
						tpl.assign("IMAGELINKTEXT", mHandout.name + " " + SyncEngine.localizeString(this, "page") + " " + (mHandoutPage.pageNumber + 1));
						tpl.parse("main.note.note_page.imagelink");
						if (hasNote){
							// TEXT is assigned for every included page, as an empty string for a
							// bookmark-only page.
							tpl.assign("TEXT", mHandoutPage.noteText.replaceAll("\\n", "<br>"));
						} else {
							tpl.assign("TEXT", "");
						}
						tpl.parse("main.note.note_page");
					} 
				}
				// One main.note block closes each handout, after all its page blocks.
				tpl.parse("main.note");
			}
			// The root block is parsed last; out then returns the finished email body.
			tpl.parse("main");

			disableSplashScreen();
			Utils.startEmailIntent(this, tpl.out());
		} else {
			// Without a matching app, an alert explains that an email account is needed, and
			// nothing is sent.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(SyncEngine.localizeString(this, "Email Account Needed"));
			builder.setMessage(SyncEngine.localizeString(this, "You need an email account configured on your device to email your notes."));
			builder.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {}	
			});
			builder.setCancelable(true);
			builder.show();
		}	
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this start from any Context, and FLAG_ACTIVITY_CLEAR_TASK
	 * removes the existing activities so LaunchScreen is the only one left in the task.
	 * shellRefresh is passed as true.
	 */
	public static void deactivateShowAndLaunchShell(Context ctx){
		deactivateShow(ctx);
		Intent i = new Intent(ctx, LaunchScreen.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.putExtra("shellRefresh", true);
		ctx.startActivity(i);
	}
	
	/**
	 * Tears down the active show. Location updates stop only when FMDatabase reports a valid
	 * database, with any failure there printed and ignored; then caches, downloads, beacon
	 * monitoring and databases are reset.
	 */
	public static void deactivateShow(Context ctx){
		if (FMDatabase.isValidDatabase(ctx)){
			try {
				MapsLocationProvider provider = MapsLocationProvider.getInstance(ctx);
				if (provider != null){
					provider.stopUpdatingLocation();
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		
		SyncEngine.invalidateCaches();
		DownloadsManager.stopService(ctx);
		FMApplication.stopMonitoringBeacons(ctx);

		ShellUtils.resetDatabases(ctx);
		SharedPreferences prefs = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		// The current abbreviation is copied to prev_fm_abbreviation before fm_abbreviation is
		// removed, in one commit.
		e.putString("prev_fm_abbreviation", prefs.getString("fm_abbreviation", null));
		e.remove("fm_abbreviation");
		e.commit();
		FMApplication.updateRollbarCustomData(ctx);
	}
	
	/**
	 * Delegate callback for the sync started after a multi device link; nothing further happens
	 * when it finishes.
	 */
	public void syncDone() {
	}

	/**
	 * Reuses the unlock dialog, whose username field takes the URI, prefilled with the app's
	 * scheme and "://" with the cursor placed after it. The transformation method is cleared so
	 * the text shows as typed, and the unlock code field is hidden.
	 */
	private void launchCustomUri() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.unlock_dialog, null);
		((TextView) textEntryView.findViewById(android.R.id.text1)).setText("Enter a Uri to launch");
		final EditText uriField = (EditText) textEntryView.findViewById(R.id.username);
		uriField.setHint("Uri");
		uriField.setTransformationMethod(null);
		String text = SyncEngine.urlscheme(this) + "://";
		uriField.setText(text);
		uriField.setSelection(text.length());
		((EditText) textEntryView.findViewById(R.id.unlock_code)).setVisibility(View.GONE);

		new AlertDialog.Builder(Settings.this)
		.setTitle("URI")
		.setView(textEntryView)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {	

			public void onClick(DialogInterface dialog, int which) {
				FMUriLauncher.launchUri(Settings.this, Uri.parse(uriField.getText().toString()));
			}					
		})
		.create()
		.show();
	}

    /**
     * Shows, in a second dialog, what localizeString returns for any typed key, next to the key
     * itself.
     */
    private void launchCustomCaptionTool(){
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.unlock_dialog, null);
        ((TextView) textEntryView.findViewById(android.R.id.text1)).setText("Enter any text to view its captioning");
        final EditText textField = (EditText) textEntryView.findViewById(R.id.username);
        textField.setHint("String");
        ((EditText) textEntryView.findViewById(R.id.unlock_code)).setVisibility(View.GONE);

        new AlertDialog.Builder(Settings.this)
                .setTitle("Custom Captions")
                .setView(textEntryView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
                        builder.setTitle(
                                SyncEngine.localizeString(Settings.this, "Custom Captions"));
                        builder.setMessage(textField.getText().toString() + "\n\n is captioned to \n\n" + SyncEngine.localizeString(Settings.this, textField.getText().toString()))
                                .setCancelable(true)
                                .setNeutralButton(SyncEngine.localizeString(Settings.this, "OK"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface di, int i) {
                                    }
                                });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                })
                .create()
                .show();
    }
	
	/**
	 * actionBar comes from the superclass; this only sets its title.
	 */
	private void preInitialization(){
		actionBar.setTitle(SyncEngine.localizeString(this, "Settings"));
	}
	
	
	/**
	 * Serves SettingsListItem rows; getItemId is simply the position.
	 */
	private class SettingsListAdapter extends BaseAdapter {
		ArrayList<SettingsListItem> items;
		Context ctx;
		
		public SettingsListAdapter(Context ctx, ArrayList<SettingsListItem> items){
			this.ctx = ctx;
			this.items = items;
		}

		public int getCount() {
			return items.size();
		}

		
		public Object getItem(int position) {
			return items.get(position);
		}

		
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row layout is made on each call and convertView is ignored, so every
			// toggle's state has to come from its item.
			View listLayout= ListUtils.getListLayout(ctx);
			final SettingsListItem item = items.get(position);
			
			TextView title = (TextView) listLayout.findViewById(R.id.list_complex_title);
			title.setText(item.title);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
			// setMargins takes pixels, so the 15 top and bottom margin is not scaled for screen
			// density.
			params.setMargins(0, 15, 0, 15);
			title.setLayoutParams(params);
			ImageView arrow = (ImageView) listLayout.findViewById(R.id.arrow);
			ToggleButton toggleButton = (ToggleButton) listLayout.findViewById(R.id.toggle);
			if (!item.hasToggleButton){
				arrow.setVisibility(View.VISIBLE);
				toggleButton.setVisibility(View.GONE);
			} else {
				arrow.setVisibility(View.GONE);
				toggleButton.setVisibility(View.VISIBLE);
				
				toggleButton.setTextOn(item.onText);
				toggleButton.setTextOff(item.offText);
				// The checked state is set before the listener is attached, so filling in the row
				// never fires the preference write. A flip is kept in the item, so a row made again
				// shows it.
				toggleButton.setChecked(item.toggleButtonState);
				toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// The item is updated before its own listener runs, so the stored state
						// and the preference write stay in step.
						item.toggleButtonState = isChecked;
						item.onCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
					}
				});
			}
			
			
			return listLayout;
		}
		
	}
	
	/**
	 * A row is either a plain caption with an arrow, or a toggle with on and off text, its
	 * state and a change listener.
	 */
	private class SettingsListItem {
		String title;
		String onText;
		String offText;
		boolean hasToggleButton;
		boolean toggleButtonState;
		CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
		
		public SettingsListItem(String title){
			this.title = title;
			this.hasToggleButton = false;
		}
		
		public SettingsListItem(String title, boolean hasToggleButton, String onText, String offText, boolean toggleButtonState, CompoundButton.OnCheckedChangeListener onCheckedChangeListener){
			this.title = title;
			this.hasToggleButton = hasToggleButton;
			this.onText = onText;
			this.offText = offText;
			this.toggleButtonState = toggleButtonState;
			this.onCheckedChangeListener = onCheckedChangeListener;
		}
	}
	
	
	/**
	 * doInBackground reads the package info and builds the adapter off the UI thread;
	 * onPostExecute then wires up the list on the UI thread.
	 */
	private class InitializeListTask extends AsyncTask<Void, Void, ListAdapter> {

		PackageInfo pi;
		
		@Override
		protected ListAdapter doInBackground(Void... params) {
            PackageManager pm = Settings.this.getPackageManager();
            try {
                // If the package is not found, pi stays null and the footer keeps the layout's own
                // version text.
                pi = pm.getPackageInfo( Settings.this.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

			return setupList();
		}

		@Override
		public void onPostExecute(ListAdapter adapter) {
			dismissProgressDialog();

			// firstLaunchComplete runs once the list is ready, ending the first-launch handling
			// used by setupSettingsList and cancelListInitialization.
			firstLaunchComplete();
			settingsList = (ListView) findViewById(R.id.settingsList);

            LayoutInflater inflater = (LayoutInflater)	getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View footerView = inflater.inflate(R.layout.settings_footer, null, false);
            TextView versionNumber = (TextView) footerView.findViewById(R.id.version);
            if (pi != null) {
                versionNumber.setText("Follow Me v" + pi.versionName);

            }
            // The footer is added before setAdapter, an order older Android versions require for
            // footers. It is added without data, so a tap on it hands onItemClick a null item.
            settingsList.addFooterView(footerView);
			settingsList.setAdapter(adapter);
			settingsList.setOnItemClickListener(Settings.this);
		}
		
		
		@Override
		public void onPreExecute() {
			// The progress dialog is shown before the background build starts, and onPostExecute
			// dismisses it.
			showProgressDialog(Settings.this);
		}
	}
}
