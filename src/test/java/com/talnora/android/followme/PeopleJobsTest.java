/*
 * Robolectric tests that drive MedExpo's people, speaker, friend, message, lead and profile
 * screens the way a user would, then check what the lists show, what the template pages hold and
 * which screens get started. Every test begins from install(null), and screens are opened either
 * by launching a show URI or by building an intent, then passed to open(). Tests that talk to the
 * server first call newDevice(), which starts StandInServer under a fresh device id; linkBadge()
 * then ties that device to a badge holder. answer() and sent() tap a link or send the message
 * form, settle the server, and return the reply dialog's text or the screen's result code.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.talnora.android.followme.host.CalendarProvider;
import com.talnora.android.followme.host.WebViewShadow;
import com.talnora.android.followme.npe.R;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * People, speakers, friends, messages, leads and the profile on MedExpo (the stand-in server's
 * schema.sql + data.sql and show.json).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewShadow.class)
public class PeopleJobsTest extends Fixtures {

	/**
	 * Runs before each test, so every test starts from the same rows.
	 */
	@Before
	public void setUp() throws Exception {
		// A null record keeps MedExpo's own show.json; the schema, data.sql and the around-now
		// date updates all run on a freshly opened database.
		install(null);
	}

	/**
	 * Consumes the next started intent and renders it as the activity's simple name plus its
	 * extras, e.g. "People Bundle[{groupName=Clinicians}]"; if nothing was started, getComponent
	 * is called on null and the test errors.
	 */
	static String started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		String name = i.getComponent().getClassName();
		return name.substring(name.lastIndexOf('.') + 1) + " " + i.getExtras();
	}

	@Test
	public void peopleByGroupAndLetterWithSearchOpenThePerson() throws Exception {
		// A bare activity only serves as the context for launchUri; its next started intent is
		// handed to open().
		Activity a = Robolectric.buildActivity(Activity.class).create().get();
		FMUriLauncher.launchUri(a, Uri.parse("medexpo://people"));
		PeopleGroups groups = open(PeopleGroups.class, shadowOf(a).getNextStartedActivity());
		assertEquals(Arrays.asList("Clinicians", "Industry"), rows(groups.getListView()));
		// Row 0 is "Clinicians", so the People intent carries that groupName.
		shadowOf(groups.getListView()).performItemClick(0);
		assertEquals("People Bundle[{groupName=Clinicians}]", started(groups));

		// Opened without a groupName, so the list holds everyone who is not hidden.
		People people = open(People.class, new Intent(ctx, People.class));
		// hidden Hannah Ito is left out; one header per letter of the sort text
		assertEquals(Arrays.asList("B", "George Baker", "L", "Erik Lund", "R", "Fatima Rahman", "W", "Dana Whitfield"),
				rows(people.getListView()));
		// Position 5 counts the headers: B, George Baker, L, Erik Lund, R, Fatima Rahman.
		shadowOf(people.getListView()).performItemClick(5);
		assertEquals("PersonDetail Bundle[{id=3}]", started(people));

		((EditText) people.findViewById(R.id.searchText)).setText("engineer");
		// The search runs on the main looper, so idle() settles three times and advances one
		// second each time before the rows are read.
		idle();
		assertEquals(Arrays.asList("L", "Erik Lund"), rows(people.getListView()));
	}

	@Test
	public void personPageShowsProfileFieldsAndNeedsAProfileForAFriendRequest() throws Exception {
		// The id extra is passed as a long (1L), the type PersonDetail reads back.
		PersonDetail person = open(PersonDetail.class, new Intent(ctx, PersonDetail.class).putExtra("id", 1L));
		String html = page();
		assertTrue(html, html.contains("<th>Interests</th><td>Cardiology,Imaging</td>"));
		assertTrue(html, html.contains("12 Elm Street<br>Boston<br>MA<br>02118<br>USA"));
		assertTrue(html, html.contains("medexpo://copytodevice") && html.contains("medexpo://friendrequest"));

		// Calling shouldOverrideUrlLoading directly stands in for tapping the link; with no
		// profile saved, a profile dialog appears and no request is made.
		person.shouldOverrideUrlLoading(person.webView, "medexpo://friendrequest");
		assertEquals("Your Profile", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		assertFalse(MyProfile.profileFilledOut(ctx));

		// without the contacts permission nothing is added, and the dialog says so
		Robolectric.setupContentProvider(DeniedContacts.class, ContactsContract.AUTHORITY);
		// With DeniedContacts registered under the contacts authority, the copy fails at
		// applyBatch, and confirm is false because the error dialog opens straight away.
		assertEquals("Error: Dana Whitfield could not be added to your address book", answer(person, "medexpo://copytodevice", false));
	}

	/** The phone's contacts when the app holds no contacts permission: every write is refused. */
	public static class DeniedContacts extends CalendarProvider {
		@Override
		public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> ops) {
			// Every batch write throws, which is how the app sees a denied contacts permission.
			throw new SecurityException("Permission Denial: writing contacts requires android.permission.WRITE_CONTACTS");
		}
	}

	@Test
	public void speakersByTypeInSectionsAndTheSpeakerPageInTheChosenLanguage() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).create().get();
		FMUriLauncher.launchUri(a, Uri.parse("medexpo://speakers"));
		SpeakerCategories types = open(SpeakerCategories.class, shadowOf(a).getNextStartedActivity());
		// Types appear as stored, so the lowercase "author" sorts first here.
		assertEquals(Arrays.asList("author", "Faculty", "Keynote"), rows(types.getListView()));
		shadowOf(types.getListView()).performItemClick(1);
		Speakers faculty = open(Speakers.class, shadowOf(types).getNextStartedActivity());
		assertEquals(Arrays.asList("L", "Dr. Chen Li", "O", "Prof. Ben Okafor"), rows(faculty.getListView()));
		// Index 3 skips the L row, Dr. Chen Li and the O row, landing on Prof. Ben Okafor.
		shadowOf(faculty.getListView()).performItemClick(3);
		assertEquals("SpeakerDetailHTML Bundle[{id=2}]", started(faculty));

		// The language is set before the page opens, so the German job title is shown.
		ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putString("language", "de").commit();
		FMUriLauncher.launchUri(a, Uri.parse("medexpo://speaker?speaker=spk-1"));
		SpeakerDetailHTML alice = open(SpeakerDetailHTML.class, shadowOf(a).getNextStartedActivity());
		String html = page();
		// The action bar title is the speaker's type, not the speaker's name.
		assertEquals("Keynote", alice.getSupportActionBar().getTitle());
		assertTrue(html, html.contains("<td>Ärztliche Direktorin</td>") && html.contains("<th>Website</th>"));
		assertTrue(html, html.contains("href=\"schedule://sch-201\"") && html.contains("href=\"abstract://4\""));
	}

	/** Makes this test's device (ANDROID_ID, as Settings.Secure and System's android_id give it) and starts the server. */
	void newDevice() throws Exception {
		StandInServer.start();
		// A random id makes the server treat each test as a new device; both settings stores get
		// it.
		String id = java.util.UUID.randomUUID().toString();
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, id);
		Settings.System.putString(ctx.getContentResolver(), "android_id", id);
	}

	void linkBadge(String badge, String lastName) throws Exception {
		newDevice();
		// The request's reply is ignored; only the server-side link it makes matters to the later
		// syncs.
		SyncEngine.http(SyncEngine.showUrl(ctx, "medexpo", "linkBadge?badge=" + badge + "&lastname=" + lastName + "&" + SyncEngine.deviceQuery(ctx)), null);
	}

	/**
	 * With confirm true, the positive button of the confirmation dialog is clicked first; after
	 * settling, dialog() returns the latest dialog, which is the server's reply.
	 */
	static String answer(Activity a, String link, boolean confirm) throws Exception {
		((FMTemplateTheme) a).shouldOverrideUrlLoading(((FMTemplateTheme) a).webView, link);
		if (confirm)
			dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandInServer.settle();
		return shadowOf(dialog()).getTitle() + ": " + shadowOf(dialog()).getMessage();
	}

	static int sent(String to) throws Exception {
		SendMessage send = open(SendMessage.class, new Intent(RuntimeEnvironment.getApplication(), SendMessage.class).putExtra("id", to));
		// The form relies on child order: child 2 is the message text and child 3 sends it.
		ViewGroup form = (ViewGroup) ((ViewGroup) send.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(2)).setText("Hello");
		form.getChildAt(3).performClick();
		StandInServer.settle();
		// The result code is what callers compare: 1 while the recipient is a friend, RESULT_OK
		// after removal.
		return shadowOf(send).getResultCode();
	}

	@Test
	public void profileSavedAndSentMakesFriendRequestsWhichTheServerAnswers() throws Exception {
		newDevice();
		MyProfile profile = open(MyProfile.class, new Intent(ctx, MyProfile.class));
		// The profile form sits two view groups inside the content view; the first name, last name
		// and email fields are at children 1, 3 and 5.
		ViewGroup form = (ViewGroup) ((ViewGroup) ((ViewGroup) profile.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		String[] names = { "Sam", "Tester", "sam@example.com" };
		for (int i = 0; i < names.length; i++)
			((EditText) form.getChildAt(2 * i + 1)).setText(names[i]);
		((CheckBox) form.getChildAt(16)).setChecked(true);
		// The last child saves; the settle lets the profile sync reach the server.
		form.getChildAt(form.getChildCount() - 1).performClick();
		StandInServer.settle();
		SharedPreferences saved = ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE);
		// Checking child 16 stores the Imaging interest as a JSON array string.
		assertEquals("[\"Imaging\"]", saved.getString("FM_Custom_Interests", null));
		assertTrue(MyProfile.profileFilledOut(ctx));
		// the sync sent it: the server made this device an attendee
		assertFalse(saved.getBoolean("FM_Profile_Edited", true));
		// The FMID comes from the server, with the dev- prefix it assigns.
		assertTrue(ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("FMID", "").startsWith("dev-"));

		PersonDetail george = open(PersonDetail.class, new Intent(ctx, PersonDetail.class).putExtra("id", 4L));
		assertEquals("Friend Request: A friend request has been successfully sent.", answer(george, "medexpo://friendrequest", false));
		// A second request to the same person is answered as already friends.
		assertEquals("Friend Request: You are already friends.", answer(george, "medexpo://friendrequest", false));
		// no way through to the server (every connection refused): the dialog says the request failed
		ProxySelector network = ProxySelector.getDefault();
		ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 1)));
		try {
			assertEquals("Friend Request: Error communicating it with the server, please try again.", answer(george, "medexpo://friendrequest", false));
		} finally {
			ProxySelector.setDefault(network);
		}

		// Pulls the accepted friendship in, so att-1004 becomes friend row 1.
		SyncEngine.updateFriends(ctx);
		assertEquals(1, sent("att-1004"));
		FriendDetail friend = open(FriendDetail.class, new Intent(ctx, FriendDetail.class).putExtra("id", 1L));
		assertEquals("Success: This friend has been successfully removed.", answer(friend, "remove://att-1004", true));
		assertFalse(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM friends", null));
		// A second removal of the same friend is reported as a server error.
		assertEquals("Error: Error communicating it with the server, please try again.", answer(friend, "remove://att-1004", true));
		assertEquals(Activity.RESULT_OK, sent("att-1004"));
	}

	@Test
	public void friendsAndMessagesArriveWithTheFriendsSync() throws Exception {
		// Dana's badge brings her friends and messages with the friends sync.
		linkBadge("MX-1001", "Whitfield");
		Friends friends = open(Friends.class, new Intent(ctx, Friends.class));
		assertEquals(Arrays.asList("Erik Lund", "Fatima Rahman"), rows(friends.getListView()));
		shadowOf(friends.getListView()).performItemClick(1);
		FriendDetail fatima = open(FriendDetail.class, shadowOf(friends).getNextStartedActivity());
		// Only the start of the status is checked; a time in parentheses follows it.
		assertTrue(page(), page().contains("<th>Status</th><td>At the poster hall (") && page().contains("<th>Interests</th><td>Imaging</td>"));
		// the Email link: a dialog without a mail account, else an email to the stored address
		assertTrue(page(), page().contains("<a href=\"mailto:\">Email</a>"));
		assertEquals("No Mail Accounts: You need an email account configured on your device to email your friends.", answer(fatima, "mailto:", false));
		// Once a mail account exists, the started intent wraps the mail in EXTRA_INTENT, addressed
		// to the stored email and not to the empty mailto link.
		shadowOf(AccountManager.get(ctx)).addAccount(new Account("dana@example.com", "com.google"));
		fatima.shouldOverrideUrlLoading(fatima.webView, "mailto:");
		Intent mail = shadowOf(fatima).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("fatima@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		fatima.shouldOverrideUrlLoading(fatima.webView, "viewschedule://att-1003");
		// viewschedule takes the friend's attendee id and opens that friend's sessions.
		FriendSchedule schedule = open(FriendSchedule.class, shadowOf(fatima).getNextStartedActivity());
		assertEquals(2, rows(schedule.getListView()).size());
		// Schedule rows read as session title, " @ ", then a place or time.
		assertTrue(rows(schedule.getListView()).get(0).startsWith("Opening Keynote: The Future of Care @ "));

		Messages messages = open(Messages.class, new Intent(ctx, Messages.class));
		assertEquals(Arrays.asList("Demo invitation", "Lunch?"), rows(messages.getListView()));
		shadowOf(messages.getListView()).performItemClick(1);
		MessageDetail lunch = open(MessageDetail.class, shadowOf(messages).getNextStartedActivity());
		assertTrue(page(), page().contains("<a href=\"friend://att-1003\">Fatima Rahman</a>") && page().contains("<td>Lunch?</td>"));
		lunch.shouldOverrideUrlLoading(lunch.webView, "friend://att-1003");
		// The server id att-1003 resolves to local friend row 2.
		assertEquals("FriendDetail Bundle[{id=2}]", started(lunch));
		// The menu item is matched by its title "Message".
		lunch.onOptionsItemSelected(new RoboMenuItem(ctx).setTitle("Message"));
		assertEquals("SendMessage Bundle[{subject=Re: Lunch?, id=att-1003}]", started(lunch));
		UserDatabase.getDatabase(ctx).execSQL("UPDATE userMessages SET subject = NULL WHERE serverId = 'msg-1'");
		lunch.onOptionsItemSelected(new RoboMenuItem(ctx).setTitle("Message"));
		// A null subject yields "Re: " followed by nothing rather than "Re: null".
		assertEquals("SendMessage Bundle[{subject=Re: , id=att-1003}]", started(lunch));
		// The Messages screen is still open, so row 0 (Demo invitation) can be tapped.
		shadowOf(messages.getListView()).performItemClick(0);
		open(MessageDetail.class, shadowOf(messages).getNextStartedActivity());
		assertTrue(page(), page().contains("<a href=\"exhibitor://1\">SonoView Inc.</a>"));
	}

	@Test
	public void staffCaptureLeadsByBadgeWithTheirExhibitorsSurvey() throws Exception {
		// Before any staff badge is linked there is no exhibitor survey.
		assertEquals(null, Leads.getExhibitorLeadSurvey(ctx));
		linkBadge("MX-1002", "Lund");
		// Erik Lund is staff; this sync fetches his exhibitor and its lead survey.
		SyncEngine.backgroundUpdateUserInformation(ctx, null);
		StandInServer.settle();
		Leads leads = open(Leads.class, new Intent(ctx, Leads.class));
		for (String badge : new String[] { "MX-1003", "MX-9999" }) {
			leads.onOptionsItemSelected(new RoboMenuItem(ctx).setTitle("Scan Badge"));
			((EditText) shadowOf(dialog()).getView()).setText(badge);
			dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			StandInServer.settle();
		}
		assertEquals("This badge could not be read.", ShadowToast.getTextOfLatestToast());
		// MX-9999 only raised the toast, so the one lead is MX-1003, shown as name and
		// organisation.
		assertEquals(Arrays.asList("Fatima Rahman, Harbor Clinic"), rows(leads.getListView()));
		shadowOf(leads.getListView()).performItemClick(0);
		LeadDetail lead = open(LeadDetail.class, shadowOf(leads).getNextStartedActivity());
		assertTrue(page(), page().contains("<td>fatima@example.com</td>") && page().contains("survey://srv-lead-sonoview\""));
		lead.shouldOverrideUrlLoading(lead.webView, "survey://srv-lead-sonoview");
		// The survey link opens the survey screen for this lead with type lead.
		assertEquals("SurveyTemplateActivity Bundle[{surveys=[srv-lead-sonoview], leadId=1, type=lead}]", started(lead));
		// Returning true means the tel link is handled in the app and not loaded in the WebView.
		assertTrue(lead.shouldOverrideUrlLoading(lead.webView, "tel://+1 555 0103"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(lead).getNextStartedActivity().getAction());
	}
}
