/*
 * Robolectric tests for MainActivity's timeline page and for RateActivity, covering upcoming and
 * past jobs, rescheduling through the edit box's date and time pickers, reminder alarms and rating
 * a handyman. Jobs are created on StandIns.service with scheduled(), and tests wait until the
 * timeline shows a given text. Rows are then found by the job ID they display. Results are checked
 * against the service's schedules and ratings lists, the local tables, the list's shown text and
 * the alarms held by AlarmManager.
 */
package com.lorlalix.handymen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lorlalix.handymen.standin.HandyMenWebService.Rating;
import com.lorlalix.handymen.standin.HandyMenWebService.Schedule;
import com.lorlalix.handymen.standin.StandIns;

public class HomeUserScheduleTest extends ScreenTestBase {

	// A schedule between the user and a new handyman on the stand-in, at when; returns its job ID.
	static String scheduled(String userID, String handyName, DateTime when) {
		// The handyman gets trade code 1; date, time and javaTime all come from when, in the forms
		// dd/MM/yy, HH:mm and yyyy-MM-dd HH:mm.
		String handyID = registered("handy", handyName, "1", false);
		StandIns.service.call("ScheduleUnbroadcastJob", params("eventName", handyName + " job", "address", "5 Baker Rd", "gpsLocation", "-",
				"note", "Bring tools", "theDate", when.toString("dd/MM/yy"), "theTime", when.toString("HH:mm"), "handymanID", handyID,
				"handymanName", handyName + " Moyo", "userID", userID, "userName", "Rudo Moyo", "phone", handyID, "javaTime",
				when.toString("yyyy-MM-dd HH:mm")));
		// Takes the last entry of the service's schedules list, so the new schedule must be
		// appended at the end.
		return StandIns.service.schedules().get(StandIns.service.schedules().size() - 1).jobID;
	}

	static MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	// The timeline's list on page 1, once it shows what.
	static ListView timeline(MainActivity main, String what) {
		main.setFragmentToVisible(1);
		ListView lv = (ListView) main.getSpecificFragment(1).getView().findViewById(R.id.lstTimeline);
		// Re-lays the list until its text contains what; tests use this to wait for a load or
		// refresh to finish.
		waitFor(what, () -> listShown(lv).contains(what));
		return lv;
	}

	static String listShown(ListView lv) {
		// The exact 4000-pixel height makes the list create rows for all its items, which row()
		// and the text checks rely on.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 4000);
		return shown(lv);
	}

	// The row of the list that shows the job.
	static View row(ListView lv, String jobID) {
		// The layout pass runs first so the list has children to search; children without a
		// txtJobID view are skipped.
		listShown(lv);
		for (int i = 0; i < lv.getChildCount(); i++) {
			View r = lv.getChildAt(i);
			TextView id = (TextView) r.findViewById(R.id.txtJobID);
			if (id != null && id.getText().toString().equals(jobID))
				return r;
		}
		throw new AssertionError("no row for job " + jobID);
	}

	@Test
	public void myScheduleListsUpcomingJobsWithTheirEditsAndRemindersAndKeepsPastOnesInHistory() {
		String user = registered("user", "Rudo", "0", true);
		String soon = scheduled(user, "Farai", DateTime.now().plusDays(3).withTime(10, 0, 0, 0));
		String past = scheduled(user, "Tawanda", DateTime.now().minusDays(3).withTime(9, 0, 0, 0));
		// The edit keeps the day and moves the time from 10:00 to 11:30; oldDate and oldTime are
		// sent as "-".
		StandIns.service.call("EditAJobSchedule", params("editor", user, "jobID", soon, "oldDate", "-", "oldTime", "-", "newDate",
				DateTime.now().plusDays(3).toString("dd/MM/yy"), "newTime", "11:30", "javaTime", DateTime.now().plusDays(3).toString("yyyy-MM-dd") + " 11:30"));

		MainActivity main = main();
		timeline(main, "Farai job");
		// The edits of jobs come with the next refresh, as when the user comes back to the page.
		main.setFragmentToVisible(2);
		ListView lv = timeline(main, "Made changes to the time");
		String upcoming = listShown(lv);
		// The row must show the new 11:30 and, after "was", the old date followed by 10:00.
		assertTrue(upcoming, upcoming.contains("Farai job") && upcoming.contains("11:30") && upcoming.contains("was \n" + DateTime.now().plusDays(3).toString("dd/MM/yy") + "\n10:00"));
		assertFalse(upcoming.contains("Tawanda job"));
		// Only the job three days ahead has an active reminder, not the one three days past.
		assertTrue(new AlarmMan(main).isAlarmActive(soon));
		assertFalse(new AlarmMan(main).isAlarmActive(past));

		((FragmentTimeline) main.getSpecificFragment(1)).changeListView(false, true);
		// changeListView(false, true) turns the same list into past jobs, where only Tawanda's job
		// appears.
		String history = listShown(lv);
		assertTrue(history.contains("Tawanda job"));
		assertFalse(history.contains("Farai job"));
	}

	@Test
	public void aRescheduledJobMovesOnTheServiceWithItsReminderAndTheListShowsTheEdit() {
		String user = registered("user", "Rudo", "0", true);
		DateTime was = DateTime.now().plusDays(2).withTime(10, 0, 0, 0);
		String job = scheduled(user, "Farai", was);
		MainActivity main = main();
		ListView lv = timeline(main, "Farai job");

		row(lv, job).findViewById(R.id.cmdEdit).performClick();
		idle(1000);
		// For example, a job two days ahead at 10:00 moves to seven days ahead at 14:45.
		DateTime to = was.plusDays(5).withTime(14, 45, 0, 0);
		click(main, R.id.txtNewDate);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Joda months run from 1 to 12 and DatePicker months from 0 to 11, hence the minus one.
		date.updateDate(to.getYear(), to.getMonthOfYear() - 1, to.getDayOfMonth());
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		click(main, R.id.txtNewTime);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(14, 45);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		click(main, R.id.cmdConfirm);

		waitFor("the edit", () -> listShown(lv).contains("Made changes to the date and the time"));
		Schedule s = StandIns.service.schedules().stream().filter(x -> x.jobID.equals(job)).findFirst().get();
		// The service's schedule must hold the new slot in all three formats.
		assertEquals(to.toString("dd/MM/yy") + " 14:45 " + to.toString("yyyy-MM-dd") + " 14:45", s.theDate + " " + s.theTime + " " + s.javaTime);
		String shown = listShown(lv);
		assertTrue(shown, shown.contains(to.toString("dd/MM/yy") + "\n14:45") && shown.contains("was \n" + was.toString("dd/MM/yy") + "\n10:00"));
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		// Reminders sit one hour before the job, so an alarm must exist at 13:45 on the new day
		// and none at 09:00 on the old day.
		assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> a.getTriggerAtMs() == to.minusHours(1).getMillis()));
		assertFalse(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> a.getTriggerAtMs() == was.minusHours(1).getMillis()));
	}

	@Test
	public void theEditBoxsPickersComeBackAfterARotationAndSetItsDateAndTime() {
		String user = registered("user", "Rudo", "0", true);
		DateTime was = DateTime.now().plusDays(2).withTime(10, 0, 0, 0);
		String job = scheduled(user, "Farai", was);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		row(timeline(controller.get(), "Farai job"), job).findViewById(R.id.cmdEdit).performClick();
		idle(1000);

		DateTime to = was.plusDays(3);
		click(controller.get(), R.id.txtNewDate);
		// The open date picker must come back after the recreation; the latest dialog is the
		// restored one, and its choice must still land in txtNewDate.
		controller.recreate();
		idle(1000);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(to.getYear(), to.getMonthOfYear() - 1, to.getDayOfMonth());
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1000);
		assertEquals(to.toString("dd/MM/yy"), ((TextView) controller.get().findViewById(R.id.txtNewDate)).getText().toString());
		click(controller.get(), R.id.txtNewTime);
		// The time picker must also survive, and its 16:15 must reach the service in both theTime
		// and javaTime.
		controller.recreate();
		idle(1000);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(16, 15);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		click(controller.get(), R.id.cmdConfirm);

		waitFor("the edit", () -> StandIns.service.schedules().stream().anyMatch(x -> x.jobID.equals(job) && x.theTime.equals("16:15")));
		assertTrue(StandIns.service.schedules().stream().filter(x -> x.jobID.equals(job)).findFirst().get().javaTime.endsWith(" 16:15"));
	}

	// RateActivity as the app starts it with theCode, rated and sent.
	static RateActivity rate(Intent started, float quality, float service, float value, String comment) {
		// Sets rat, RatingBar02 and RatingBar01 to quality, service and value, as the later
		// assertion on the rating's fields matches. It taps rate and returns after idle(1000)
		// without waiting for the service's answer.
		RateActivity rate = Robolectric.buildActivity(RateActivity.class, started).setup().get();
		((RatingBar) rate.findViewById(R.id.rat)).setRating(quality);
		((RatingBar) rate.findViewById(R.id.RatingBar02)).setRating(service);
		((RatingBar) rate.findViewById(R.id.RatingBar01)).setRating(value);
		type(rate, R.id.txtComments, comment);
		click(rate, R.id.cmdRate);
		idle(1000);
		return rate;
	}

	static Intent rateCode(String handymanID) {
		// theCode holds colon-separated fields, with the handyman's ID second and his name third.
		return new Intent(app(), RateActivity.class).putExtra("theCode", "-:" + handymanID + ":Farai Moyo");
	}

	@Test
	public void aPastJobsHandymanIsRatedFromTheHistoryList() {
		String user = registered("user", "Rudo", "0", true);
		String job = scheduled(user, "Farai", DateTime.now().minusDays(1).withTime(9, 0, 0, 0));
		String handy = StandIns.service.schedules().stream().filter(x -> x.jobID.equals(job)).findFirst().get().handymanID;
		SQLiteDatabase db = db();
		// Seeds a local contact row that uses the handyman's ID as both _id and phone.
		db.execSQL("INSERT INTO tblContacts VALUES (?, 'Farai', 'Moyo', 'Farai Works', '-', ?, '0', '0', '1', '1')", new Object[] { handy, handy });
		db.close();
		MainActivity main = main();
		ListView lv = timeline(main, "View past jobs");
		((FragmentTimeline) main.getSpecificFragment(1)).changeListView(false, true);

		// On a past job's row, cmdEdit starts RateActivity, and nextStarted hands that intent to
		// rate().
		row(lv, job).findViewById(R.id.cmdEdit).performClick();
		RateActivity rate = rate(nextStarted(main), 4.5f, 3f, 5f, "Neat and on time");
		waitFor("the rating", () -> rate.isFinishing());
		Rating r = StandIns.service.ratings().get(StandIns.service.ratings().size() - 1);
		// The last rating must carry the handyman, the user, the three scores and the comment
		// exactly as entered.
		assertEquals(handy + " " + user + " 4.5 3.0 5.0 Neat and on time", r.handymanID + " " + r.userID + " " + r.quality + " " + r.service + " " + r.value + " " + r.comment);
		db = db();
		// Afterwards exactly one contact row has the handyman's ID followed by *.
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "tblContacts", "_id = ?", new String[] { handy + "*" }));
		db.close();
	}

	@Test
	public void ratingYourselfOrBeforeTheJobIsRefusedOnThePhone() {
		String user = registered("user", "Rudo", "0", true);
		String job = scheduled(user, "Farai", DateTime.now().plusDays(1).withTime(9, 0, 0, 0));
		String handy = StandIns.service.schedules().stream().filter(x -> x.jobID.equals(job)).findFirst().get().handymanID;
		timeline(main(), "Farai job");

		// A code naming the user himself shows the self-rating error, and a handyman whose job is
		// a day ahead shows the not-happened notice; neither puts a rating on the service.
		RateActivity self = rate(rateCode(user), 4, 4, 4, "Good");
		assertTrue(self.findViewById(R.id.relSelfRateError).isShown());
		RateActivity early = rate(rateCode(handy), 4, 4, 4, "Good");
		assertTrue(early.findViewById(R.id.relNotHappened).isShown());
		assertTrue(StandIns.service.ratings().stream().noneMatch(x -> x.userID.equals(user)));
	}

	@Test
	public void theServiceRefusesAVulgarCommentASecondRatingAndAHandymanWithoutAJob() {
		String user = registered("user", "Rudo", "0", true);
		String job = scheduled(user, "Farai", DateTime.now().minusDays(1).withTime(9, 0, 0, 0));
		String handy = StandIns.service.schedules().stream().filter(x -> x.jobID.equals(job)).findFirst().get().handymanID;
		timeline(main(), "View past jobs");

		// A vulgar comment brings up relVulgar, and a first proper rating finishes the screen. A
		// second rating is refused by toast with the screen left open, and a handyman with no job
		// gets FragmentCantRate. In the end the service holds only one rating by the user.
		RateActivity vulgar = rate(rateCode(handy), 1, 1, 1, "A shitty job");
		waitFor("the answer", () -> vulgar.findViewById(R.id.relVulgar).isShown());
		RateActivity first = rate(rateCode(handy), 4, 4, 4, "Good");
		waitFor("the rating", () -> first.isFinishing());
		RateActivity second = rate(rateCode(handy), 4, 4, 4, "Good again");
		waitFor("the answer", () -> "Rating failed: You have already rated this tradesman!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(second.isFinishing());
		RateActivity stranger = rate(rateCode(registered("handy", "Tawanda", "1", false)), 4, 4, 4, "Good");
		waitFor("the answer", () -> stranger.getSupportFragmentManager().findFragmentByTag("Dialog") instanceof FragmentCantRate);
		assertEquals(1, StandIns.service.ratings().stream().filter(x -> x.userID.equals(user)).count());
	}
}
