/*
 * Shows one friend's profile in a templated web page and acts on the links the user taps there.
 * Once the template arrives, ParseFriend reads the friend's row by the rowid passed as intent
 * extra "id" and fills the template blocks: the photo, the attribute rows, extra custom fields and
 * the action links, which use custom URL schemes. shouldOverrideUrlLoading turns those links into
 * actions: messaging, notes, viewing the schedule, toggling schedule sharing, exporting to
 * contacts and removing the friend. Removal asks for confirmation, then runs RemoveFriendTask
 * against the server and shows a success or error dialog. The handlers read name, email, phone,
 * friendServerId and sharedSchedule, which only ParseFriend sets, so they depend on the parse
 * having run first.
 */
package com.talnora.android.followme;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.npe.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FriendDetail extends FMTemplateTheme implements DownloadsManager.DownloadListener
{
	/**
	 * Localization context passed with every caption and message that this screen looks up.
	 */
	public final static String CAPTION_CONTEXT = "Friends";
	/**
	 * Static, so every instance of this activity shares it; it holds the server id of the friend
	 * most recently parsed, and the notes, schedule, share and message handlers build on it.
	 */
	static String friendServerId;
	String name;
	String email;
	String phone;
	/**
	 * Local rowid of the friend, taken from the intent; both the friends and friendCustomFields
	 * queries key on it.
	 */
	long friendId;
	boolean sharedSchedule = false;

	/**
	 * Plain-text values are HTML-encoded before they reach the template; a null value is passed on
	 * as null without encoding.
	 */
	private void parseAttribute(String attrName, String attrValue) {
		parseHtmlAttribute(attrName, attrValue == null ? null : TextUtils.htmlEncode(attrValue));
	}

	/**
	 * Inserts the value unchanged, so callers must pass ready-made HTML; the caption is localized
	 * with its own name as fallback, and each call appends one row to the main.attributes.row
	 * block.
	 */
	private void parseHtmlAttribute(String attrName, String attrHtml) {
		tpl.assign("ATTRNAME", SyncEngine.localizeString(this, attrName, attrName, CAPTION_CONTEXT));
		tpl.assign("ATTRVALUE", attrHtml);
		tpl.parse("main.attributes.row");
	}

	public void onCreate(Bundle savedInstanceState)
	{
		// "friend" names the template to load; gotTemplate is the callback that receives it.
		super.onCreate(savedInstanceState, "friend", CAPTION_CONTEXT);
	}

	@Override
	public void gotTemplate(Template template)
	{
		// tpl must be stored before ParseFriend starts, because the task writes every block into
		// it.
		tpl = template;

		new ParseFriend().execute();
	}

	@Override
	public void downloadsChanged() {}

	private class ParseFriend extends AsyncTask<Void,Void,Void>
	{
		@Override
		protected Void doInBackground(Void... voids)
		{
			final String abTitle = SyncEngine.localizeString(context, "Friend", "Friend", CAPTION_CONTEXT);
			// doInBackground runs off the UI thread, so the action bar title has to be posted back
			// to it.
			runOnUiThread(new Runnable() { public void run() {
				actionBar.setTitle(abTitle);
			}});

			setTimedAction("Friend");

			Bundle extras = getIntent().getExtras();
			friendId = extras.getLong("id");

			// The column indices used below follow this SELECT order: 0 firstName, 1 lastName, 2
			// company, 3 title, 4 phone, 5 email, 6 twitterProfile, 7 status, 8 serverId, 9
			// profileThumbUrl, 10 scheduleSharedByFriend, 11 shareSchedule, 12 facebookProfile, 13
			// linkedinProfile, 14 statusDate.
			Cursor friend = UserDatabase.getDatabase(context).rawQuery("SELECT firstName, lastName, company, title, phone, email, twitterProfile, status, serverId, profileThumbUrl, scheduleSharedByFriend, shareSchedule, facebookProfile, linkedinProfile, statusDate FROM friends WHERE rowid = ?", new String[] { Long.toString(friendId) });
			friend.moveToFirst();

			// Read before the try block, so the server id and the schedule flag are set even if
			// rendering fails later.
			friendServerId = friend.getString(8);
			sharedSchedule = friend.getInt(10) == 1;
			setTimedId(friendServerId);
			try
			{
				// The photo block is parsed only when the thumbnail URL is non-null, not blank,
				// and does not contain the text "null".
				if(!friend.isNull(9) && friend.getString(9).trim().length() > 0 && !friend.getString(9).contains("null"))
				{
					tpl.assign("IMG", TextUtils.htmlEncode(friend.getString(9)));
					tpl.parse("main.photo");
				}

				name = friend.getString(0) + " " + friend.getString(1);
				parseAttribute("Name", name);

				// Collects the localized captions already shown, so a custom field whose caption
				// matches one of them is not rendered a second time.
				List<String> parsedFields = new ArrayList<String>();
				parsedFields.add(SyncEngine.localizeString(context, "Name", "Name", CAPTION_CONTEXT));

				// Title (column 3) is rendered before company (column 2), so the display order
				// differs from the SELECT order.
				if (!friend.isNull(3) && friend.getString(3).trim().length() > 0) {
					parseAttribute("Title", friend.getString(3));
					parsedFields.add(SyncEngine.localizeString(context, "Title", "Title", CAPTION_CONTEXT));
				}

				if (!friend.isNull(2) && friend.getString(2).trim().length() > 0) {
					parseAttribute("Company", friend.getString(2));
					parsedFields.add(SyncEngine.localizeString(context, "Company", "Company", CAPTION_CONTEXT));
				}

				if (!friend.isNull(4) && friend.getString(4).trim().length() > 0)
				{
					parseAttribute("Phone", friend.getString(4));
					parsedFields.add(SyncEngine.localizeString(context, "Phone", "Phone", CAPTION_CONTEXT));
					// Kept for exportFriends; it stays null when the column is empty.
					phone = friend.getString(4);
				}
				if (!friend.isNull(7) && friend.getString(7).trim().length() > 0) {
					String status = friend.getString(7);
					// A statusDate such as one in the form "yyyy/MM/dd HH:mm:ss Z" is turned into
					// epoch milliseconds, so a status "Busy" becomes something like "Busy (5
					// minutes ago)".
					if ( !friend.isNull(14) ) {
						try {
							SimpleDateFormat serverDf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
							long statusDate = serverDf.parse(friend.getString(14)).getTime();
							status += " ("+DateUtils.getRelativeTimeSpanString(statusDate)+")";
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					parseAttribute("Status", status);
					parsedFields.add(SyncEngine.localizeString(context, "Status", "Status", CAPTION_CONTEXT));
				}
				if (!friend.isNull(5) && friend.getString(5).trim().length() > 0)
				{
					parseAttribute("Email", friend.getString(5));
					parsedFields.add(SyncEngine.localizeString(context, "Email", "Email", CAPTION_CONTEXT));
					// Kept for the mailto handler and for export.
					email = friend.getString(5);
				}
				if (!friend.isNull(6) && friend.getString(6).trim().length() > 0)
				{
					parseAttribute("Twitter", friend.getString(6));
					parsedFields.add(SyncEngine.localizeString(context, "Twitter", "Twitter", CAPTION_CONTEXT));
				}

				// Unlike the plain fields, this check does not trim and rejects only the exact
				// text "null"; the stored HTML is parsed, bare web URLs are linkified, and the
				// result is re-serialized and inserted without encoding.
				if (!friend.isNull(friend.getColumnIndex("facebookProfile")) && friend.getString(friend.getColumnIndex("facebookProfile")).length() > 0 && ! friend.getString(friend.getColumnIndex("facebookProfile")).equals("null")) {
					Spannable facebookText = new SpannableString(Html.fromHtml(friend.getString(friend.getColumnIndex("facebookProfile"))));
					Linkify.addLinks(facebookText, Linkify.WEB_URLS);
					parseHtmlAttribute("Facebook", Html.toHtml(facebookText));
					parsedFields.add(SyncEngine.localizeString(context, "Facebook", "Facebook", CAPTION_CONTEXT));
				}

				if (!friend.isNull(friend.getColumnIndex("linkedinProfile")) && friend.getString(friend.getColumnIndex("linkedinProfile")).length() > 0 && ! friend.getString(friend.getColumnIndex("linkedinProfile")).equals("null")) {
					Spannable linkedInText = new SpannableString(Html.fromHtml(friend.getString(friend.getColumnIndex("linkedinProfile"))));
					Linkify.addLinks(linkedInText, Linkify.WEB_URLS);
					parseHtmlAttribute("LinkedIn", Html.toHtml(linkedInText));
					parsedFields.add(SyncEngine.localizeString(context, "LinkedIn", "LinkedIn", CAPTION_CONTEXT));
				}

				// Custom fields are keyed by the local rowid, not by the server id.
				Cursor customFields = UserDatabase.getDatabase(context).rawQuery("SELECT name, value FROM friendCustomFields WHERE friendId = ?", new String[] { Long.toString(friendId) });
				while ( customFields.moveToNext() ) {
					// A field is rendered only if it has a profile field definition and a
					// non-blank value, and only if its caption was not already shown above.
					JSONObject fieldDefinition = MyProfile.getProfileField(context, customFields.getString(0));
					if ( fieldDefinition != null && !customFields.isNull(1) && customFields.getString(1).trim().length() > 0 ) {
						String caption = fieldDefinition.optString("caption");
						if ( !parsedFields.contains(caption) ) {
							parseAttribute(caption, customFields.getString(1));
						}
					}
				}
				customFields.close();

				// The attributes block is closed only after all its rows have been parsed.
				tpl.parse("main.attributes");

				tpl.assign("SHARETEXT", SyncEngine.localizeString(context, "Share Schedule", "Share your schedule", CAPTION_CONTEXT));
				// This link carries the local rowid, but the shareschedule handler ignores the
				// URL's contents and uses friendServerId.
				tpl.assign("SHAREURL", "shareschedule://" + friendId);
				// shareSchedule (column 11) is the user's own sharing setting; the "active" class
				// sets the toggle's first state, which the shareschedule handler later flips with
				// jQuery.
				if ( friend.getInt(11) == 1 ) {
					tpl.assign("ACTIVE", "active");
				} else {
					tpl.assign("ACTIVE", "");
				}
				tpl.parse("main.sharetoggle");

				tpl.assign("FRIENDNOTEURL", "notes://" + friendServerId);
				tpl.parse("main.friendnotes");

				tpl.assign("VIEWSCHURL", "viewschedule://" + friendServerId);
				tpl.parse("main.viewschedule");

				tpl.assign("ADDTOADDRURL", "export://" + friendServerId);
				tpl.parse("main.addtoaddressbook");

				tpl.assign("REMOVEURL", "remove://" + friendServerId);
				tpl.parse("main.removefriend");
			} catch (Exception e) { e.printStackTrace(); }

			friend.close();

			return null;
		}
		public void onPostExecute(Void v) {
			// Runs on the UI thread after all blocks are assigned, so the page is rendered once
			// with the complete content.
			finishParsingTemplate();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if(resultCode == SendMessage.RESULT_SENT)
			message("Message sent successfully");
		else if(resultCode == RESULT_OK)
			message("There was an error sending your message");
	}

	private void message(String message)
	{
		// A friends sync follows every message.
		Toast.makeText(this, SyncEngine.localizeString(this, message, message, CAPTION_CONTEXT), Toast.LENGTH_SHORT).show();

		SyncEngine.updateFriendsSync(this, null);
	}

	protected boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// Defaults to true; only the final else branch lets the superclass decide.
		boolean handled = true;

		System.out.println(url);

		if(url.startsWith("message://"))
		{
			// Only the part before the first ':' is used as the recipient's server id.
			String[] params = url.substring("message://".length()).split(":");
			final String serverId = params[0];

			Intent i = new Intent(this, SendMessage.class);
			i.putExtra("id", serverId);
			startActivityForResult(i, 0);
		}
		else if(url.startsWith("remove://"))
		{
			removeFriend(url);
		}
		else if(url.startsWith("notes://")) {
			Intent i = new Intent(context, Notes.class);
			i.putExtra("linkedId", friendServerId);
			i.putExtra("linkedName", name);
			i.putExtra("type", "friend");
			startActivity(i);
		}
		else if(url.startsWith("mailto:"))
		{
			AccountManager am = AccountManager.get(this);
    		// The send chooser opens only when at least one Google account exists; the address
    		// comes from the parsed email field, not from the mailto URL.
    		Account[] account = am.getAccountsByType("com.google");
    		if(account.length > 0) {
    			Intent i = new Intent(Intent.ACTION_SEND);
	      		i.setType("text/html");
	      		i.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
	      	    startActivity(Intent.createChooser(i,"Email:"));
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
 	  			builder.setTitle(SyncEngine.localizeString(this, "No Mail Accounts", "No Mail Accounts", CAPTION_CONTEXT));
 	  			builder.setMessage(SyncEngine.localizeString(this, "You need an email account configured on your device to email your friends.", "You need an email account configured on your device to email your friends.", CAPTION_CONTEXT));
                // The listener does nothing, so OK just dismisses the dialog.
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int id) {
                		
                	} 	  				
 	  			});
	  			builder.setCancelable(true);
	  			builder.show();
			}

		}
		else if(url.startsWith("notes://")) {
			Intent i = new Intent(context, Notes.class);
			i.putExtra("linkedId", friendServerId);
			i.putExtra("type", "friend");
			startActivity(i);
		}		
		else if(url.startsWith("viewschedule://")) {
			// Uses the flag read during parsing, so a change on the server shows only after the
			// page is parsed again.
			if ( sharedSchedule ) {
				Intent i = new Intent(context, FriendSchedule.class);
				i.putExtra("friendserverid", friendServerId);
				startActivity(i);				
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
	  			builder.setTitle(SyncEngine.localizeString(this, "Schedule not Shared", "Schedule not Shared", CAPTION_CONTEXT));
	  			builder.setMessage(SyncEngine.localizeString(this, "scheduleNotSharedMessage", "In order to access your friend's schedule, they must allow access to it on their friends page. If they only recently allowed you access to their schedule, try refreshing on the friends page and trying again.", CAPTION_CONTEXT));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int id) {
                		
                	}
	  				
	  			});
	  			builder.setCancelable(true);
	  			builder.show();	  			
			}
		}
		else if(url.startsWith("shareschedule://")) {
			// Reads the current value from the database instead of the page, flips it (0 to 1 adds
			// 'active', 1 to 0 removes it), and updates the button through JavaScript so the page
			// does not reload.
			Cursor friend = UserDatabase.getDatabase(this).rawQuery("SELECT shareSchedule FROM friends WHERE serverId = ?", new String[]{ friendServerId });
			friend.moveToFirst();
			if ( friend.getInt(0) == 0 ) {
				UserDatabase.getDatabase(this).execSQL("UPDATE friends SET shareSchedule = 1 WHERE serverId = ?",
						new String[] { friendServerId });
				webView.loadUrl("javascript:$('#toggle-share').addClass('active');");
			} else {
				UserDatabase.getDatabase(this).execSQL("UPDATE friends SET shareSchedule = 0 WHERE serverId = ?",
						new String[] { friendServerId });
				webView.loadUrl("javascript:$('#toggle-share').removeClass('active');");
			}
			friend.close();
		}
		else if(url.startsWith("export://")) {
			exportDialog();
		}
		else
			handled = super.shouldOverrideUrlLoading(view, url);

		return handled;
	}

	/**
	 * Shows a progress dialog, calls the server's defriend endpoint with a GET, and counts the
	 * removal as done only when the response body is exactly "OK".
	 */
	private class RemoveFriendTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog pd;
		private String serverId;

		public RemoveFriendTask(String serverId) {
			this.serverId = serverId;
		}

		protected void onPreExecute()
		{
			pd = ProgressDialog.show(FriendDetail.this, SyncEngine.localizeString(FriendDetail.this, "Removing Friend...", "Removing Friend...", CAPTION_CONTEXT), "");
		}
		@Override
		protected Boolean doInBackground(Void... voids) {
			// The request identifies the device by its ANDROID_ID and install id, and the friend
			// by serverId; all are appended to the query string as they are.
			String uid = Settings.System.getString(getContentResolver(), Settings.System.ANDROID_ID);
			String requestUrl = "https://" + SyncEngine.getServerUrl(FriendDetail.this) + "/" + SyncEngine.abbreviation(FriendDetail.this) + "/android/defriend?device_id=" + uid + "&friend_id=" + this.serverId + "&install_id=" + Installation.id(FriendDetail.this);
			try {
				URL u = new URL(requestUrl);
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
				// Connecting may take up to 10 seconds and reading the response up to 60 seconds
				// before an exception returns false.
				c.setConnectTimeout(10000);
				c.setReadTimeout(60000);
				c.setRequestMethod("GET");
				c.connect();
				StringBuilder sb = new StringBuilder();
				InputStream in = c.getInputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = in.read(buffer)) > 0)
				{
					for(int i = 0; i < len; i++) {
						// Each byte is cast to a char, so the body is treated as single-byte text;
						// a reply like "OK\n" does not equal "OK" and returns false.
						sb.append((char)buffer[i]);
					}
				}

				if ( sb.toString().equals("OK") ) {
					// On success the local friend list is refreshed before the result goes back to
					// the UI thread.
					SyncEngine.updateFriends(context);
					return true;
				} else {
					return false;
				}
			} catch (Exception exc) { exc.printStackTrace(); return false; }
		}

		protected void onPostExecute(Boolean result)
		{
			// The progress dialog is dismissed before the result dialog is shown.
			if(pd != null || pd.isShowing())
				pd.cancel();
				if ( result )
					showRemovalSuccess();
				else
					showRemovalError();
		}
	}

	private void showRemovalSuccess() {
		AlertDialog.Builder present = new AlertDialog.Builder(this);
	    present.setTitle(SyncEngine.localizeString(this, "Success", "Success", CAPTION_CONTEXT));
	    present.setMessage(SyncEngine.localizeString(this, "friendRemoved", "This friend has been successfully removed.", CAPTION_CONTEXT));
	    present.setNegativeButton(SyncEngine.localizeString(this, "OK", "OK", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	// OK finishes this activity and returns to the previous screen.
		    	finish();
		    }
	    });
	    present.create().show();
	}

	private void showRemovalError() {
		AlertDialog.Builder present = new AlertDialog.Builder(this);
	    present.setTitle(SyncEngine.localizeString(this, "Error", "Error", CAPTION_CONTEXT));
	    present.setMessage(SyncEngine.localizeString(this, "Error communicating it with the server, please try again.", "Error communicating it with the server, please try again.", CAPTION_CONTEXT));
	    // A null listener means the button only dismisses the dialog.
	    present.setNegativeButton(SyncEngine.localizeString(this, "OK", "OK", CAPTION_CONTEXT), null);
	    present.create().show();
	}

	private void exportDialog() { // prompt user to export, then exportFriends()
		AlertDialog.Builder exportDialog = new AlertDialog.Builder(this);
		exportDialog.setTitle(SyncEngine.localizeString(this, "Add to Address Book", "Add to Address Book", CAPTION_CONTEXT));
		exportDialog.setMessage(SyncEngine.localizeString(this, "addContactCheck", "Would you like to add this friend to your address book?", CAPTION_CONTEXT));
		exportDialog.setPositiveButton(SyncEngine.localizeString(this, "Yes", "Yes", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				exportFriends();
			}
		});
		exportDialog.setNegativeButton(SyncEngine.localizeString(this, "No", "No", CAPTION_CONTEXT), null);
		exportDialog.show();
	}

	/* export friend's data to device contacts */
	private void exportFriends() {
		// Any of name, email or phone may be null when the friend's row had no value for it.
		ContactInfo info = new ContactInfo();
		info.setDisplayName(name);
		info.setEmailAddress(email);
		info.setPhoneNumber(phone);
		ContactAbstractor.getInstance().saveContact(FriendDetail.this, info);
		Toast.makeText(this,SyncEngine.localizeString(this, "Exported to Address Book", "Exported to Address Book", CAPTION_CONTEXT), Toast.LENGTH_SHORT).show();
	}

	private void removeFriend(String url) {
		String[] params = url.substring("remove://".length()).split(":");
		final String serverId = params[0];
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(SyncEngine.localizeString(this, "Remove Friend", "Remove Friend", CAPTION_CONTEXT));
		builder.setMessage(SyncEngine.localizeString(this, "friendRemovalCheck", "Would you like to remove this friend?", CAPTION_CONTEXT));
	    builder.setPositiveButton(SyncEngine.localizeString(this, "Yes", "Yes", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		new RemoveFriendTask(serverId).execute();
	        }
	    });
	    builder.setNegativeButton(SyncEngine.localizeString(this, "No", "No", CAPTION_CONTEXT), null);
	    builder.create().show();
	}
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps repeated prepare calls from adding the Message item again.
		menu.clear();

    	MenuItem message = menu.add("Message");
        message.setIcon(Utils.getActionBarDrawable(this, R.drawable.messages));
        MenuItemCompat.setShowAsAction(message, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // The item is matched by its title text, so this string must stay equal to the one added
        // in onPrepareOptionsMenu.
        if (item.getTitle().equals("Message")) {
        	// SendMessage starts only after the connectivity check reports a connection; its
        	// result then arrives in onActivityResult.
        	ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener() {
        		public void onConnectionEstablished() {
        			Intent i = new Intent(context, SendMessage.class);
        			i.putExtra("id", friendServerId);
        			startActivityForResult(i, 0);
        		}
        	});
            handled = true;
        } else handled = super.onOptionsItemSelected(item);

        return handled;
    }
}
