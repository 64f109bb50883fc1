/*
 * Runs MainActivity as a registered handyman against StandIns.service and checks the new jobs list
 * (GlobalVariables.hNotifications), the schedule list (GlobalVariables.htimeline), the boxes their
 * buttons open and each job's state in tblNewJobs. Tests post jobs with post() or scheduled(),
 * build the activity, then find rows through rowIn. rowIn first lays out the ListView so that its
 * rows exist, then matches them by the ID in txtJobID. Changes made on the service reach the app
 * through the refresh that main() waits for, or through push(), which sends the broadcast a Parse
 * push would. Two Geocoder shadows supply addresses for shared GPS fixes, and the last test swaps
 * the SecurityManager to catch the process exit.
 */
package com.lorlalix.handymen;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlalix.handymen.standin.HandyMenWebService;
import com.lorlalix.handymen.standin.StandIns;

// A registered handyman's new jobs and schedule, from MainActivity against the stand-ins.
public class HandymanJobsTest extends ScreenTestBase {

	// A job the home user posts for the trade; returns its ID.
	private static String post(String user, String trade, String address, String details, String isEmergency, String photo) {
		// imageSize "120 KB" is what the photo button's label shows, as "Download Image: 120 KB".
		String counts = (String) StandIns.service.call("PostNewJob", params("userID", user, "requiredTrade", trade, "gpsLocation", "-",
				"physicalAddress", address, "jobDetails", details, "photoURL", photo, "isEmergency", isEmergency, "value", "1",
				"service", "1", "city", "Harare", "imageSize", "120 KB", "isRebroadcast", "false"));
		return counts.split(";")[0];
	}

	// MainActivity for the registered handyman, once the new jobs page has done its first refresh.
	private static MainActivity main() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// hNotifications is static and set by the activity, so it is null until the page exists.
		// The hidden loading view marks the end of the first refresh.
		waitFor("the first refresh", () -> GlobalVariables.hNotifications != null && GlobalVariables.hNotifications.relLoading.getVisibility() == View.GONE);
		return main;
	}

	// The new jobs list's row of the job, or null.
	private static View row(String jobID) {
		return rowIn(GlobalVariables.hNotifications.lv, jobID);
	}

	// The list's row whose job ID is jobID (or, for a row without one, that shows the text), or null.
	private static View rowIn(ListView list, String jobID) {
		// A ListView only makes child rows during layout. Measuring and laying it out at 480 by
		// 8000 px makes rows for every item that fits in that height.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 8000);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView id = (TextView) list.getChildAt(i).findViewById(R.id.txtJobID);
			// && binds tighter than ||: a row with a txtJobID must match it exactly. Rows without
			// one, such as "View past jobs", match when their shown text contains the string.
			if (id != null && id.getText().toString().equals(jobID) || id == null && shown(list.getChildAt(i)).contains(jobID))
				return list.getChildAt(i);
		}
		return null;
	}

	private static View listed(String jobID) {
		// Polls because rows appear only after the service replies.
		waitFor("job " + jobID + " listed", () -> row(jobID) != null);
		return row(jobID);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void tap(View row, int id) {
		row.findViewById(id).performClick();
		idle(1000);
	}

	private static int count(MainActivity main, Class<?> type) {
		int n = 0;
		// isInstance also counts subclasses of the type among the fragments the manager currently
		// holds.
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				n++;
		return n;
	}

	// A push as Parse delivers it.
	private static void push(String todo, String message) {
		app().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE")
				.putExtra("com.parse.Data", "{\"ntitle\":\"Handymen\",\"nmessage\":\"" + message + "\",\"todo\":\"" + todo + "\"}"));
		idle(500);
	}

	private static String newJobState(String jobID) {
		// The _id column holds the job's state; null means the job was never stored on this
		// device.
		Cursor c = db().rawQuery("SELECT _id FROM tblNewJobs WHERE jobID = ?", new String[] { jobID });
		String state = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return state;
	}

	@Test
	public void theJobsOfMyTradeShowInTheRefreshThatFetchesThem() {
		registered("handy", "Farai", "1401", true);
		String user = registered("user", "Rudo", "0", false);
		MainActivity main = main();
		// The second job is for trade 1402, which this handyman does not have, so it must not
		// appear.
		String job = post(user, "1401", "12 Baker St", "Leaking geyser", "1", "-");
		String other = post(user, "1402", "3 Elm Rd", "Fix the roof", "0", "-");

		// Turning to the page refreshes it once; the jobs it fetches show without a later round.
		click(main, R.id.mn_hjobs);
		View row = listed(job);
		// The job was posted moments ago, so its date shows as "Today".
		assertEquals("Today", text(row, R.id.txtWhen));
		assertEquals("12 Baker St", text(row, R.id.txtNotifAddress));
		assertEquals("Leaking geyser", text(row, R.id.txtInfo));
		assertEquals("1", text(row, R.id.txtPending));
		assertEquals("0", text(row, R.id.txtAccepted));
		// The "1" passed as isEmergency makes the row show the emergency label.
		assertTrue(shown(row).contains("EMERGENCY JOB"));
		assertFalse(shown(row).contains("taken"));
		assertNull(row(other));
		// A job of another trade is neither listed nor stored in tblNewJobs.
		assertNull(newJobState(other));
	}

	@Test
	public void aJobsPhotoWarnsOfDataTheFirstTimeAndItsAddressOpensTheMap() {
		registered("handy", "Tawanda", "1403", true);
		String user = registered("user", "Nyasha", "0", false);
		String first = post(user, "1403", "7 Oak Ave", "Broken tap", "0", "tap.jpg");
		String second = post(user, "1403", "9 Oak Ave", "Blocked drain", "0", "drain.jpg");
		MainActivity main = main();
		View row = listed(first);
		assertTrue(shown(row).contains("Download Image: 120 KB"));
		// The first photo tap opens FragmentImageDataWarning, shows the preview and hides the
		// button.
		tap(row, R.id.button1);
		assertEquals(1, count(main, FragmentImageDataWarning.class));
		assertEquals(View.VISIBLE, row.findViewById(R.id.imgPreview).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.button1).getVisibility());
		tap(row(second), R.id.button1);
		// The count stays at 1: a second photo on another row does not raise another warning.
		assertEquals(1, count(main, FragmentImageDataWarning.class));

		tap(row(first), R.id.cmdLocation);
		assertEquals(1, count(main, FragmentGPSWarning.class));
		click(main, R.id.cmdFindinMaps);
		Intent map = nextStarted(main);
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The address goes into the maps query with its spaces turned to "+".
		assertEquals("http://maps.google.co.in/maps?q=7+Oak+Ave", map.getDataString());
	}

	// The device's geocoder: every Geocoder the app makes answers with this address.
	@Implements(Geocoder.class)
	public static class ShadowPlaces {
		static List<Address> answer;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return answer;
		}
	}

	@Test
	@Config(shadows = ShadowPlaces.class)
	public void aSharedGpsFixShowsItsAddressAndOpensTheMapAtTheFix() {
		registered("handy", "Tendai", "1408", true);
		String user = registered("user", "Ruvimbo", "0", false);
		Address place = new Address(Locale.US);
		place.setAddressLine(0, "15 Samora Machel Ave, Harare");
		ShadowPlaces.answer = Arrays.asList(place);
		// A fix shared without an address, as the broadcast screen sends it.
		String job = ((String) StandIns.service.call("PostNewJob", params("userID", user, "requiredTrade", "1408", "gpsLocation", "-17.8292, 31.0522",
				"physicalAddress", "", "jobDetails", "Fix the pump", "photoURL", "-", "isEmergency", "0", "value", "1",
				"service", "1", "city", "Harare", "imageSize", "0", "isRebroadcast", "false"))).split(";")[0];
		MainActivity main = main();
		waitFor("the address", () -> row(job) != null && text(row(job), R.id.txtNotifAddress).equals("15 Samora Machel Ave, Harare"));
		assertEquals(View.VISIBLE, row(job).findViewById(R.id.txtlocationShared).getVisibility());

		tap(row(job), R.id.cmdLocation);
		assertEquals(1, count(main, FragmentGPSWarning.class));
		click(main, R.id.cmdFindinMaps);
		// The geo URI carries the fix with the space after the comma removed, both as the position
		// and as the query.
		assertEquals("geo:-17.8292,31.0522?q=-17.8292,31.0522", nextStarted(main).getDataString());
	}

	// The device's geocoder: each fix lies on a street named after its latitude.
	@Implements(Geocoder.class)
	public static class ShadowStreets {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address place = new Address(Locale.US);
			// A latitude of -17.1 gives "-17.1 Street", which lets each fix be told apart in the
			// rows.
			place.setAddressLine(0, latitude + " Street");
			return Arrays.asList(place);
		}
	}

	@Test
	@Config(shadows = ShadowStreets.class)
	public void eachSharedFixShowsItsOwnAddressInMyNewJobsAndMySchedule() {
		String me = registered("handy", "Tonderai", "1410", true);
		String user = registered("user", "Tsitsi", "0", false);
		String[] jobs = new String[4];
		for (int i = 0; i < 4; i++) {
			// Fixes shared without an address; the last two are scheduled with me.
			jobs[i] = ((String) StandIns.service.call("PostNewJob", params("userID", user, "requiredTrade", i < 2 ? "1410" : "1411",
					"gpsLocation", "-17." + (i + 1) + ", 31.0", "physicalAddress", "", "jobDetails", "Fix the pump", "photoURL", "-",
					"isEmergency", "0", "value", "1", "service", "1", "city", "Harare", "imageSize", "0", "isRebroadcast", "false"))).split(";")[0];
			if (i >= 2)
				assertEquals("1", StandIns.service.call("AddScheduledJob", params("jobID", jobs[i], "userID", user, "handymanID", me,
						"eventName", "Pump", "address", "", "gpsLocation", "-17." + (i + 1) + ", 31.0", "note", "-", "theDate", when(3, "dd/MM/yy"),
						"theTime", "10:00", "handymanName", "Tonderai Moyo", "userName", "Tsitsi Moyo", "phone", user,
						"javaTime", when(3, "yyyy-MM-dd") + " 10:00")));
		}
		main();
		// htimeline is set while the activity starts, so it is read only after main().
		ListView schedule = GlobalVariables.htimeline.lv;
		for (int i = 0; i < 4; i++) {
			String job = jobs[i], street = "-17." + (i + 1) + " Street";
			ListView list = i < 2 ? GlobalVariables.hNotifications.lv : schedule;
			// For i = 2 the fix is "-17.3, 31.0", so its schedule row must show "-17.3 Street".
			waitFor("the street of job " + job, () -> rowIn(list, job) != null && text(rowIn(list, job), R.id.txtNotifAddress).equals(street));
		}
	}

	@Test
	public void anAcceptedJobLeavesMyListAndReachesTheHomeUser() {
		String me = registered("handy", "Tinashe", "1404", true);
		String user = registered("user", "Chipo", "0", false);
		String job = post(user, "1404", "4 Kopje Rd", "Paint the fence", "0", "-");
		MainActivity main = main();
		tap(listed(job), R.id.cmdAcceptJob);
		// Accepting opens FragmentOfferedServices once the service replies.
		waitFor("the offered services box", () -> count(main, FragmentOfferedServices.class) == 1);
		// An accepted job's state becomes "0", and the list then drops its row.
		assertEquals("0", newJobState(job));
		waitFor("the list without the job", () -> row(job) == null);
		// GetMyJobResponses takes ";"-terminated IDs; the reply must name this handyman.
		assertTrue(StandIns.service.call("GetMyJobResponses", params("jobIDList", job + ";")).toString().contains(me));
	}

	@Test
	public void acceptingOneJobThenTappingAnothersDeclineAcceptsAndDropsTheOneTapped() {
		String me = registered("handy", "Tafara", "1409", true);
		String user = registered("user", "Rumbi", "0", false);
		String first = post(user, "1409", "1 Acacia Rd", "Fix the sink", "0", "-");
		String second = post(user, "1409", "2 Acacia Rd", "Fix the light", "0", "-");
		MainActivity main = main();
		listed(first);
		listed(second);
		// The rows are built top down: the top one is not the last built.
		ListView list = GlobalVariables.hNotifications.lv;
		// Child order in the ListView gives on-screen order, whatever order the rows were built
		// in.
		boolean firstOnTop = list.indexOfChild(row(first)) < list.indexOfChild(row(second));
		View top = firstOnTop ? row(first) : row(second), bottom = firstOnTop ? row(second) : row(first);
		String accepted = text(top, R.id.txtJobID), other = text(bottom, R.id.txtJobID);
		top.findViewById(R.id.cmdAcceptJob).performClick();
		// While the accept is pending, only the tapped row's accept button is disabled.
		assertFalse(top.findViewById(R.id.cmdAcceptJob).isEnabled());
		assertTrue(bottom.findViewById(R.id.cmdAcceptJob).isEnabled());
		// Before the reply comes, the other job's decline is tapped; its confirm box waits.
		bottom.findViewById(R.id.cmdRejectJob).performClick();
		waitFor("the offered services box", () -> count(main, FragmentOfferedServices.class) == 1);
		assertEquals("0", newJobState(accepted));
		// The pending decline never completes: the other job keeps a nonzero state and is not
		// accepted on the service.
		assertNotEquals("0", newJobState(other));
		assertTrue(StandIns.service.call("GetMyJobResponses", params("jobIDList", accepted + ";")).toString().contains(me));
		assertFalse(StandIns.service.call("GetMyJobResponses", params("jobIDList", other + ";")).toString().contains(me));
	}

	@Test
	public void aJobTakenByAnotherHandymanShowsAsTakenAndCannotBeAccepted() {
		registered("handy", "Kuda", "1405", true);
		String user = registered("user", "Vimbai", "0", false);
		String job = post(user, "1405", "2 Hill St", "Fit a door", "0", "-");
		MainActivity main = main();
		listed(job);
		// A job_taken push carries the taken job's ID as its message.
		push("job_taken", job);
		waitFor("the taken banner", () -> shown(row(job)).contains("This job has been taken by another handyman"));
		// A taken job's state is "2".
		assertEquals("2", newJobState(job));

		tap(row(job), R.id.cmdAcceptJob);
		// Accepting a taken job opens no services box.
		assertEquals(0, count(main, FragmentOfferedServices.class));
		// Declining a taken job drops it at once, without the confirm box.
		tap(row(job), R.id.cmdRejectJob);
		assertEquals("0", newJobState(job));
		assertEquals(0, count(main, FragmentYesNoDialog.class));
	}

	// The date in days' time (negative: days ago) in the pattern.
	private static String when(int days, String pattern) {
		// days times 86,400,000 ms is computed in long; -10 gives ten days ago.
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(System.currentTimeMillis() + days * 86400000L));
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	// A job the home user schedules with me in days' time (negative: past) at 10:00; returns its ID.
	private static String scheduled(String user, String me, String title, int days) {
		// The trade is fixed at 1406, so callers register the handyman with trade 1406.
		String job = post(user, "1406", "5 Main St", "Fix the gate", "0", "-");
		// theDate uses a two-digit year (dd/MM/yy), while javaTime uses yyyy-MM-dd plus the time.
		assertEquals("1", StandIns.service.call("AddScheduledJob", params("jobID", job, "userID", user, "handymanID", me, "eventName", title,
				"address", "5 Main St", "gpsLocation", "-", "note", "Bring a ladder", "theDate", when(days, "dd/MM/yy"), "theTime", "10:00",
				"handymanName", "Simba Moyo", "userName", "Tariro Moyo", "phone", user, "javaTime", when(days, "yyyy-MM-dd") + " 10:00")));
		return job;
	}

	@Test
	public void mySchedulesUpcomingAndHistoryWithEditsAndReminders() {
		String me = registered("handy", "Simba", "1406", true);
		String user = registered("user", "Tariro", "0", false);
		String soon = scheduled(user, me, "Gate repair", 3);
		String past = scheduled(user, me, "Old gate", -10);
		Robolectric.buildActivity(MainActivity.class).setup();
		ListView list = GlobalVariables.htimeline.lv;
		waitFor("the upcoming job", () -> rowIn(list, soon) != null);
		View row = rowIn(list, soon);
		assertEquals("Gate repair", text(row, R.id.txtMeetingTitle));
		assertEquals("Fix the gate", text(row, R.id.txtInfo));
		assertEquals(when(3, "dd/MM/yy"), text(row, R.id.txtWhen));
		assertEquals("10:00", text(row, R.id.txtTime));
		assertNotNull(rowIn(list, "View past jobs"));
		// A past job is kept out of the upcoming view; only the "View past jobs" row leads to it.
		assertNull(rowIn(list, past));
		// A reminder an hour before.
		ShadowAlarmManager alarms = alarms();
		boolean reminder = false;
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			reminder |= a.getTriggerAtMs() == DateTime.parse(when(3, "yyyy-MM-dd") + " 09:00", DateTimeFormat.forPattern("yyyy-MM-dd HH:mm")).getMillis();
		assertTrue(reminder);

		// The home user moves it to 11:30: the push brings the edit history into the row.
		assertEquals("1", StandIns.service.call("EditAJobSchedule", params("editor", user, "jobID", soon, "newDate", when(3, "dd/MM/yy"),
				"newTime", "11:30", "javaTime", when(3, "yyyy-MM-dd") + " 11:30")));
		push("hedit", soon);
		// The row's lstEdits list shows the earlier 10:00 time once the hedit push has been
		// handled.
		waitFor("the edit", () -> rowIn(list, soon) != null && shown(rowIn(list, soon).findViewById(R.id.lstEdits)).contains("10:00"));

		tap(rowIn(list, "View past jobs"), R.id.imageButton1);
		waitFor("the history", () -> rowIn(list, past) != null);
		assertEquals("past", text(rowIn(list, past), R.id.txtCellType));
		// Past rows are typed "past" and cannot be edited.
		assertFalse(rowIn(list, past).findViewById(R.id.cmdEdit).isEnabled());
		// Upcoming jobs leave the list while the history is shown.
		assertNull(rowIn(list, soon));
		tap(rowIn(list, "Back to upcoming jobs"), R.id.imageButton1);
		waitFor("the upcoming jobs again", () -> rowIn(list, soon) != null);
	}

	@Test
	public void fromAScheduledJobICallTheCustomerSeeHisPictureAndReschedule() {
		String me = registered("handy", "Tapiwa", "1406", true);
		String user = registered("user", "Rufaro", "0", false);
		String job = scheduled(user, me, "Gate repair", 3);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = GlobalVariables.htimeline.lv;
		waitFor("the upcoming job", () -> rowIn(list, job) != null);

		tap(rowIn(list, job), R.id.cmdCall);
		assertEquals(1, count(main, FragmentCallHandyman.class));
		click(main, R.id.cmdMakeCall);
		Intent call = nextStarted(main);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The user's ID doubles as the phone number; scheduled() passes it as "phone".
		assertEquals("tel:" + user, call.getDataString());

		tap(rowIn(list, job), R.id.imgHandymanPic);
		assertEquals(1, count(main, FragmentImageViewer.class));
		// The name shown is the userName sent to AddScheduledJob ("Tariro Moyo"), not the name the
		// user registered with.
		assertTrue(shown(main.findViewById(R.id.relFragChild)).contains("Tariro Moyo"));

		tap(rowIn(list, job), R.id.cmdEdit);
		assertEquals(1, count(main, FragmentEditSchedule.class));
		click(main, R.id.txtNewTime);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The picker is set to 14:15 and confirmed; the edit box then sends it.
		picker.updateTime(14, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		click(main, R.id.cmdConfirm);
		// Polls the service's schedules until this job has both theTime and javaTime at 14:15; it
		// returns false while the job is missing.
		waitFor("the new time on the service", () -> {
			for (HandyMenWebService.Schedule s : StandIns.service.schedules())
				if (s.jobID.equals(job))
					return s.theTime.equals("14:15") && s.javaTime.equals(when(3, "yyyy-MM-dd") + " 14:15");
			return false;
		});
	}

	@Test
	public void theCustomersPictureKeepsHisNameWhenTheScreenIsRecreated() {
		String me = registered("handy", "Tapiwa", "1406", true);
		String user = registered("user", "Rufaro", "0", false);
		String job = scheduled(user, me, "Gate repair", 3);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ListView list = GlobalVariables.htimeline.lv;
		waitFor("the upcoming job", () -> rowIn(list, job) != null);
		tap(rowIn(list, job), R.id.imgHandymanPic);
		// recreate() destroys and rebuilds the activity, so controller.get() then returns the new
		// instance.
		controller.recreate();
		idle(1000);
		assertEquals(1, count(controller.get(), FragmentImageViewer.class));
		assertTrue(shown(controller.get().findViewById(R.id.relFragChild)).contains("Tariro Moyo"));
	}

	@Test
	public void goingOfflineShowsTheSwitchThenTheAppRestartsOffline() {
		registered("handy", "Blessing", "1407", true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(500);
		View timeline = GlobalVariables.htimeline.getView();
		assertEquals("Online", text(timeline, R.id.txtOnlineStatus));
		// The first tap opens the switch; the second tap, on cmdOnlinStatus, sets the account
		// offline.
		timeline.findViewById(R.id.cmdOnlineStatus).performClick();
		idle(500);
		timeline.findViewById(R.id.cmdOnlinStatus).performClick();
		idle(500);
		assertTrue(shown(main.findViewById(R.id.relFragChild)).contains("Going offline..."));
		Cursor c = db().rawQuery("SELECT status, reason FROM tblOnlineStatus", null);
		c.moveToFirst();
		// Going offline stores the status "Offline" with the reason "user_action" in
		// tblOnlineStatus.
		assertEquals("Offline user_action", c.getString(0) + " " + c.getString(1));
		c.close();

		// After 2.5 s the app schedules MainActivity and ends its process.
		SecurityManager before = System.getSecurityManager();
		String exit = null;
		// checkPermission allows everything, including restoring the old manager. checkExit
		// throws, so System.exit becomes a SecurityException whose message carries the exit
		// status.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission p) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			idle(2500);
		} catch (RuntimeException e) {
			// The exception may arrive wrapped by the looper, so the loop walks the cause chain;
			// it starts at e because SecurityException is itself a RuntimeException.
			for (Throwable t = e; t != null; t = t.getCause())
				if (t instanceof SecurityException)
					exit = t.getMessage();
		} finally {
			System.setSecurityManager(before);
		}
		assertEquals("exit 0", exit);
		assertTrue(main.isFinishing());
		// Before exiting, the app sets an alarm whose PendingIntent relaunches MainActivity.
		PendingIntent restart = alarms().getNextScheduledAlarm().operation;
		Intent next = shadowOf(restart).getSavedIntent();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		// Clears the in-memory status a new process would not have, then launches with the saved
		// intent, so "Offline" must come from stored state.
		GlobalVariables.onlineStatus = "";
		Robolectric.buildActivity(MainActivity.class, next).setup();
		idle(500);
		assertEquals("Offline", text(GlobalVariables.htimeline.getView(), R.id.txtOnlineStatus));
		assertTrue(shown(GlobalVariables.htimeline.getView()).contains("Your account is Offline!"));
	}
}
