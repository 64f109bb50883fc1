/*
 * Drives the app's push handling by broadcasting the push intent with a JSON payload. Each test
 * then checks what that kind of push changes: database rows, the notification counters in
 * GlobalVariables, and notification 100 with the intent its tap starts. push sends the broadcast
 * and lets the main looper run so the handling finishes before any assertion. notified and
 * assertNotified read the notification back through Robolectric shadows. Each test first creates
 * an account with registered, which puts it on the service and, when asked, in the local database.
 */
package com.lorlalix.handymen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;

public class PushTest extends ScreenTestBase {

	// A push as Parse delivers it to the app.
	static void push(String todo, String message) throws Exception {
		String json = new JSONObject().put("ntitle", "Handymen").put("nmessage", message).put("todo", todo).toString();
		// setPackage limits delivery to the app's own receivers; the payload travels as a string
		// in the com.parse.Data extra.
		app().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app().getPackageName()).putExtra("com.parse.Data", json));
		// 500 ms of app time lets the main looper deliver the broadcast and run whatever it posts.
		idle(500);
	}

	static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	// What tapping notification 100 starts; null when there is none.
	static Intent notified() {
		// getNotification returns null when nothing is posted under ID 100, for example after
		// cancelAll.
		Notification n = shadowOf(notifications()).getNotification(100);
		// getSavedIntent returns the Intent inside the PendingIntent, so its extras can be checked
		// without firing it.
		return n == null ? null : shadowOf(n.contentIntent).getSavedIntent();
	}

	static void assertNotified(String toShow, String message) {
		Intent opens = notified();
		assertNotNull("a notification", opens);
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals(toShow, opens.getStringExtra("toShow"));
		assertEquals("no", opens.getStringExtra("isAppActive"));
		// The pushed message becomes the notification's body text.
		assertEquals(message, shadowOf(notifications()).getNotification(100).extras.getString(Notification.EXTRA_TEXT));
	}

	static String field(String sql, String arg) {
		SQLiteDatabase db = db();
		Cursor c = db.rawQuery(sql, new String[] { arg });
		// The method returns the first column of the first row, or null when no row matches. The
		// cursor and database are closed on each call, so polling this inside waitFor opens
		// nothing that stays open.
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return value;
	}

	@Test
	public void anIssuePushMarksTheBroadcastAndNotifiesOnTheJobsPage() throws Exception {
		registered("user", "Tendai", "0", true);
		SQLiteDatabase db = db();
		// The broadcast's issue column starts as "-", so the next assertion shows the push rewrote
		// it.
		db.execSQL("INSERT INTO tblMyBroadcasts (_id, trade, problem, issue, isPaused) VALUES (?, ?, ?, ?, ?)", new Object[] { "41", "3", "Leaking tap", "-", "no" });
		db.close();
		push("issue;41", "No handyman answered your job");
		assertEquals("no_results", field("SELECT issue FROM tblMyBroadcasts WHERE _id = ?", "41"));
		assertNotified("job", "No handyman answered your job");
		// An issue push does not count, unlike a result push in a later test.
		assertEquals(0, GlobalVariables.broadcastNotifCount());
	}

	@Test
	public void aJobPushCountsRefreshesTheJobsPageAndNotifiesButJobTakenDoesNotNotify() throws Exception {
		String user = registered("user", "Rudo", "0", false);
		registered("handy", "Farai", "3", true);
		Robolectric.buildActivity(MainActivity.class).setup();
		idle(3000);
		String job = MainScreenTest.postedJob(user, "3");
		push("job", "A new job: Leaking tap");
		assertEquals(1, GlobalVariables.inJobsNotifCount());
		assertNotified("job", "A new job: Leaking tap");
		waitFor("the job on the jobs page", () -> "1".equals(field("SELECT _id FROM tblNewJobs WHERE jobID = ?", job)));

		notifications().cancelAll();
		push("job_taken", job);
		// The job_taken push, whose message is the job ID, changes the _id of that job's row from
		// 1 to 2.
		assertEquals("2", field("SELECT _id FROM tblNewJobs WHERE jobID = ?", job));
		// Because cancelAll ran first, null here means job_taken posted no notification.
		assertNull(notified());
		assertEquals(1, GlobalVariables.inJobsNotifCount());
	}

	@Test
	public void scheduleAndEditPushesCountOnTheirSideAndNotifyOnTheSchedulePage() throws Exception {
		registered("handy", "Farai", "3", true);
		push("hschedule", "A job was booked with you");
		push("hedit", "A booking was moved");
		assertNotified("schedule", "A booking was moved");
		push("uschedule", "Your job is booked");
		push("uedit", "Your booking was moved");
		assertNotified("schedule", "Your booking was moved");
		// Each side counts its own two pushes, even though only a handyman is registered here. The
		// total is 2 + 2 = 4.
		assertEquals(2, GlobalVariables.hTimelineNotifCount());
		assertEquals(2, GlobalVariables.uTimelineNotifCount());
		assertEquals(4, GlobalVariables.totalNotifCount());
	}

	@Test
	public void aResultPushCountsAndNotifiesUnlessItsJobIsPaused() throws Exception {
		registered("user", "Tendai", "0", true);
		// Job 112 being paused doesn't pause job 12.
		new GlobalVariables().setPausedJobs(app(), "112;");
		push("result;12", "A handyman answered your job");
		assertEquals(1, GlobalVariables.broadcastNotifCount());
		assertNotified("job", "A handyman answered your job");

		notifications().cancelAll();
		// Job 13 is now paused, so result;13 neither counts nor notifies. The broadcast counter
		// stays at 1 from job 12, and the total is still 1.
		new GlobalVariables().setPausedJobs(app(), "13;");
		push("result;13", "A handyman answered your job");
		assertEquals(1, GlobalVariables.broadcastNotifCount());
		assertEquals(1, GlobalVariables.totalNotifCount());
		assertNull(notified());
	}

	@Test
	public void theStartFromANotificationOpensThePageThePushWasAbout() throws Exception {
		registered("user", "Tendai", "0", true);
		push("uschedule", "Your job is booked");
		// Each push kind opens its own pager index: a schedule push opens 1, a result push 3, and
		// a handyman's job push 2.
		assertEquals(1, page(notified()));
		push("result;12", "A handyman answered your job");
		assertEquals(3, page(notified()));

		// registered updates every row of tblUserDetails and tblCurrentUserType, so the local
		// account is now a handyman.
		registered("handy", "Farai", "3", true);
		push("job", "A new job: Leaking tap");
		assertEquals(2, page(notified()));
	}

	static int page(Intent opens) {
		// The notification's intent becomes MainActivity's start intent, and 1000 ms of app time
		// lets the pager reach its page.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, opens).setup().get();
		idle(1000);
		return ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem();
	}
}
