/*
 * Robolectric tests over the schedule screens: hourly day lists, track lists and filters, the
 * session page and its link actions, calendar export, notes, handouts and their PDF pages, meeting
 * slots and surveys. Most tests first call install, sometimes with SQL run against the fixture
 * data, then open screens through launch, which builds, sets up and idles an activity and keeps
 * its controller so the test can drive the lifecycle later. Started activities are read one at a
 * time through started or the shadow's next-started intent, so checks follow the order of the
 * clicks. The static helpers flatten view trees to TextViews and strings, build one-block meeting
 * lists in whole hours and print blocks back as hour ranges.
 */
package com.talnora.android.followme;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talnora.android.followme.host.CalendarProvider;
import com.talnora.android.followme.host.WebViewShadow;
import com.talnora.android.followme.npe.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The schedule's jobs on MedExpo (the stand-in server's schema.sql, data.sql and show.json): the
 * days of Events by hour, tracks, the session page, notes, handouts and their pages, the day groups
 * and meeting slots.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = WebViewShadow.class)
public class ScheduleJobsTest extends Fixtures {

	/**
	 * Holds the controller of the latest launch and is overwritten by every call, so a test that
	 * needs an earlier screen's lifecycle copies it first.
	 */
	ActivityController<?> controller;

	<T extends Activity> T launch(Class<T> screen, Intent intent) throws Exception {
		// setClass changes the caller's intent in place, so a bare new Intent() is enough, and a
		// reused intent keeps its extras.
		controller = Robolectric.buildActivity(screen, intent.setClass(ctx, screen)).setup();
		idle();
		return screen.cast(controller.get());
	}

	/**
	 * The selected tracks are a map from each track id to itself, so repeated ids collapse into
	 * one entry.
	 */
	static Intent events(String type, String... tracks) {
		HashMap<String, String> selected = new HashMap<String, String>();
		for (String track : tracks) selected.put(track, track);
		return new Intent().putExtra("type", type).putExtra("selectedTracks", selected);
	}

	/**
	 * The regex strips everything up to the last dot of the class name; for example EventDetail
	 * started with id 7 gives "EventDetail 7", and a null extra name leaves only a trailing space.
	 */
	static String started(Activity from, String extra) {
		Intent next = shadowOf(from).getNextStartedActivity();
		return next.getComponent().getClassName().replaceAll(".*\\.", "") + " " + (extra == null ? "" : next.getExtras().get(extra));
	}

	@Test
	public void eventsListADayInSectionsOfItsHoursInTheShowsTimeZone() throws Exception {
		// Switching the show's zone to Asia/Tokyo moves every displayed time nine hours later than
		// UTC.
		install(read(SHOW + "show.json").replace("Europe/London", "Asia/Tokyo"));
		// a personal item 11:30-12:00 UTC overlaps the workshop (11:00-12:30) only
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userScheduleItems (name, date, duration) VALUES ('Lunch', 1797334200, 30)");
		Events screen = launch(Events.class, events("0"));
		View left = screen.findViewById(R.id.leftButton);
		while (left.getVisibility() == View.VISIBLE) left.performClick();
		ListView list = screen.getListView();
		// Tokyo is 9 hours ahead of UTC: 09:00 and 11:00 UTC are 6pm and 8pm, and the keynote
		// at 22:00 UTC on the 16th opens the 17th
		assertEquals("Tuesday, December 15", ((TextView) screen.findViewById(R.id.dateText)).getText());
		// Rows interleave hour headers with the sessions in each hour.
		assertEquals(asList("6pm", "Opening Keynote: The Future of Care", "8pm", "Imaging Workshop"), rows(list));
		View keynote = list.getAdapter().getView(1, null, list);
		// The keynote row shows the PDF adornment.
		assertEquals(View.VISIBLE, keynote.findViewById(R.id.adornmentPdf).getVisibility());

		// the workshop's star warns of the overlap, the keynote's does not
		list.getAdapter().getView(3, null, list).findViewById(com.facebook.android.R.id.button).performClick();
		assertEquals("Your Schedule already contains Lunch between 8:30 PM and 9:00 PM", ShadowToast.getTextOfLatestToast());
		keynote.findViewById(com.facebook.android.R.id.button).performClick();
		// The count stays at 1, so bookmarking the keynote raises no toast, yet both sessions end
		// up bookmarked.
		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(UserDatabase.isScheduleBookmarked(ctx, 1) && UserDatabase.isScheduleBookmarked(ctx, 2));

		// Two presses reach the last day, where the right button is INVISIBLE rather than GONE.
		screen.findViewById(R.id.rightButton).performClick();
		screen.findViewById(R.id.rightButton).performClick();
		assertEquals(asList("7am", "Evening Keynote: AI at the Bedside", "6pm", "Closing Plenary", "8pm", "Imaging Workshop"), rows(list));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.rightButton).getVisibility());
		// Position 5 must open schedule 7; the click's id argument of 0 is not what gets passed
		// on.
		list.performItemClick(null, 5, 0);
		assertEquals("EventDetail 7", started(screen, "id"));

		// a search lists its matches of every day, without the day bar
		((EditText) screen.findViewById(R.id.searchText)).setText("keynote");
		idle();
		assertEquals(asList("Opening Keynote: The Future of Care", "Evening Keynote: AI at the Bedside"), rows(list));
		assertEquals(View.GONE, screen.findViewById(R.id.dateLayout).getVisibility());
		// a word typed twice finds the same
		((EditText) screen.findViewById(R.id.searchText)).setText("keynote keynote");
		idle();
		assertEquals(asList("Opening Keynote: The Future of Care", "Evening Keynote: AI at the Bedside"), rows(list));

		// a schedule of no sessions loads as an empty list
		FMDatabase.getDatabase(ctx).execSQL("DELETE FROM schedules");
		screen = launch(Events.class, events("0"));
		assertFalse(dialog().isShowing());
		assertEquals(View.VISIBLE, screen.findViewById(android.R.id.empty).getVisibility());
	}

	@Test
	public void eventLinksOpenTheTracksOfATypeOrTheirFilterAndTheDayGroups() throws Exception {
		// the posters are of a negative type, which the general schedule (type "0") holds
		install(null, "UPDATE sessions SET typeId = -1 WHERE type = 'Poster'");
		HashMap<String, String> link = new HashMap<String, String>();
		link.put("type", "Keynote");
		// the keynotes' one track type, Level, has a track that misses some keynotes: its list
		Intent tracks = Events.handleEventsAction(ctx, link);
		assertEquals("Level", tracks.getStringExtra("trackType"));
		TracksListActivity list = launch(TracksListActivity.class, tracks);
		assertEquals(asList("Beginner"), rows(list.getListView()));
		list.getListView().performItemClick(null, 0, 0);
		// Selected tracks print as the map's toString, each id mapped to itself.
		assertEquals("Events {trk-3=trk-3}", started(list, "selectedTracks"));

		// the workshops' tracks are of two types: the filter, by type
		link.put("type", "Workshop");
		TracksFilterActivity filter = launch(TracksFilterActivity.class, Events.handleEventsAction(ctx, link));
		assertEquals(asList("Levels", "Beginner", "Tracks", "Imaging"), rows(filter.getListView()));
		// Position 3 is the Imaging track under the "Tracks" header, and the right action passes
		// it on.
		filter.getListView().performItemClick(null, 3, 3);
		filter.findViewById(R.id.rightAction).performClick();
		Intent byDay = shadowOf(filter).getNextStartedActivity();
		assertEquals("{trk-2=trk-2}", byDay.getExtras().get("selectedTracks").toString());

		EventDays days = launch(EventDays.class, byDay);
		ExpandableListAdapter groups = days.getExpandableListView().getExpandableListAdapter();
		assertEquals(asList("Tuesday, December 15", "Wednesday, December 16", "Thursday, December 17"),
				asList(groups.getGroup(0), groups.getGroup(1), groups.getGroup(2)));
		assertEquals(asList("Imaging Workshop", "SonoView Live Demo", "Imaging Workshop"),
				asList(groups.getChild(0, 0), groups.getChild(1, 0), groups.getChild(2, 0)));
		((ExpandableListView.OnChildClickListener) groups).onChildClick(null, null, 1, 0, groups.getChildId(1, 0));
		assertEquals("EventDetail 4", started(days, "id"));

		link.remove("type");
		link.put("track", "trk-1");
		// A track parameter is passed straight into the selected tracks.
		assertEquals("{trk-1=trk-1}", Events.handleEventsAction(ctx, link).getExtras().get("selectedTracks").toString());
		// the general schedule's one track, covering all of its sessions, opens the list of that track
		link.remove("track");
		// With neither type nor track given, the general schedule's one track, trk-1, is selected.
		assertEquals("{trk-1=trk-1}", Events.handleEventsAction(ctx, link).getExtras().get("selectedTracks").toString());
	}

	@Test
	public void theSessionPageShowsItsPartsBookmarksAndRates() throws Exception {
		// Times are in epoch seconds; schedule 2 started ten minutes ago and schedule 7 starts in
		// 100 minutes, which drives the rating and check-in cases below.
		long now = new Date().getTime() / 1000;
		// the keynote's rating flag comes before its buttons
		install(null, "UPDATE schedules SET date = " + (now - 600) + " WHERE rowid = 2",
				"UPDATE schedules SET date = " + (now + 6000) + " WHERE rowid = 7",
				"INSERT INTO scheduleAttributes (rowid, scheduleId, name, value, visible) VALUES (0, 1, 'ratable', 'true', 0)");
		EventDetail detail = launch(EventDetail.class, new Intent().putExtra("id", 1L));
		String html = page();
		for (String part : new String[] { ">Opening Keynote: The Future of Care</h1>", "<th>Level</th><td>All</td>", "<th>Duration</th><td>1 hour</td>",
				"speaker://spk-1\">Dr. Alice Moreau</a>, Speaker St. Elm Hospital", "<h3>Levels</h3>", "medexpo://events?track=trk-3&type=Keynote\">Beginner",
				">Keynote slides</a>", "href=\"medexpo://notes?event=sch-201\"", "href=\"https://m.app-vendor.example/medexpo//arbitrarybutton\">Live stream" }) {
			// The part is the failure message, so a failed run names the missing fragment.
			assertTrue(part, html.contains(part));
		}
		// the star bookmarks; the first time only it says what the star does
		RoboMenuItem star = new RoboMenuItem();
		star.setTitle("Favorite");
		detail.onOptionsItemSelected(star);
		assertTrue(UserDatabase.isScheduleBookmarked(ctx, 1));
		assertEquals(ctx.getString(R.string.bookmark_toast), ShadowToast.getTextOfLatestToast());
		detail.onOptionsItemSelected(star);
		assertFalse(UserDatabase.isScheduleBookmarked(ctx, 1));
		// The count is still 1 after the second toggle, so the explanatory toast appears only on
		// the first bookmark.
		assertEquals(1, ShadowToast.shownToastCount());
		// The notes link is handled in the page's link callback, which returns true and starts
		// Notes with the session's name.
		assertTrue(detail.shouldOverrideUrlLoading(detail.webView, "medexpo://notes?event=sch-201"));
		assertEquals("Notes Opening Keynote: The Future of Care", started(detail, "linkedName"));

		// a started workshop is rated with its own survey; one still to come can't be rated yet
		detail = launch(EventDetail.class, new Intent().putExtra("id", 2L));
		detail.shouldOverrideUrlLoading(detail.webView, "rateschedule://");
		assertEquals("SurveyTemplateActivity [srv-workshop]", started(detail, "surveys"));
		// checked in on the server's page, the started workshop says so
		detail.shouldOverrideUrlLoading(detail.webView, "sessioncheckin://");
		idle();
		// Check-in starts an activity for a result, carrying the server's check-in URL and the
		// session's serverId.
		Intent checkIn = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertTrue(checkIn.getStringExtra("url").endsWith("/medexpo/attendees//schedules/sch-202/checkin"));
		assertEquals("ses-102", checkIn.getStringExtra("eventId"));
		// Feeding back RESULT_OK with sessionVerificationResult true must produce the success
		// toast.
		shadowOf(detail).receiveResult(checkIn, Activity.RESULT_OK, new Intent().putExtra("sessionVerificationResult", true));
		assertEquals("Session Check-In Successful!", ShadowToast.getTextOfLatestToast());
		detail = launch(EventDetail.class, new Intent().putExtra("id", 7L));
		detail.shouldOverrideUrlLoading(detail.webView, "rateschedule://");
		assertEquals(ctx.getString(R.string.rate_session_not_yet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// with the phone's calendar, the keynote is copied into it (and bookmarked)
		SyncEngine.writeFile(new File(ShellUtils.getFilesDir(ctx), "show.json"), read(SHOW + "show.json").replace("\"copyToPhoneCalendar\": false", "\"copyToPhoneCalendar\": true"));
		SyncEngine.clearShowRecordCache();
		CalendarProvider calendar = CalendarProvider.install((Application) ctx);
		detail = launch(EventDetail.class, new Intent().putExtra("id", 1L));
		assertTrue(page().contains("href=\"copytocalendar://\""));
		detail.shouldOverrideUrlLoading(detail.webView, "copytocalendar://");
		// Calendar 3 receives the keynote; its end minus its start is 3,600,000 ms, the one hour
		// the page shows.
		assertEquals(asList("3 1797325200000-1797328800000 Opening Keynote: The Future of Care Europe/London"), saved(calendar));
		assertTrue(UserDatabase.isScheduleBookmarked(ctx, 1));

		// the exhibitor's demo is at a booth: located on its map, with its exhibitor
		detail = launch(EventDetail.class, new Intent().putExtra("id", 4L));
		assertTrue(page().contains("<a href=\"medexpo://map?map=plc-hall&booth=bth-101\">Booth 101</a>"));
		assertTrue(page().contains("<a href=\"exhibitor://1\">SonoView Inc.</a>"));
	}

	@Test
	public void bookmarkedSessionsGoIntoThePhonesCalendarOnceWhileTheExportIsOn() throws Exception {
		install(null);
		CalendarProvider calendar = CalendarProvider.install((Application) ctx);
		UserDatabase.toggleScheduleBookmark(ctx, 1);
		// With the export preference off, a bookmark writes nothing.
		assertEquals(0, calendar.events.size());
		// turned on, the next bookmark brings the earlier one along
		ShellUtils.getSharedPreferences(ctx, "Prefs", 0).edit().putBoolean("exportEventsToCalendar", true).commit();
		UserDatabase.toggleScheduleBookmark(ctx, 2);
		// The workshop's entry spans 5,400,000 ms, that is 90 minutes.
		assertEquals(asList("3 1797325200000-1797328800000 Opening Keynote: The Future of Care Europe/London",
				"3 1797332400000-1797337800000 Imaging Workshop Europe/London"), saved(calendar));
		// each goes in once, also when bookmarked again
		UserDatabase.toggleScheduleBookmark(ctx, 1);
		UserDatabase.toggleScheduleBookmark(ctx, 1);
		assertEquals(2, calendar.events.size());
	}

	/** The events written to the calendar: calendar, start-end, title and time zone of each. */
	static List<String> saved(CalendarProvider calendar) {
		List<String> saved = new ArrayList<String>();
		for (ContentValues v : calendar.events)
			saved.add(v.get("calendar_id") + " " + v.get("dtstart") + "-" + v.get("dtend") + " " + v.get("title") + " " + v.get("eventTimezone"));
		return saved;
	}

	@Test
	public void notesAreKeptPerItemAndMarkTheirSessions() throws Exception {
		install(null);
		// The notes link becomes an intent that carries the linked session's name.
		Intent note = FMUriLauncher.handleAction(ctx, Uri.parse("medexpo://notes?event=sch-201"));
		assertEquals("Opening Keynote: The Future of Care", note.getStringExtra("linkedName"));
		Notes notes = launch(Notes.class, note);
		ActivityController<?> first = controller;
		((EditText) notes.findViewById(R.id.entryText)).setText("Ask about the ward pilot");
		notes.findViewById(R.id.entryButton).performClick();
		// The first screen is paused, stopped and destroyed before the relaunch, which must then
		// show the saved text.
		first.pause().stop().destroy();
		notes = launch(Notes.class, note);
		ActivityController<?> second = controller;
		assertEquals("Ask about the ward pilot", ((EditText) notes.findViewById(R.id.entryText)).getText().toString());
		assertEquals(asList("sch-201"), UserDatabase.fetchAllNoteLinkedIds(ctx));

		Events screen = launch(Events.class, events("0"));
		View left = screen.findViewById(R.id.leftButton);
		while (left.getVisibility() == View.VISIBLE) left.performClick();
		ListView list = screen.getListView();
		// Row 1, the keynote, shows the notes adornment, while row 3 does not.
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.adornmentNotes).getVisibility());
		assertEquals(View.GONE, list.getAdapter().getView(3, null, list).findViewById(R.id.adornmentNotes).getVisibility());

		// emptied, the note is gone
		((EditText) notes.findViewById(R.id.entryText)).setText(" ");
		second.pause();
		assertEquals(Collections.emptyList(), UserDatabase.fetchAllNoteLinkedIds(ctx));
	}

	@Test
	public void handoutsAskForTheirUnlockThenOfferTheirActionsAndPagesKeepBookmarksAndNotes() throws Exception {
		install(null);
		// the workshop is in track trk-2, whose handouts are locked
		EventDetail detail = launch(EventDetail.class, new Intent().putExtra("id", 2L));
		String intro = "https://m.app-vendor.example/medexpo/handouts/intro.mp3";
		// The handout is locked, so the action asks to unlock it.
		EventDetail.handleHandoutAction(detail, intro);
		assertEquals("Unlock", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The unlock key has the form track::<track id>::eventHandouts.
		ShellUtils.getSharedPreferences(ctx, "Prefs", 0).edit().putStringSet("unlocked", Collections.singleton("track::trk-2::eventHandouts")).commit();
		EventDetail.handleHandoutAction(detail, intro);
		// An audio handout offers Download, Stream and Email.
		assertEquals(asList("Download", "Stream", "Email"), items());

		// downloaded from the show's server, the slides can be opened; their notes are taken on their pages
		StandInServer.start();
		detail = launch(EventDetail.class, new Intent().putExtra("id", 5L));
		String slides = "https://m.app-vendor.example/medexpo/handouts/bedside.pdf";
		EventDetail.handleHandoutAction(detail, slides);
		assertEquals(asList("Download", "Email", "Take Notes"), items());
		// Item 0 downloads from the started server, and idle() lets the download finish before the
		// userDownloads row is checked.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userDownloads WHERE url = ? AND completed = 1", new String[] { slides }));
		EventDetail.handleHandoutAction(detail, slides);
		// Once the download is complete, Open replaces Download.
		assertEquals(asList("Open", "Email", "Take Notes"), items());
		// Item 2, Take Notes, starts the page viewer.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent pages = shadowOf(detail).getNextStartedActivity();

		PDFViewer viewer = launch(PDFViewer.class, pages);
		ListView list = viewer.getListView();
		assertEquals(asList("Page 1", "Page 2", "Page 3"), rows(list));
		// The button of row 1 bookmarks "Page 2", and clicking row 2 opens the note dialog for
		// "Page 3".
		list.getAdapter().getView(1, null, list).findViewById(com.facebook.android.R.id.button).performClick();
		list.performItemClick(null, 2, 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Dosing chart");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		PDFViewer.Handout handout = UserDatabase.getHandoutsWithBookmarksOrNotes(ctx).get(0);
		assertEquals("Evening Keynote: AI at the Bedside", PDFViewer.getHandoutOwningName(ctx, handout));
		List<PDFViewer.HandoutPage> marked = UserDatabase.getHandoutPages(ctx, handout);
		// Page numbers are zero-based while the URL fragment is one-based: row 2 is stored as
		// pageNumber 2 with #page=3.
		assertEquals(asList(1, 2), asList(marked.get(0).pageNumber, marked.get(1).pageNumber));
		assertTrue(marked.get(0).bookmarked);
		assertEquals("Dosing chart", marked.get(1).noteText);
		assertEquals("https://m.app-vendor.example/medexpo/handouts/bedside.pdf#page=3", marked.get(1).url);
		assertEquals("View Notes", PDFViewer.getHandoutButtonText(ctx, "hnd-4", "session", "Events"));

		assertEquals(asList("Bedside AI slides"), rows(launch(Downloads.class, new Intent()).getListView()));
	}

	/**
	 * Collects the item labels of the latest dialog as strings.
	 */
	static List<String> items() {
		List<String> items = new ArrayList<String>();
		for (CharSequence item : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()) items.add(item.toString());
		return items;
	}

	@Test
	public void meetingSlotsAreTheStaffsFreeTimeMergedAndARequestBooksOne() throws Exception {
		install(null);
		// Blocks are whole hours since the epoch; busy blocks of attendee "a" trim the slot, while
		// those of "b" do not.
		ArrayList<Utils.MeetingBlock> slot = blocks("a", 9, 12);
		assertEquals("[10-12]", hours(MeetingSchedule.handleConflicts(slot, blocks("a", 8, 10), "a")));
		assertEquals("[11-12]", hours(MeetingSchedule.handleConflicts(slot, blocks("a", 9, 11), "a")));
		assertEquals("[9-10, 11-12]", hours(MeetingSchedule.handleConflicts(slot, blocks("a", 10, 11), "a")));
		// A busy block that only touches the slot's end leaves it whole.
		assertEquals("[9-12]", hours(MeetingSchedule.handleConflicts(slot, blocks("a", 12, 13), "a")));
		assertEquals("[9-12]", hours(MeetingSchedule.handleConflicts(slot, blocks("b", 8, 13), "a")));
		assertEquals("[]", hours(MeetingSchedule.handleConflicts(slot, blocks("a", 8, 13), "a")));
		// busy blocks listed later first trim it as well
		ArrayList<Utils.MeetingBlock> busy = blocks("a", 10, 11);
		busy.addAll(blocks("a", 8, 9));
		// The busy list holds 10-11 before 8-9, and both still cut the 8-12 slot.
		assertEquals("[9-10, 11-12]", hours(MeetingSchedule.handleConflicts(blocks("a", 8, 12), busy, "a")));
		// a member with no busy slots is free in all of their meeting slots
		write(new File(ShellUtils.getFilesDir(ctx), "meetings_exh-2.json"),
				"[{\"attendee_id\":\"att-1004\",\"meeting_slots\":[{\"start_time\":\"2026/12/17 09:00:00 UTC\",\"end_time\":\"2026/12/17 10:00:00 UTC\"}]}]");
		// The single 09:00-10:00 meeting slot is offered in half-hour pieces, so the first one
		// shown is 9:00 AM - 9:30 AM.
		MeetingSchedule george = launch(MeetingSchedule.class, new Intent().putExtra("exhibitorserverid", "exh-2").putExtra("attendeeid", "att-1004"));
		assertEquals("9:00 AM - 9:30 AM", texts(george.findViewById(R.id.schscheduleview)).get(0).getText());

		// SonoView's staff: Erik 10-12 and 14-16 on the 17th, Ines 15-16 on the 16th and 11-12:30 on the 17th
		StandInServer.start();
		// Deletes the posted-meetings file under the server directory beside the hosts file, so
		// requests from earlier runs do not occupy slots.
		new File(new File(System.getProperty("jdk.net.hosts.file")).getParent(), "server/state/shows/medexpo/posted/meetings.jsonl").delete();
		// A profile is posted before exh-1's meeting data is downloaded and the staff list is
		// opened.
		SyncEngine.post(ctx, "profile", new JSONObject().put("first_name", "Dana").put("last_name", "Whitfield"));
		SyncEngine.downloadMeetingJSON(ctx, "exh-1");
		MeetingEmployeeList staff = launch(MeetingEmployeeList.class, new Intent().putExtra("exhibitorserverid", "exh-1"));
		// The pooled choice is listed before the staff members.
		assertEquals(asList("Any Available Staff", "Erik Lund", "Ines Park"), rows(staff.getListView()));
		staff.getListView().performItemClick(null, 1, 1);
		// Position 1 is the first staff member, whose schedule is started for a result.
		MeetingSchedule erik = launch(MeetingSchedule.class, shadowOf(staff).getNextStartedActivityForResult().intent);
		List<TextView> slots = texts(erik.findViewById(R.id.schscheduleview));
		assertEquals("10:00 AM - 10:30 AM", slots.get(0).getText());
		slots.get(0).performClick();
		MeetingRequestDetail request = launch(MeetingRequestDetail.class, shadowOf(erik).getNextStartedActivityForResult().intent);
		request.findViewById(R.id.entryButton).performClick();
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(request).getResultCode());

		// booked, 10:00-10:30 is busy; pooled, the free time of both shows by day
		SyncEngine.downloadMeetingJSON(ctx, "exh-1");
		erik = launch(MeetingSchedule.class, new Intent().putExtra("exhibitorserverid", "exh-1").putExtra("attendeeid", "att-1002"));
		assertEquals("10:30 AM - 11:00 AM", texts(erik.findViewById(R.id.schscheduleview)).get(0).getText());
		// Without an attendee id the staff's free time is pooled; the first day shows only the
		// second member's 15-16 block.
		MeetingSchedule all = launch(MeetingSchedule.class, new Intent().putExtra("exhibitorserverid", "exh-1"));
		assertEquals(asList("3:00 PM - 3:30 PM", "3:30 PM - 4:00 PM"), strings(texts(all.findViewById(R.id.schscheduleview))));
		((Spinner) all.findViewById(R.id.schdaypicker)).setSelection(1);
		idle();
		slots = texts(all.findViewById(R.id.schscheduleview));
		// On the next day, the first member's 10-12 minus the booked half hour is merged with the
		// second member's 11-12:30, giving 10:30 to 12:30, followed by 14-16.
		assertEquals(asList("10:30 AM - 11:00 AM", "11:00 AM - 11:30 AM", "11:30 AM - 12:00 PM", "12:00 PM - 12:30 PM", "2:00 PM - 2:30 PM",
				"2:30 PM - 3:00 PM", "3:00 PM - 3:30 PM", "3:30 PM - 4:00 PM"), strings(slots));
		// a pooled slot goes to a member free for all of it
		slots.get(3).performClick();
		request = launch(MeetingRequestDetail.class, shadowOf(all).getNextStartedActivityForResult().intent);
		assertTrue(((TextView) request.findViewById(R.id.entryHeading)).getText().toString().startsWith("SonoView Inc.\nInes Park\nThursday"));

		// the exhibitor's page adds a visit to the user's schedule
		EditEvent visit = launch(EditEvent.class, new Intent().putExtra("exhibitor", 1L).putExtra("editable", true));
		List<TextView> fields = texts(visit.findViewById(android.R.id.content));
		assertEquals(asList("Visit SonoView Inc.", "Hall A, Booth 101"), strings(fields.subList(0, 2)));
		fields.get(fields.size() - 1).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(visit).getResultCode());
		// The saved item lasts 30 minutes and is linked to the exhibitor's serverId.
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userScheduleItems WHERE name = 'Visit SonoView Inc.' AND duration = 30 "
				+ "AND exhibitorServerId = 'exh-1' AND date > 0", null));
	}

	@Test
	public void surveysAskTheirQuestionsAndKeepAndSendTheAnswers() throws Exception {
		install(null);
		StandInServer.start();
		ArrayList<String> workshop = new ArrayList<String>(asList("srv-workshop"));
		SurveyTemplateActivity survey = launch(SurveyTemplateActivity.class, new Intent().putExtra("surveys", workshop).putExtra("otherId", "sch-202"));
		List<TextView> form = texts(survey.findViewById(R.id.leftFragment));
		assertEquals(asList("Workshop feedback", "Would you attend again? *", "Yes", "No", "Submit"), strings(form));
		// Index 4 is Submit; pressing it before answering the required question raises a toast.
		form.get(4).performClick();
		assertEquals("Please answer: Would you attend again?", ShadowToast.getTextOfLatestToast());
		form.get(2).performClick();
		form.get(4).performClick();
		assertTrue(survey.isFinishing());
		// Polls up to 100 times at 50 ms, about 5 seconds, because the upload is not finished when
		// submit returns.
		for (int i = 0; i < 100 && !UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userSurveyAnswers WHERE uploaded = 1", null); i++) Thread.sleep(50);
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userSurveyAnswers WHERE surveyId = 'srv-workshop' AND otherId = 'sch-202' "
				+ "AND answers = '{\"q1\":\"Yes\"}' AND uploaded = 1", null));

		// the rating of a session; leaving it answered asks first
		survey = launch(SurveyTemplateActivity.class, new Intent().putExtra("id", "sch-201").putExtra("eventRating", true));
		form = texts(survey.findViewById(R.id.leftFragment));
		assertEquals("Rate this session", form.get(0).getText());
		// Answers the rating; backing out is then expected to ask first, and the screen finishes
		// only after the positive button.
		form.get(4).performClick();
		survey.onBackPressed();
		assertFalse(survey.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(survey.isFinishing());
	}

	/** The TextViews (buttons included) in the view, in order. */
	static List<TextView> texts(View view) {
		List<TextView> texts = new ArrayList<TextView>();
		if (view instanceof TextView) texts.add((TextView) view);
		// Walks depth first, adding each TextView before its children, so Buttons and EditTexts
		// appear in layout order.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	static List<String> strings(List<TextView> views) {
		List<String> strings = new ArrayList<String>();
		for (TextView view : views) strings.add(view.getText().toString());
		return strings;
	}

	static ArrayList<Utils.MeetingBlock> blocks(String attendee, int from, int to) {
		// Hours become milliseconds since the epoch: 9 gives 32,400,000.
		Utils.MeetingBlock block = new Utils.MeetingBlock(new Date(from * 3600000L), new Date(to * 3600000L));
		block.attendeeId = attendee;
		// The list is mutable so that callers can append further busy blocks.
		return new ArrayList<Utils.MeetingBlock>(asList(block));
	}

	static String hours(List<Utils.MeetingBlock> blocks) {
		List<String> hours = new ArrayList<String>();
		// Integer division prints whole hours, so a block ending at 12:30 would print 12.
		for (Utils.MeetingBlock b : blocks) hours.add(b.start.getTime() / 3600000 + "-" + b.end.getTime() / 3600000);
		return hours.toString();
	}
}
