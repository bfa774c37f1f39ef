package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.talnora.android.followme.host.WebViewShadow;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/**
 * People, speakers, friends, messages, leads and the profile on MedExpo (the stand-in server's
 * schema.sql + data.sql and show.json).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewShadow.class)
public class PeopleJobsTest {

	final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		new ScheduleJobsTest().install(null);
	}

	@After
	public void tearDown() {
		FMDatabase.resetDatabase();
		UserDatabase.resetDatabase();
	}

	/** Runs the main looper and the AsyncTasks until both are quiet. */
	static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int quiet = 0; quiet < 3; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() ? 0 : quiet + 1;
		}
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
		T a = Robolectric.buildActivity(screen, intent).setup().get();
		settle();
		return a;
	}

	static String page() {
		return ((WebViewShadow) Shadow.extract(FMTemplateTheme.webView)).html;
	}

	static String next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		String name = i.getComponent().getClassName();
		return name.substring(name.lastIndexOf('.') + 1) + " " + i.getExtras();
	}

	@Test
	public void peopleByGroupAndLetterWithSearchOpenThePerson() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).create().get();
		FMUriLauncher.launchUri(a, Uri.parse("medexpo://people"));
		PeopleGroups groups = open(PeopleGroups.class, shadowOf(a).getNextStartedActivity());
		assertEquals(Arrays.asList("Clinicians", "Industry"), ScheduleJobsTest.rows(groups.getListView()));
		shadowOf(groups.getListView()).performItemClick(0);
		assertEquals("People Bundle[{groupName=Clinicians}]", next(groups));

		People people = open(People.class, new Intent(ctx, People.class));
		// hidden Hannah Ito is left out; one header per letter of the sort text
		assertEquals(Arrays.asList("B", "George Baker", "L", "Erik Lund", "R", "Fatima Rahman", "W", "Dana Whitfield"),
				ScheduleJobsTest.rows(people.getListView()));
		shadowOf(people.getListView()).performItemClick(5);
		assertEquals("PersonDetail Bundle[{id=3}]", next(people));

		((EditText) people.findViewById(com.talnora.android.followme.npe.R.id.searchText)).setText("engineer");
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		settle();
		assertEquals(Arrays.asList("L", "Erik Lund"), ScheduleJobsTest.rows(people.getListView()));
	}

	@Test
	public void personPageShowsProfileFieldsAndNeedsAProfileForAFriendRequest() throws Exception {
		PersonDetail person = open(PersonDetail.class, new Intent(ctx, PersonDetail.class).putExtra("id", 1L));
		String html = page();
		assertTrue(html, html.contains("<th>Interests</th><td>Cardiology,Imaging</td>"));
		assertTrue(html, html.contains("12 Elm Street<br>Boston<br>MA<br>02118<br>USA"));
		assertTrue(html, html.contains("medexpo://copytodevice") && html.contains("medexpo://friendrequest"));

		person.shouldOverrideUrlLoading(FMTemplateTheme.webView, "medexpo://friendrequest");
		assertEquals("Your Profile", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		assertFalse(MyProfile.profileFilledOut(ctx));
	}
	@Test
	public void speakersByTypeInSectionsAndTheSpeakerPageInTheChosenLanguage() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).create().get();
		FMUriLauncher.launchUri(a, Uri.parse("medexpo://speakers"));
		SpeakerCategories types = open(SpeakerCategories.class, shadowOf(a).getNextStartedActivity());
		assertEquals(Arrays.asList("author", "Faculty", "Keynote"), ScheduleJobsTest.rows(types.getListView()));
		shadowOf(types.getListView()).performItemClick(1);
		Speakers faculty = open(Speakers.class, shadowOf(types).getNextStartedActivity());
		assertEquals(Arrays.asList("L", "Dr. Chen Li", "O", "Prof. Ben Okafor"), ScheduleJobsTest.rows(faculty.getListView()));
		shadowOf(faculty.getListView()).performItemClick(3);
		assertEquals("SpeakerDetailHTML Bundle[{id=2}]", next(faculty));

		ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putString("language", "de").commit();
		FMUriLauncher.launchUri(a, Uri.parse("medexpo://speaker?speaker=spk-1"));
		SpeakerDetailHTML alice = open(SpeakerDetailHTML.class, shadowOf(a).getNextStartedActivity());
		String html = page();
		assertEquals("Keynote", alice.getSupportActionBar().getTitle());
		assertTrue(html, html.contains("<td>Ärztliche Direktorin</td>") && html.contains("<th>Website</th>"));
		assertTrue(html, html.contains("href=\"schedule://sch-201\"") && html.contains("href=\"abstract://4\""));
	}
	@Test
	public void messagePageNamesTheFriendOrTheExhibitorAndRepliesWithRe() throws Exception {
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO friends (serverId, firstName, lastName) VALUES ('att-1003', 'Fatima', 'Rahman')");
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userMessages (serverId, fromAttendeeId, fromExhibitorId, date, subject, message) VALUES "
				+ "('msg-1', 'att-1003', NULL, 1797418800, 'Lunch?', 'At noon?'), ('msg-2', NULL, 'exh-1', 1797422400, 'Demo', 'Booth 101.')");
		MessageDetail lunch = open(MessageDetail.class, new Intent(ctx, MessageDetail.class).putExtra("serverId", "msg-1"));
		assertTrue(page(), page().contains("<a href=\"friend://att-1003\">Fatima Rahman</a>") && page().contains("<td>Lunch?</td>"));
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userMessages WHERE serverId = 'msg-1' AND read = 1", null));
		lunch.shouldOverrideUrlLoading(FMTemplateTheme.webView, "friend://att-1003");
		assertEquals("FriendDetail Bundle[{id=1}]", next(lunch));
		lunch.messageReply(1);
		assertEquals("SendMessage Bundle[{subject=Re: Lunch?, id=att-1003}]", next(lunch));

		open(MessageDetail.class, new Intent(ctx, MessageDetail.class).putExtra("id", 2L));
		assertTrue(page(), page().contains("<a href=\"exhibitor://1\">SonoView Inc.</a>"));
	}

	@Test
	public void leadPageOffersTheScanningExhibitorsSurveyElseTheShows() throws Exception {
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO leads (badgeId, firstName, lastName, company, phone, date) VALUES "
				+ "('MX-1001', 'Dana', 'Whitfield', 'St. Elm Hospital', '+1 555 0101', 1797418800)");
		LeadDetail lead = open(LeadDetail.class, new Intent(ctx, LeadDetail.class).putExtra("id", 1L));
		assertTrue(page(), page().contains("<td>Dana Whitfield</td>") && page().contains("survey://srv-lead\""));
		assertTrue(lead.shouldOverrideUrlLoading(FMTemplateTheme.webView, "tel://+1 555 0101"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(lead).getNextStartedActivity().getAction());

		ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putString("linkedStaffExhibitorId", "exh-1").commit();
		lead = open(LeadDetail.class, new Intent(ctx, LeadDetail.class).putExtra("id", 1L));
		assertTrue(page(), page().contains("survey://srv-lead-sonoview\""));
		lead.shouldOverrideUrlLoading(FMTemplateTheme.webView, "survey://srv-lead-sonoview");
		assertEquals("SurveyTemplateActivity Bundle[{surveys=[srv-lead-sonoview], leadId=1, type=lead}]", next(lead));
	}
}
