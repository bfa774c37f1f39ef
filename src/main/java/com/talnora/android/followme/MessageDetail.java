package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.npe.R;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class MessageDetail extends FMTemplateTheme {
	long messageDate;
	String messageSubject;
	String messageBody;
	String fromAttendeeId;
	String serverId;
	private String fromAttendee;
	/**
	 * Starts as the id extra and is then replaced by the rowid of the loaded row; the reply action
	 * passes it to messageReply.
	 */
	private long rowid;
	String friendFirstName;
	String friendLastName;
	private String friendRowId;
	String friendServerId;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "message");
		setTimedAction("Message View");
		
	}
	
	@Override
	public void gotTemplate(Template myTemplate) {
		tpl = myTemplate;
		// Database work and template filling run off the UI thread, and finishParsingTemplate
		// follows in onPostExecute.
		new ParseMessage().execute();
	}
	
	private class ParseMessage extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			final String abTitle = SyncEngine.localizeString(context, "Message");
			// doInBackground does not run on the UI thread, so the action bar title is set through
			// runOnUiThread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					actionBar.setTitle(abTitle);
				}
			});
			Bundle extras = getIntent().getExtras();
			
			rowid = extras.getLong("id");
			
			// Falls back to an empty string when absent so the queries can still bind it; a row
			// matches on either rowid or serverId.
			serverId = "";
			if(extras.getString("serverId") != null) {
				serverId = extras.getString("serverId");
			}
			
			// The message is flagged read before it is loaded, using the same rowid-or-serverId
			// match as the query.
			UserDatabase.getDatabase(context).execSQL("UPDATE userMessages SET read = 1 WHERE rowId = ? OR serverId = ?", new String[] {Long.toString(rowid), serverId });
			Cursor message = UserDatabase
					.getDatabase(context)
					.rawQuery(
							"SELECT fromAttendeeId, date, fromExhibitorId, message, subject, rowid, serverId FROM userMessages WHERE rowid = ? OR serverId = ?",
							new String[] { Long.toString(rowid), serverId });
			message.moveToFirst();

			fromAttendee = message.getString(0);
			rowid = message.getLong(5);
			setTimedId(message.getString(6));
			friendServerId = message.getString(0);
				
			Cursor friend = UserDatabase.getDatabase(context).query("friends", new String[] {"firstName", "lastName", "rowId"}, "serverId = ?", new String[] {String.valueOf(friendServerId)}, null, null, null);
			// A message from an exhibitor has no sender among the friends.
			boolean fromFriend = friend.moveToFirst();
			String fromExhibitorId = message.getString(2);
			friendRowId = fromFriend ? friend.getString(2) : null;
			// A blank or whitespace-only subject or body stays null, and its block is then skipped
			// below.
			if(!message.isNull(4) && message.getString(4).trim().length() > 0) {
				messageSubject = message.getString(4);
			}
			
			messageDate = message.getLong(1);
			if(!message.isNull(3) && message.getString(3).trim().length() > 0) {
				messageBody = message.getString(3);
			}
			fromAttendeeId = message.getString(0);
			friendFirstName = fromFriend ? friend.getString(0) : null;
			friendLastName = fromFriend ? friend.getString(1) : null;
			
			message.close();
			friend.close();
	
			
			// Each attribute row is filled by assigning ATTRNAME and ATTRVALUE and then parsing
			// main.attributes.row; main.attributes is parsed after all its rows.
			tpl.assign("ATTRNAME", SyncEngine.localizeString(context, "From"));
			
			
			if (fromFriend) {
				tpl.assign("ATTRVALUE", "<a href=\"friend://" + htmlText(fromAttendeeId) + "\">" + htmlText(friendFirstName) + " " + htmlText(friendLastName) + "</a>");
			} else {
				// Otherwise the sender is the exhibitor, linked to its page.
				Cursor exhibitor = FMDatabase.getDatabase(context).rawQuery("SELECT rowid, name FROM exhibitors WHERE serverId = ?", new String[] {String.valueOf(fromExhibitorId)});
				// An unknown exhibitor gives an empty value instead of a link.
				tpl.assign("ATTRVALUE", exhibitor.moveToFirst() ? "<a href=\"exhibitor://" + exhibitor.getLong(0) + "\">" + htmlText(exhibitor.getString(1)) + "</a>" : "");
				exhibitor.close();
			}
			tpl.parse("main.attributes.row");
			
			if(messageSubject != null) {
				tpl.assign("ATTRNAME", SyncEngine.localizeString(context, "Subject"));
				tpl.assign("ATTRVALUE", htmlText(messageSubject));
				tpl.parse("main.attributes.row");
			}
			
			SimpleDateFormat format;
			// Follows the device's 24-hour setting, each choice with a localizable pattern and a
			// built-in default.
			if(DateFormat.is24HourFormat(context)) {
				format = new SimpleDateFormat(SyncEngine.localizeString(context, "dateTimeFormatString24", "EEEE, MMM d HH:mm"));
			}else {
				format = new SimpleDateFormat(SyncEngine.localizeString(context, "dateTimeFormatString", "EEEE, MMM d h:mm a"));
			}
		
			format.setTimeZone(FMDatabase.getTimeZone(context));
			tpl.assign("ATTRNAME", SyncEngine.localizeString(context, "Date"));
			// The date column holds seconds, while java.sql.Date takes milliseconds, so a stored
			// 60 becomes 60,000.
			tpl.assign("ATTRVALUE", format.format(new Date(messageDate*1000)));
			tpl.parse("main.attributes.row");

			tpl.parse("main.attributes");
		
			if(messageBody != null) {
				tpl.assign("MSGBODY", Utils.convertPlainTextToHtml(context, messageBody, 2));
				tpl.parse("main.msgbody");
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void v) {
			finishParsingTemplate();
		}
		
	}
	
	/**
	 * Escapes text for embedding in the page HTML; null passes through as null.
	 */
	private static String htmlText(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}
	
	
	/**
	 * Looks up the sender and subject of the given row and opens SendMessage addressed to that
	 * sender. The localized "Re: " is prefixed unless already present, so "Lunch" becomes "Re:
	 * Lunch" while "Re: Lunch" stays as it is.
	 */
	public void messageReply(long rowid) {
		String friendId;
		String friendMessageSubject;

		Cursor message = UserDatabase.getDatabase(this).rawQuery("SELECT fromAttendeeId, subject, message, date FROM userMessages WHERE rowId = ?", new String[] {String.valueOf(rowid)});
		message.moveToFirst();
		friendId = message.getString(message.getColumnIndex("fromAttendeeId"));
		friendMessageSubject = message.getString(message.getColumnIndex("subject"));
		message.close();
		// A message without a subject is answered with the prefix alone.
		if (friendMessageSubject == null)
			friendMessageSubject = "";
		Intent i = new Intent(this, SendMessage.class);
		
		i.putExtra("id", friendId);

		String subject = "";
		if(!friendMessageSubject.startsWith(SyncEngine.localizeString(this, "Re") + ": "))
			subject = SyncEngine.localizeString(this, "Re") + ": ";
		subject += friendMessageSubject;
		i.putExtra("subject", subject);
		startActivityForResult(i, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SendMessage.RESULT_SENT counts as success, while a plain RESULT_OK is reported as a
		// failure.
		if (resultCode == SendMessage.RESULT_SENT) {
			message("Message sent successfully");
		} else if(resultCode == RESULT_OK){
			message("There was an error sending your message");
		}
	}
	
	/**
	 * Shows the localized text and then starts a friends sync.
	 */
	private void message(String message) {
		Toast.makeText(this, SyncEngine.localizeString(this, message), Toast.LENGTH_SHORT).show();
		SyncEngine.updateFriendsSync(this, null);
	}
	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean returnValue = true;
		Uri urlUri = Uri.parse(url);
		
		// The friend is looked up by the stored friendServerId, not by the id in the URL; other
		// schemes are handed to the superclass.
		if(urlUri.getScheme().equals("friend")) {
			Intent i = new Intent(this, FriendDetail.class);
			Cursor friendCursor = UserDatabase.getDatabase(this)
					.rawQuery("SELECT rowId FROM friends WHERE serverId = ?",
							new String[] { friendServerId });
			friendCursor.moveToFirst();
			i.putExtra("id", friendCursor.getLong(0));
			friendCursor.close();
			startActivity(i);
		} else {
			
			returnValue = super.shouldOverrideUrlLoading(view, url);
		}
		
		return returnValue;
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time, and its one "Message" item is matched by that literal
		// title in onOptionsItemSelected.
		menu.clear();
		MenuItem message = menu.add("Message");
		message.setIcon(Utils.getActionBarDrawable(this, R.drawable.messages));
		MenuItemCompat.setShowAsAction(message, MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;
		if (item.getTitle().equals("Message")) {
			// The reply opens only once the connectivity check reports a connection.
			ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener() {
				@Override
				public void onConnectionEstablished() {
					messageReply(rowid);
				}
			});
			returnValue = true;
		} else {
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}
}
