/*
 * Shows one person's record from the local "people" table as a templated web page and handles the
 * two in-page actions it can offer: copying the person into the device contacts and sending a
 * friend request. When the template arrives through gotTemplate, ParsePerson fills its blocks on a
 * background thread and then hands off to finishParsingTemplate. That pass also leaves state for
 * the link handlers: the name, email, phone, company and title fields for addToContacts, and
 * attendeeId for FriendRequest. The copytodevice and friendrequest links only reach the page when
 * ParsePerson's conditions hold, so each handler relies on the state written in that same pass.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.webkit.WebView;

import com.talnora.android.followme.DataTypes.Attribute;
import com.talnora.android.followme.Template.Template;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonDetail extends FMTemplateTheme {

	/**
	 * Passed as the localization context to every localizeString call in this class and its inner
	 * tasks.
	 */
	public static final String CAPTION_CONTEXT = "People";
	
	/**
	 * These five stay null unless ParsePerson rendered the add-to-contacts link; addToContacts
	 * reads them and skips the rows whose value is null.
	 */
	String name;
	String email;
	String phone;
	String company;
	String title;

	/**
	 * Set only when the friend-request link is rendered; the friendrequest handler passes it to
	 * FriendRequest.
	 */
	String attendeeId;
	
	/**
	 * Set by parseAttribute and the address step; when true the enclosing main.attributes block is
	 * parsed. The Name row always goes through parseAttribute, so it is true by the time
	 * ParsePerson checks it.
	 */
	boolean hasAttributes;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Asks the base class for the "person" template; it arrives later through gotTemplate.
		super.onCreate(savedInstanceState, "person", CAPTION_CONTEXT);
	}

	/**
	 * Returns true for the two app-scheme links so the WebView does not navigate; any other URL
	 * goes to the base class.
	 */
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith(SyncEngine.urlscheme(this) + "://copytodevice")) {
			addToContacts();
		} else if (url.startsWith(SyncEngine.urlscheme(this) + "://friendrequest")) {
			// Friend requests need a filled-out profile; without one the user is offered the
			// profile screen instead.
			if (MyProfile.profileFilledOut(this)) {
				// The request starts only once the connectivity check reports a connection.
				ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener() {
					public void onConnectionEstablished() {
						new FriendRequest(PersonDetail.this).execute(attendeeId);
					}
				});
			} else {
				// The dialog is not cancelable, so the user must choose: Not Now only closes it,
				// My Profile opens the profile screen.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(SyncEngine.localizeString(this, "noProfileText", "You must fill our your profile before you can use the friends feature within this application.", CAPTION_CONTEXT))
						.setTitle(SyncEngine.localizeString(this, "mustFillOutProfileTitle", "Profile Empty", CAPTION_CONTEXT))
						.setCancelable(false).setTitle(SyncEngine.localizeString(this, "Your Profile", "Your Profile", CAPTION_CONTEXT))
						.setNegativeButton(SyncEngine.localizeString(this, "Not Now", "Not Now", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setPositiveButton(SyncEngine.localizeString(this, "My Profile", "My Profile", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startActivity(new Intent(getApplicationContext(), MyProfile.class));
					}
				});
				
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else {
			return super.shouldOverrideUrlLoading(view, url);
		}
		return true;
	}
	
	@Override
	public void gotTemplate(Template template) {
		// tpl must be set before ParsePerson starts, because the background pass assigns into it.
		tpl = template;
		
		new ParsePerson().execute();
	}
	
	/**
	 * Reads one person row and fills the template blocks off the UI thread; onPostExecute then
	 * calls finishParsingTemplate on the UI thread.
	 */
	private class ParsePerson extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... voids) {
			final String abTitle = SyncEngine.localizeString(context, "Person", "Person", CAPTION_CONTEXT);
			
			// The action bar may only be touched on the UI thread, so the title is posted from the
			// background task.
			runOnUiThread(new Runnable() {
				public void run() {
					actionBar.setTitle(abTitle);
				}
			});
			
			setTimedAction("Person Detail");
			
			// The "id" extra is the rowid of the people row. The projection order fixes the
			// indexes used below: 0 name, 1 title, 2 company, 3 bio, 4–9 address parts, 10 email,
			// 11 phone, 12 photoUrl, 13 attendee_id, 14 serverId, 15–17 twitter, facebook,
			// linkedin.
			Bundle extras = getIntent().getExtras();
			long id = extras.getLong("id");
			Cursor person = FMDatabase.getDatabase(context).query("people",
					new String[] {"name", "title", "company", "bio", "address1", "address2", "city", "state",
								  "zip", "country", "email", "phone", "photoUrl", "attendee_id", "serverId",
								  "twitter", "facebook", "linkedin"},
					"rowid = ?",
					new String[] {Long.toString(id)},
					null, null, null);
			person.moveToFirst();
	
			// serverId becomes the id of the timed action started just above.
			setTimedId(person.getString(14));
			
			// With a cached local copy, a second lookup with true supplies the URL shown;
			// otherwise the remote URL is shown and caching of it is started.
			if (!person.isNull(12)) {
				if (ImageCaching.localURLForURL(context, person.getString(12), false) != null)
					tpl.assign("PHOTOSRC", ImageCaching.localURLForURL(context, person.getString(12), true).toString());
				else {
					tpl.assign("PHOTOSRC", person.getString(12));
					ImageCaching.cacheURL(context, person.getString(12), null);
				}
				tpl.parse("main.photo");
			}
			
			// Values passed to parseAttribute are inserted as given, so each is HTML-encoded or
			// built as markup first.
			parseAttribute("Name", TextUtils.htmlEncode(person.getString(0)));
			List<String> parsedFields = new ArrayList<String>();
			parsedFields.add(SyncEngine.localizeString(context, "Name", "Name", CAPTION_CONTEXT));
			// Each optional field is rendered only when non-null and non-blank after trimming.
			if (!person.isNull(10) && person.getString(10).trim().length() > 0) {
				String emailText = TextUtils.htmlEncode(person.getString(10));
				parseAttribute("Email", "<a href=\"mailto:" + emailText + "\">" + emailText + "</a>");
				parsedFields.add(SyncEngine.localizeString(context, "Email", "Email", CAPTION_CONTEXT));
			}
			if (!person.isNull(1) && person.getString(1).trim().length() > 0) {
				parseAttribute("Title", TextUtils.htmlEncode(person.getString(1)));
				parsedFields.add(SyncEngine.localizeString(context, "Title", "Title", CAPTION_CONTEXT));
			}
			if (!person.isNull(2) && person.getString(2).trim().length() > 0) {
				parseAttribute("Company", TextUtils.htmlEncode(person.getString(2)));
				parsedFields.add(SyncEngine.localizeString(context, "Company", "Company", CAPTION_CONTEXT));
			}
			if (!person.isNull(11) && person.getString(11).trim().length() > 0) {
				// The tel: target drops spaces while the shown text keeps them, e.g. "555 0100"
				// links to tel:5550100 and displays "555 0100".
				parseAttribute("Phone", "<a href=\"tel:" + TextUtils.htmlEncode(person.getString(11).replaceAll(" ", "")) + "\">" + TextUtils.htmlEncode(person.getString(11)) + "</a>");
				parsedFields.add(SyncEngine.localizeString(context, "Phone", "Phone", CAPTION_CONTEXT));
			}
			if (!person.isNull(15) && person.getString(15).trim().length() > 0) {
				String twitterText = TextUtils.htmlEncode(person.getString(15));
				parseAttribute("Twitter", "<a href=\"https://twitter.com/" + twitterText + "\">" + twitterText + "</a>");
				parsedFields.add(SyncEngine.localizeString(context, "Twitter", "Twitter", CAPTION_CONTEXT));
			}
			if (!person.isNull(16) && person.getString(16).trim().length() > 0) {
				// The stored value is read as HTML, web URLs in its text are turned into links,
				// and the result is written back as HTML, so bare URLs become anchors.
				Spannable facebookText = new SpannableString(Html.fromHtml(person.getString(16)));
				Linkify.addLinks(facebookText, Linkify.WEB_URLS);
				parseAttribute("Facebook", Html.toHtml(facebookText));

				parsedFields.add(SyncEngine.localizeString(context, "Facebook", "Facebook", CAPTION_CONTEXT));
			}
			if (!person.isNull(17) && person.getString(17).trim().length() > 0) {
				Spannable linkedInText = new SpannableString(Html.fromHtml(person.getString(17)));
				Linkify.addLinks(linkedInText, Linkify.WEB_URLS);
				parseAttribute("LinkedIn", Html.toHtml(linkedInText));
		
				parsedFields.add(SyncEngine.localizeString(context, "LinkedIn", "LinkedIn", CAPTION_CONTEXT));
			}
			
			// Custom attributes: names already covered by the static profile fields and empty
			// values are skipped; the caption and formatting come from the profile field
			// definition when one exists.
			List<String> staticFields = MyProfile.getStaticFieldNames();
			for (Attribute attribute : Utils.getAttributes(context, "person", id)) {
				if (staticFields.contains(attribute.name) || attribute.value == null || attribute.value.length() == 0)
					continue;
				
				String caption;
				String value;
				boolean valueIsHtml = false;
				try {
					JSONObject fieldDefinition = MyProfile.getProfileField(context, attribute.name);
					value = attribute.value;
					caption = attribute.name;
					if (fieldDefinition != null) {
						caption = fieldDefinition.getString("caption");
						// Multiselect values are stored as array text; stripping brackets and
						// quotes leaves a comma list, e.g. ["A","B"] becomes A,B.
						if ("multiselect".equals(fieldDefinition.getString("type"))) {
							// remove brackets and quotes
							value = value.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\"", "");
						}
						// Multiline values become HTML here, so they are not encoded again below.
						if ("multiline".equals(fieldDefinition.getString("type"))) {
							value = Utils.convertPlainTextToHtml(context, value, 2);
							valueIsHtml = true;
						}
					}
				} catch (JSONException e) {
					// On any JSON error the raw name and value are used and the value is encoded
					// as plain text.
					caption = attribute.name;
					value = attribute.value;
					valueIsHtml = false;
				}
				
				// These rows bypass parseAttribute, so the caption is not localized and
				// hasAttributes is left unchanged.
				tpl.assign("ATTRNAME", TextUtils.htmlEncode(caption));
				tpl.assign("ATTRVALUE", valueIsHtml ? value : TextUtils.htmlEncode(value));
				tpl.parse("main.attributes.row");
			}
			
			// Address parts are joined with <br>, blank parts skipped and no separator before the
			// first one, e.g. address1 "1 Main St" and city "Springfield" with the rest blank give
			// "1 Main St<br>Springfield".
			StringBuilder address = new StringBuilder();
			if (!person.isNull(4) && person.getString(4).trim().length() > 0)
				address.append(TextUtils.htmlEncode(person.getString(4)));
			if (!person.isNull(5) && person.getString(5).trim().length() > 0)
				address.append(address.length() > 0 ? "<br>" : "").append(TextUtils.htmlEncode(person.getString(5)));
			if (!person.isNull(6) && person.getString(6).trim().length() > 0)
				address.append(address.length() > 0 ? "<br>" : "").append(TextUtils.htmlEncode(person.getString(6)));
			if (!person.isNull(7) && person.getString(7).trim().length() > 0)
				address.append(address.length() > 0 ? "<br>" : "").append(TextUtils.htmlEncode(person.getString(7)));
			if (!person.isNull(8) && person.getString(8).trim().length() > 0)
				address.append(address.length() > 0 ? "<br>" : "").append(TextUtils.htmlEncode(person.getString(8)));
			if (!person.isNull(9) && person.getString(9).trim().length() > 0)
				address.append(address.length() > 0 ? "<br>" : "").append(TextUtils.htmlEncode(person.getString(9)));
			if (address.length() > 0) {
				hasAttributes = true;
				parseAttribute("Address", address.toString());
			}
			
			// The enclosing block is parsed only after all of its rows were added.
			if (hasAttributes)
				tpl.parse("main.attributes");
			
			boolean isFriend = false;
			// The person counts as a friend when their attendee_id matches a serverId in the
			// friends table.
			if (!person.isNull(13)) {
				isFriend = UserDatabase.queryHasResults(context, "SELECT rowId FROM friends WHERE serverId = ?", new String[] {person.getString(13)});
			}
			
			// The add-to-contacts link appears when the feature is enabled or the person is a
			// friend, and the attendee_id is present and differs from the FMID stored in Prefs;
			// the contact fields are captured here for addToContacts.
			if ((SyncEngine.isFeatureEnabled(context, "attendeesAddToContacts", false) || isFriend)
					&& !person.isNull(13) && !person.getString(13).equals(ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE).getString("FMID", ""))) {
				name = person.getString(0);
				email = person.getString(10);
				phone = person.getString(11);
				company = person.getString(2);
				title = person.getString(1);

				tpl.assign("ADDTOADDRURL", SyncEngine.urlscheme(context) + "://copytodevice");
				tpl.parse("main.addtoaddressbook");
			}
			
			// The friend-request link needs the friends feature, an attendee_id different from the
			// stored FMID, and a person who is not yet a friend.
			if (SyncEngine.isFeatureEnabled(context, "friends", false) && !person.isNull(13) &&
					!person.getString(13).equals(ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE).getString("FMID", "")) &&
					!isFriend) {
				attendeeId = person.getString(13);
				tpl.assign("REQUESTFRIENDURL", SyncEngine.urlscheme(context) + "://friendrequest");
				tpl.parse("main.requestfriend");
			}
			
			if (!person.isNull(3) && person.getString(3).trim().length() > 0) {
				// The bio is plain text converted to HTML before insertion.
				tpl.assign("BIO", Utils.convertPlainTextToHtml(context, person.getString(3), 2));
				tpl.parse("main.bio");
			}
			
			// Closed only after every column read above.
			person.close();
			
			return null;
		}
		
		public void onPostExecute(Void v) {
			finishParsingTemplate();
		}
	}
	
	/**
	 * Sends a GET to the server's friends/request endpoint with myid taken from the stored FMID
	 * and theirid the attendee, then shows the outcome in a dialog.
	 */
	private class FriendRequest extends AsyncTask<String, Void, Void> {
		
		private Context ctx;
		private int responseCode;
		private String responseMessage, attendeeId;
	
		public FriendRequest(Context ctx) {
			this.ctx = ctx;
		}
		
		protected Void doInBackground(String... params) {
			// Kept on the task so onPostExecute can log it with the action.
			this.attendeeId = params[0];
			
			String FMID = ShellUtils.getSharedPreferences(ctx, "Prefs",	Context.MODE_PRIVATE).getString("FMID", null);
			try {
				URL u = new URL("https://" + SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/friends/request?myid=" + FMID + "&theirid=" + attendeeId);

				HttpURLConnection c = (HttpURLConnection) u.openConnection();
				// 10-second connect and 60-second read timeouts.
				c.setConnectTimeout(10000);
				c.setReadTimeout(60000);
				c.setRequestMethod("GET");
				c.connect();
				responseCode = c.getResponseCode();
				// On a non-OK status the error body, its lines joined without separators, becomes
				// the message shown to the user.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					StringBuilder sb = new StringBuilder();
					InputStream in = c.getErrorStream();
					BufferedReader br = new BufferedReader( new InputStreamReader(in, "UTF-8"));
					String line;
					while ((line = br.readLine()) != null) {
					    sb.append(line);
					}
					br.close();
					c.disconnect();
					responseMessage = sb.toString();
					return null;
				}
				c.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
				// No answer (no connection, a timeout, no error body): the dialog says so.
				responseMessage = "Error communicating it with the server, please try again.";
			}
			
			return null;
		}
		
		protected void onPostExecute(Void result) {
			String message;
			
			// responseCode stays 0 when an exception came before it was read, so that case takes
			// the else branch with the fixed message.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				message = SyncEngine.localizeString(ctx, "A friend request has been successfully sent.", "A friend request has been successfully sent.", CAPTION_CONTEXT);
				UserDatabase.logAction(ctx, "Friend request sent", attendeeId);
			} else {
				// The server's text is used as both key and default, so it shows unchanged unless
				// a translation exists for it.
				message = SyncEngine.localizeString(ctx, responseMessage, responseMessage, CAPTION_CONTEXT);
			}
			
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setMessage(message)
						.setTitle(SyncEngine.localizeString(ctx, "Friend Request", "Friend Request", CAPTION_CONTEXT))
						.setCancelable(false).setNeutralButton("Ok",	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				
				// The task can finish after the activity is gone, so the dialog is only shown
				// while it is alive.
				if (!activityDestroyed) {
					AlertDialog alert = builder.create();
					alert.show();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}	
	
	
	/**
	 * Builds one batch: a raw contact with no account, then data rows whose raw contact id
	 * back-references operation index 0, the raw contact insert.
	 */
	private void addToContacts() {		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		ops.add(ContentProviderOperation.newInsert(
		RawContacts.CONTENT_URI)
		.withValue(RawContacts.ACCOUNT_TYPE, null)
		.withValue(RawContacts.ACCOUNT_NAME, null)
		.build());

		// Name, phone and email rows are added when non-null; the organization row needs both
		// company and title non-blank.
		if (name != null) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
			.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0)
			.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
			.withValue(StructuredName.DISPLAY_NAME, name)
			.build());
		}

		if (phone != null) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
			.withValueBackReference(Phone.RAW_CONTACT_ID, 0)
			.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
			.withValue(Phone.NUMBER, phone)
			.withValue(Phone.TYPE, Phone.TYPE_MOBILE)
			.build());
		}

		if (email != null) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
			.withValueBackReference(Email.RAW_CONTACT_ID, 0)
			.withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
			.withValue(Email.ADDRESS, email)
			.withValue(Email.TYPE, Email.TYPE_WORK)
			.build());
		}

		if  (company != null && company.trim().length() > 0
				&& title != null && title.trim().length() > 0) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
			.withValueBackReference(Organization.RAW_CONTACT_ID, 0)
			.withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
			.withValue(Organization.COMPANY, company)
			.withValue(Organization.TYPE, Organization.TYPE_WORK)
			.withValue(Organization.TITLE, title)
			.withValue(Organization.TYPE, Organization.TYPE_WORK)
			.build());
		}
		// The success dialog is shown only after applyBatch returns.
		try {
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			showConfirmDialog();
		} catch (Exception e) {
			e.printStackTrace();
			// Nothing was written (e.g. the contacts permission is not granted), so the user is told.
			new AlertDialog.Builder(this).setTitle(SyncEngine.localizeString(this, "Error", "Error", CAPTION_CONTEXT))
					.setMessage(name + " " + SyncEngine.localizeString(this, "attendeeMessageNotAdded", "could not be added to your address book", CAPTION_CONTEXT))
					.setNegativeButton(SyncEngine.localizeString(this, "Ok", "Ok", CAPTION_CONTEXT), null).show();
		}
	}
	
	private void showConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The message starts with the person's name, e.g. "Jane Doe has been added to your address
		// book".
		builder.setMessage(name + " " + SyncEngine.localizeString(this, "attendeeMessageAdded", "has been added to your address book", CAPTION_CONTEXT))
				.setCancelable(false).setNegativeButton(SyncEngine.localizeString(this, "Ok", "Ok", CAPTION_CONTEXT), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).setTitle(SyncEngine.localizeString(this, "Attendee Added", "Attendee Added", CAPTION_CONTEXT));
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Localizes the caption, inserts the value unchanged and marks the attributes block for
	 * parsing.
	 */
	private void parseAttribute(String name, String value) {
		tpl.assign("ATTRNAME", SyncEngine.localizeString(this, name, name, CAPTION_CONTEXT));
		tpl.assign("ATTRVALUE", value);
		tpl.parse("main.attributes.row");
		hasAttributes = true;
	}
}
