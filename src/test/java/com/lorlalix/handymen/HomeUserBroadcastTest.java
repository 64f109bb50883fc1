package com.lorlalix.handymen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlalix.handymen.crop.CropImage;
import com.lorlalix.handymen.standin.HandyMenWebService;
import com.lorlalix.handymen.standin.StandIns;

// A registered home user's broadcasts, from MainActivity against the stand-ins.
public class HomeUserBroadcastTest extends ScreenTestBase {

	@Test
	public void aJobBroadcastIsPostedWithItsTradeAndCityAndListed() {
		String user = registered("user", "Rudo", "0", true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(1000);

		Fragment form = openNewBroadcast(main);
		fill(form, "Carpentry", "Gweru", "", "Door frame is loose");
		tap(form.getView(), R.id.cmdBroadcast);
		// An empty address is refused first, with the error box under the "View" tag, which is
		// closed with its OK button before the next try.
		assertTrue(shown(main.getWindow().getDecorView()).contains("Please enter your address or use the Share Location button!"));
		tap(main.getSupportFragmentManager().findFragmentByTag("View").getView(), R.id.cmdOK);

		// Details made only of a space count as empty and are refused.
		fill(form, "Carpentry", "Gweru", "12 Park Lane", " ");
		tap(form.getView(), R.id.cmdBroadcast);
		assertTrue(shown(main.getWindow().getDecorView()).contains("Please enter the details of your project!"));
		tap(main.getSupportFragmentManager().findFragmentByTag("View").getView(), R.id.cmdOK);
		// After both refusals the service holds no job for this user.
		assertNull(lastJobOf(user));

		fill(form, "Carpentry", "Gweru", "12 Park Lane", "Door frame is loose");
		((SeekBar) form.getView().findViewById(R.id.seekBar1)).setProgress(3);
		((SeekBar) form.getView().findViewById(R.id.SeekBar01)).setProgress(4);
		tap(form.getView(), R.id.cmdEmergency);
		tap(form.getView(), R.id.cmdBroadcast);
		waitFor("the success box", () -> main.getSupportFragmentManager().findFragmentByTag("Search") instanceof FragmentSearchSuccess);

		HandyMenWebService.Job job = lastJobOf(user);
		assertEquals("3", job.trade);
		assertEquals("Gweru", job.city);
		assertEquals("12 Park Lane", job.address);
		assertEquals("Door frame is loose", job.details);
		assertEquals("1", job.isEmergency);
		assertEquals("3", job.value);
		assertEquals("4", job.service);
		// The job is also stored locally under the service's ID, with the same city and trade
		// code.
		assertEquals("Gweru", broadcastColumn(job.id, "city"));
		assertEquals("3", broadcastColumn(job.id, "trade"));

		// Closing the success box shows the broadcasts page with the job.
		tap(main.getSupportFragmentManager().findFragmentByTag("Search").getView(), R.id.cmdClose);
		// Closing the success box moves the pager to item 3, the broadcasts page.
		assertEquals(3, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
		assertTrue(shown(row(main)).contains("Carpentry"));
	}

	@Test
	public void theFormsErrorBoxKeepsItsMessageWhenTheScreenIsRecreated() {
		registered("user", "Rudo", "0", true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle(1000);
		Fragment form = openNewBroadcast(controller.get());
		fill(form, "Carpentry", "Gweru", "", "Door frame is loose");
		tap(form.getView(), R.id.cmdBroadcast);
		// Recreating while the error box is open must bring back the box and its message.
		controller.recreate();
		idle(1000);
		Fragment box = controller.get().getSupportFragmentManager().findFragmentByTag("View");
		assertTrue(box instanceof FragmentErrorBoxWithOK);
		assertTrue(shown(box.getView()).contains("Please enter your address or use the Share Location button!"));
	}

	@Test
	public void myBroadcastShowsItsCountsAndTheHandymanWhoAccepted() {
		String user = registered("user", "Farai", "0", true);
		String handy = registered("handy", "Tapiwa", "1", false);
		// Another user's past job with him, rated 4 on each count.
		String other = registered("user", "Chipo", "0", false);
		// A scheduled job with the other user lets that user rate the handyman; ratings of 4 on
		// each count later show as progress 8 on his row.
		StandIns.service.call("ScheduleUnbroadcastJob", params("userID", other, "handymanID", handy, "javaTime", "2020-01-01 10:00"));
		StandIns.service.call("RateHandyman", params("phoneCombo", handy, "userId", other, "valueRating", "4", "serviceRating", "4",
				"qualityRating", "4", "comment", "-"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(1000);
		String jobID = post(main, user, "Plumbing", "Harare", "Burst geyser", false);

		// The acceptance is made in the service, and refresh() makes the broadcasts page fetch it
		// into tblJobResponses.
		assertEquals("1", StandIns.service.call("AcceptJob", params("handymanID", handy, "jobID", jobID)));
		refresh(main);
		waitFor("his response", () -> count("SELECT * FROM tblJobResponses WHERE jobID = ?", jobID) == 1);
		idle(1000);

		// The service reports the counts as one string split on ";"; the row's pending figure must
		// be the second field minus one.
		String[] counts = ((List<?>) StandIns.service.call("GetMyJobCounts", params("jobIDList", jobID + ";"))).get(0).toString().split(";");
		View row = openRow(main);
		assertEquals("1", text(row, R.id.txtAccepted));
		assertEquals(String.valueOf(Integer.parseInt(counts[1]) - 1), text(row, R.id.txtPending));
		// The first child of the results list is the accepting handyman, shown with the name,
		// surname and company he registered with.
		View person = ((ListView) row.findViewById(R.id.lstResults)).getChildAt(0);
		assertEquals("Tapiwa", text(person, R.id.txtName));
		assertEquals("Moyo", text(person, R.id.txtSurname));
		assertEquals("Tapiwa Works", text(person, R.id.txtCompany));
		assertEquals(8, ((RatingBar) person.findViewById(R.id.rat)).getProgress());
	}

	@Test
	public void aPausedBroadcastTakesNoResponsesUntilResumed() {
		String user = registered("user", "Nyasha", "0", true);
		String handy = registered("handy", "Kuda", "2", false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(1000);
		String jobID = post(main, user, "Electrical", "Harare", "No power in kitchen", false);

		// Pausing stores isPaused "1" and adds the ID, followed by ";", to the paused-jobs list,
		// and the button then reads RESUME.
		tap(openRow(main), R.id.cmdJobPause);
		assertEquals("1", broadcastColumn(jobID, "isPaused"));
		assertEquals(jobID + ";", new GlobalVariables().getPausedJobs(main));
		assertTrue(shown(row(main)).contains("RESUME"));

		StandIns.service.call("AcceptJob", params("handymanID", handy, "jobID", jobID));
		refresh(main);
		// While the job is paused the counts still refresh, but no response row is stored for it.
		waitFor("the counts", () -> "1".equals(broadcastColumn(jobID, "acceptedCount")));
		assertEquals(0, count("SELECT * FROM tblJobResponses WHERE jobID = ?", jobID));

		// Resuming clears the flag and empties the list, and the next refresh then stores the
		// response.
		tap(openRow(main), R.id.cmdJobPause);
		assertEquals("0", broadcastColumn(jobID, "isPaused"));
		assertEquals("", new GlobalVariables().getPausedJobs(main));
		assertTrue(shown(row(main)).contains("PAUSE"));
		refresh(main);
		waitFor("his response", () -> count("SELECT * FROM tblJobResponses WHERE jobID = ?", jobID) == 1);
	}

	@Test
	public void anEditedBroadcastIsPostedAgainAndReplacesTheOld() {
		String user = registered("user", "Tsitsi", "0", true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(1000);
		String oldID = post(main, user, "Tiling", "Mutare", "Bathroom floor", true);

		// Editing opens the rebroadcast form under the "ReBroadcast" tag, filled from the job:
		// trade, city, address and details.
		tap(openRow(main), R.id.cmdJobEdit);
		Fragment form = main.getSupportFragmentManager().findFragmentByTag("ReBroadcast");
		View v = form.getView();
		assertEquals("Tiling", ((Spinner) v.findViewById(R.id.spnHandymen)).getSelectedItem().toString());
		assertEquals("Mutare", ((Spinner) v.findViewById(R.id.spnCity)).getSelectedItem().toString());
		assertEquals("12 Park Lane", text(v, R.id.editText10));
		assertEquals("Bathroom floor", text(v, R.id.EditText010));

		((EditText) v.findViewById(R.id.EditText010)).setText("Bathroom floor and walls");
		tap(v, R.id.cmdBroadcast);
		waitFor("the success box", () -> main.getSupportFragmentManager().findFragmentByTag("Search") instanceof FragmentSearchSuccess);

		HandyMenWebService.Job job = lastJobOf(user);
		// The edited job goes out under a new ID, keeps the city, the trade code and the emergency
		// flag, and its old local row is removed.
		assertNotEquals(oldID, job.id);
		assertEquals("Bathroom floor and walls", job.details);
		assertEquals("Mutare", job.city);
		assertEquals("7", job.trade);
		assertEquals("1", job.isEmergency);
		assertEquals(0, count("SELECT * FROM tblMyBroadcasts WHERE _id = ?", oldID));
		assertEquals("Bathroom floor and walls", broadcastColumn(job.id, "problem"));
	}

	// Posting drops GlobalVariables.myBroadcasts: a stop and a rebroadcast still show as their boxes close.
	@Test
	public void afterAPostAStopAndARebroadcastShowAtOnceAndNoPhotoIsSentAsADash() throws InterruptedException {
		String user = registered("user", "Kuda", "0", true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(1000);
		post(main, user, "Plumbing", "Harare", "Dripping tap", false);
		String second = post(main, user, "Tiling", "Harare", "Cracked tiles", false);

		// Stops the second job, the first row listed, through the confirm dialog; the service then
		// marks that job as no longer open.
		tap(openRow(main), R.id.cmdJobDelete);
		tap(main.getSupportFragmentManager().findFragmentByTag("Dialog").getView(), R.id.cmdYes);
		waitFor("the broadcast stopped", () -> StandIns.service.jobs().stream().noneMatch(j -> j.id.equals(second) && j.open));
		// finishTasks and the idle let the list's reload finish before the stopped job is checked
		// for.
		finishTasks();
		idle(1000);
		View list = main.getSpecificFragment(3).getView().findViewById(R.id.lstMyBroadcasts);
		assertFalse(shown(list).contains("Cracked tiles"));
		assertTrue(shown(list).contains("Dripping tap"));

		tap(openRow(main), R.id.cmdJobEdit);
		View v = main.getSupportFragmentManager().findFragmentByTag("ReBroadcast").getView();
		((EditText) v.findViewById(R.id.EditText010)).setText("Dripping tap and pipe");
		tap(v, R.id.cmdBroadcast);
		waitFor("the success box", () -> main.getSupportFragmentManager().findFragmentByTag("Search") instanceof FragmentSearchSuccess);
		tap(main.getSupportFragmentManager().findFragmentByTag("Search").getView(), R.id.cmdClose);
		// The same list view shows the rebroadcast text as soon as the success box closes.
		assertTrue(shown(list).contains("Dripping tap and pipe"));
		// Neither job had a photo, so each was sent with "-" in its photo field.
		for (HandyMenWebService.Job j : StandIns.service.jobs())
			if (j.userID.equals(user))
				assertEquals("-", j.photo);
	}

	@Test
	public void aCalledHandymanIsScheduledForTheJobAndBecomesAContact() {
		String user = registered("user", "Tino", "0", true);
		String handy = registered("handy", "Blessing", "6", false);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		String jobID = answered(main, user, handy);

		View person = ((ListView) openRow(main).findViewById(R.id.lstResults)).getChildAt(0);
		// The call box's button starts ACTION_CALL to the handyman's ID as a tel: number.
		tap(person, R.id.cmdCall);
		tap(main.getSupportFragmentManager().findFragmentByTag("Call").getView(), R.id.cmdMakeCall);
		Intent call = nextStarted(main);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + handy, call.getDataString());

		// Back from the call, the app asks whether to schedule the job.
		controller.pause().stop().restart().start().resume();
		idle(1000);
		Fragment question = main.getSupportFragmentManager().findFragmentByTag("Dialog");
		assertTrue(shown(question.getView()).contains("Would you like to schedule a job with Blessing Moyo?"));
		tap(question.getView(), R.id.cmdYes);

		Fragment form = main.getSupportFragmentManager().findFragmentByTag("ScheduleJob");
		View v = form.getView();
		// The form is filled from the job: the trade's name followed by "job", and the job's
		// address.
		assertEquals("Roofing job", text(v, R.id.txtEvent));
		assertEquals("12 Park Lane", text(v, R.id.txtAddress));
		((EditText) v.findViewById(R.id.txtNote)).setText("Bring a ladder");
		// Today at this minute has already begun.
		tap(v, R.id.cmdToday);
		tap(v, R.id.cmdConfirm);
		// Confirming a time that has already begun shows this toast, and nothing is scheduled.
		assertEquals("You cannot schedule a date that is before the present time. Please check your date and time and try again.",
				ShadowToast.getTextOfLatestToast());
		assertTrue(StandIns.service.schedules().stream().noneMatch(s -> s.jobID.equals(jobID)));

		tap(v, R.id.cmdTomorrow);
		tap(v, R.id.txtNewTime);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// After cmdTomorrow the time is set to 10:30 through the picker dialog, and the shown date
		// and time are kept to compare with the service.
		picker.updateTime(10, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1000);
		String date = text(v, R.id.txtNewDate);
		String time = text(v, R.id.txtNewTime);
		assertEquals("10:30", time);
		tap(v, R.id.cmdConfirm);
		waitFor("the schedule set box", () -> main.getSupportFragmentManager().findFragmentByTag("Search") instanceof FragmentScheduleSet);
		// The scheduled handyman is added to tblContacts under his ID.
		waitFor("the contact", () -> count("SELECT * FROM tblContacts WHERE _id = ?", handy) == 1);

		HandyMenWebService.Schedule s = StandIns.service.schedules().stream().filter(x -> x.jobID.equals(jobID)).findFirst().get();
		assertEquals(handy, s.handymanID);
		assertEquals(user, s.userID);
		assertEquals("Roofing job", s.eventName);
		assertEquals("12 Park Lane", s.address);
		assertEquals("Bring a ladder", s.note);
		assertEquals(date, s.theDate);
		assertEquals(time, s.theTime);
		// Scheduling moves the job from tblMyBroadcasts to tblConfirmedJobs and stops its
		// broadcast in the service.
		assertEquals(1, count("SELECT * FROM tblConfirmedJobs WHERE _id = ?", jobID));
		assertEquals(0, count("SELECT * FROM tblMyBroadcasts WHERE _id = ?", jobID));
		waitFor("the broadcast to stop", () -> !lastJobOf(user).open);
	}

	@Test
	public void aScheduleTheServiceRefusesShowsTheFailedBox() {
		String user = registered("user", "Rumbi", "0", true);
		String handy = registered("handy", "Simba", "8", false);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		idle(1000);
		String jobID = post(main, user, "Welding", "Harare", "Broken gate hinge", false);
		StandIns.service.call("AcceptJob", params("handymanID", handy, "jobID", jobID));
		refresh(main);
		waitFor("his response", () -> count("SELECT * FROM tblJobResponses WHERE jobID = ?", jobID) == 1);
		idle(1000);
		// He moves to another number before the user schedules him.
		String number = "779" + handy.substring(6);
		StandIns.service.call("PreRegisterAccount", params("countryCode", "263", "phoneNumber", number));
		StandIns.service.call("VerifyPhoneNumberForEdit", params("userID", handy, "phoneCombo", "263" + number, "confCode", StandIns.service.codeFor("263" + number)));

		tap(((ListView) openRow(main).findViewById(R.id.lstResults)).getChildAt(0), R.id.cmdCall);
		tap(main.getSupportFragmentManager().findFragmentByTag("Call").getView(), R.id.cmdMakeCall);
		controller.pause().stop().restart().start().resume();
		idle(1000);
		tap(main.getSupportFragmentManager().findFragmentByTag("Dialog").getView(), R.id.cmdYes);
		View v = main.getSupportFragmentManager().findFragmentByTag("ScheduleJob").getView();
		tap(v, R.id.cmdTomorrow);
		tap(v, R.id.cmdConfirm);
		waitFor("the failed box", () -> main.getSupportFragmentManager().findFragmentByTag("Search") instanceof FragmentScheduleFailed);
		// The refused schedule leaves the broadcast where it was and confirms nothing.
		assertEquals(1, count("SELECT * FROM tblMyBroadcasts WHERE _id = ?", jobID));
		assertEquals(0, count("SELECT * FROM tblConfirmedJobs WHERE _id = ?", jobID));
	}

	// Job 15 paused leaves job 5 taking responses; pausing and resuming job 5 leaves job 15 paused.
	@Test
	public void aPausedJobLeavesTheJobWhoseIDEndsItsOwnRunning() {
		String user = registered("user", "Chiedza", "0", true);
		String other = registered("user", "Tendai", "0", false);
		String handy = registered("handy", "Kuda", "2", false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(1000);
		String a = post(main, user, "Electrical", "Harare", "Sparking socket", false);
		// Another user's jobs take the IDs before "1" + a.
		String last = a;
		while (Integer.parseInt(last) < Integer.parseInt("1" + a) - 1)
			last = StandIns.service.call("PostNewJob", params("userID", other, "requiredTrade", "2", "jobDetails", "Loose plug")).toString().split(";")[0];
		String b = post(main, user, "Electrical", "Harare", "Dead light switch", false);
		assertEquals("1" + a, b);

		tap(openRow(main, "Dead light switch"), R.id.cmdJobPause);
		// Closed again, so that the other row is in view.
		tap(openRow(main, "Dead light switch"), R.id.cmdBroadcastInfo);
		StandIns.service.call("AcceptJob", params("handymanID", handy, "jobID", a));
		refresh(main);
		waitFor("his response", () -> count("SELECT * FROM tblJobResponses WHERE jobID = ?", a) == 1);

		tap(openRow(main, "Sparking socket"), R.id.cmdJobPause);
		// The paused list keeps the order of pausing, b then a, and resuming a removes only a's
		// entry.
		assertEquals(b + ";" + a + ";", new GlobalVariables().getPausedJobs(main));
		tap(openRow(main, "Sparking socket"), R.id.cmdJobPause);
		assertEquals(b + ";", new GlobalVariables().getPausedJobs(main));
	}

	@Test
	public void theFormOpenedAgainAfterALocationWasSharedSharesItAgain() {
		registered("user", "Rudo", "0", true);
		// Sets up a location fix for the form's location client.
		OutsidePartsTest.gpsFix();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(1000);
		try {
			Fragment form = openNewBroadcast(main);
			tap(form.getView(), R.id.cmdShare);
			assertEquals("Location acquired successfully", text(form.getView(), R.id.txtLocStatus));
			// Closes the form; opening it again must still share the location, since
			// wasLocationShared was set by the first share.
			tap(form.getView(), R.id.ImageButton10);

			form = openNewBroadcast(main);
			tap(form.getView(), R.id.cmdShare);
			assertEquals("Location acquired successfully", text(form.getView(), R.id.txtLocStatus));
			assertEquals("-17.8292, 31.0522", ((FragmentNewBroadcast) form).gpsLocation);
		} finally {
			// The flag is static, so it is reset even when an assertion fails, leaving later tests
			// with no shared location.
			GlobalVariables.wasLocationShared = false;
		}
	}

	// A rebroadcast, its form re-created, keeps the job's photo when a new pick is cancelled; a new job's photo, whose
	// file a new pick replaces, is dropped when that pick is cancelled.
	@Test
	public void aCancelledPhotoPickLeavesThePhotoTheFormShows() throws Exception {
		String user = registered("user", "Tendai", "0", true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle(1000);
		Fragment form = openNewBroadcast(controller.get());
		fill(form, "Painting", "Harare", "12 Park Lane", "Peeling wall");
		camera(controller.get(), form.getView());
		tap(form.getView(), R.id.cmdBroadcast);
		waitFor("the success box", () -> controller.get().getSupportFragmentManager().findFragmentByTag("Search") instanceof FragmentSearchSuccess);
		tap(controller.get().getSupportFragmentManager().findFragmentByTag("Search").getView(), R.id.cmdClose);
		// The first post carries a photo, so its field holds something other than "-".
		String photo = lastJobOf(user).photo;
		assertNotEquals("-", photo);

		tap(openRow(controller.get(), "Peeling wall"), R.id.cmdJobEdit);
		// The rebroadcast form is recreated before the photo pick, so the job's photo has to
		// survive recreation.
		controller.recreate();
		idle(1000);
		MainActivity main = controller.get();
		View v = main.getSupportFragmentManager().findFragmentByTag("ReBroadcast").getView();
		assertEquals("Peeling wall", text(v, R.id.EditText010));
		// A MediaStore content provider is registered before the photo button is pressed.
		Robolectric.setupContentProvider(WidgetsTest.Media.class, MediaStore.AUTHORITY);
		v.findViewById(R.id.cmdPhoto).performClick();
		Intent chooser = nextStarted(main);
		// The camera intent is the chooser's first initial intent, and its output file lies in
		// Handymen/Images.
		Uri output = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Handymen/Images").getPath(), new File(output.getPath()).getParent());
		shadowOf(main).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		idle(1000);
		tap(v, R.id.cmdBroadcast);
		waitFor("the success box", () -> main.getSupportFragmentManager().findFragmentByTag("Search") instanceof FragmentSearchSuccess);
		tap(main.getSupportFragmentManager().findFragmentByTag("Search").getView(), R.id.cmdClose);
		assertEquals("Peeling wall", lastJobOf(user).details);
		// Cancelling the new pick keeps the job's photo, which is posted again unchanged.
		assertEquals(photo, lastJobOf(user).photo);

		form = openNewBroadcast(main);
		fill(form, "Painting", "Harare", "12 Park Lane", "Stained ceiling");
		camera(main, form.getView());
		tap(form.getView(), R.id.cmdPhoto);
		shadowOf(main).receiveResult(nextStarted(main), Activity.RESULT_CANCELED, null);
		idle(1000);
		// For a new job, a cancelled pick drops the photo it had, its preview is hidden, and the
		// job goes out with "-" and an image size of "0".
		assertEquals(View.GONE, form.getView().findViewById(R.id.relSearchImages).getVisibility());
		tap(form.getView(), R.id.cmdBroadcast);
		waitFor("the success box", () -> main.getSupportFragmentManager().findFragmentByTag("Search") instanceof FragmentSearchSuccess);
		assertEquals("Stained ceiling", lastJobOf(user).details);
		assertEquals("-", lastJobOf(user).photo);
		assertEquals("0", lastJobOf(user).imageSize);
	}

	@Test
	public void theScheduleFormsShareWaitsForItsClientAndItsPickersAndSetBoxComeBackAfterARotation() {
		String user = registered("user", "Tendai", "0", true);
		String handy = registered("handy", "Kuda", "6", false);
		OutsidePartsTest.gpsFix();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// The dialog asking whether to schedule is up once calledBack returns.
		String jobID = calledBack(controller, user, handy);

		// Share tapped as the form opens, before its location client has connected
		controller.get().getSupportFragmentManager().findFragmentByTag("Dialog").getView().findViewById(R.id.cmdYes).performClick();
		controller.get().getSupportFragmentManager().executePendingTransactions();
		View v = controller.get().getSupportFragmentManager().findFragmentByTag("ScheduleJob").getView();
		v.findViewById(R.id.cmdShare).performClick();
		assertEquals("Location unavailable. Please switch on the GPS Location Service and try again!", text(v, R.id.txtLocStatus));
		// The idle lets the client connect, so the second share succeeds.
		idle(1000);
		tap(v, R.id.cmdShare);
		assertEquals("Location acquired successfully", text(v, R.id.txtLocStatus));

		DateTime day = DateTime.now().plusDays(4);
		tap(v, R.id.txtNewDate);
		// Recreated while the date picker is open, the dialog comes back and its choice still
		// reaches the form.
		controller.recreate();
		idle(1000);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1000);
		v = controller.get().getSupportFragmentManager().findFragmentByTag("ScheduleJob").getView();
		// The form shows the picked date as dd/MM/yy.
		assertEquals(day.toString("dd/MM/yy"), text(v, R.id.txtNewDate));
		tap(v, R.id.txtNewTime);
		controller.recreate();
		idle(1000);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(10, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1000);
		v = controller.get().getSupportFragmentManager().findFragmentByTag("ScheduleJob").getView();
		assertEquals("10:30", text(v, R.id.txtNewTime));
		// cmdTomorrow after the picks replaces the picked date but keeps 10:30, so the service
		// gets tomorrow at 10:30.
		tap(v, R.id.cmdTomorrow);
		tap(v, R.id.cmdConfirm);
		waitFor("the schedule set box", () -> controller.get().getSupportFragmentManager().findFragmentByTag("Search") instanceof FragmentScheduleSet);

		controller.recreate();
		idle(1000);
		Fragment set = controller.get().getSupportFragmentManager().findFragmentByTag("Search");
		// The schedule-set box survives recreation, and closing it removes its fragment.
		assertTrue(set instanceof FragmentScheduleSet && set.getView().isShown());
		tap(set.getView(), R.id.cmdClose);
		assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("Search"));
		HandyMenWebService.Schedule s = StandIns.service.schedules().stream().filter(x -> x.jobID.equals(jobID)).findFirst().get();
		assertEquals(DateTime.now().plusDays(1).toString("dd/MM/yy") + " 10:30", s.theDate + " " + s.theTime);
	}

	@Test
	public void goingBackWhileTheScheduleIsSentKeepsTheJobScheduled() {
		String user = registered("user", "Tendai", "0", true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		String jobID = confirmedForTomorrow(controller, user);
		// Destroying the activity while the request is pending must still confirm the job and stop
		// its broadcast.
		controller.pause().stop().destroy();
		waitFor("the job scheduled", () -> count("SELECT * FROM tblConfirmedJobs WHERE _id = ?", jobID) == 1);
		waitFor("the broadcast to stop", () -> !lastJobOf(user).open);
	}

	@Test
	public void leavingWhileTheScheduleIsSentShowsTheSetBoxOnReturn() {
		String user = registered("user", "Tendai", "0", true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		String jobID = confirmedForTomorrow(controller, user);
		// Stopped but not destroyed, the activity shows the schedule-set box once it resumes.
		controller.pause().stop();
		waitFor("the job scheduled", () -> count("SELECT * FROM tblConfirmedJobs WHERE _id = ?", jobID) == 1);
		idle(1000);
		controller.restart().start().resume();
		idle(1000);
		assertTrue(controller.get().getSupportFragmentManager().findFragmentByTag("Search") instanceof FragmentScheduleSet);
	}

	// ===== Helpers =====

	// Posts a roofing job that the handyman takes, and waits until his response is listed; returns the job's ID.
	static String answered(MainActivity main, String user, String handy) {
		idle(1000);
		String jobID = post(main, user, "Roofing", "Harare", "Leaking roof", false);
		StandIns.service.call("AcceptJob", params("handymanID", handy, "jobID", jobID));
		refresh(main);
		// The extra idle after the wait lets the list redraw with the response row.
		waitFor("his response", () -> count("SELECT * FROM tblJobResponses WHERE jobID = ?", jobID) == 1);
		idle(1000);
		return jobID;
	}

	// Posts a job that the handyman takes, calls him and comes back to the question whether to
	// schedule him; returns the job's ID.
	static String calledBack(ActivityController<MainActivity> controller, String user, String handy) {
		MainActivity main = controller.get();
		String jobID = answered(main, user, handy);
		tap(((ListView) openRow(main).findViewById(R.id.lstResults)).getChildAt(0), R.id.cmdCall);
		tap(main.getSupportFragmentManager().findFragmentByTag("Call").getView(), R.id.cmdMakeCall);
		controller.pause().stop().restart().start().resume();
		idle(1000);
		return jobID;
	}

	// The camera writes its picture to the file the form names; the app's CropImage crops it.
	static void camera(MainActivity main, View form) throws Exception {
		// The chooser's first initial intent is the camera intent, and its EXTRA_OUTPUT names the
		// file the picture must land in.
		tap(form, R.id.cmdPhoto);
		Intent chooser = nextStarted(main);
		Uri output = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		shot.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// RESULT_OK comes with an empty intent because the picture is already in the named file;
		// the form then starts the crop.
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent());
		idle(1000);
		Intent crop = nextStarted(main);
		// The crop result is passed back under the crop intent, the same as in the profile tests.
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		cropper.findViewById(R.id.save).performClick();
		shadowOf(main).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		idle(1000);
	}

	// The row of the broadcast with these details, its info panel open.
	static View openRow(MainActivity main, String details) {
		// A one-element array lets the waitFor lambda hand the found row back out, since a
		// captured local can't be reassigned.
		View[] row = new View[1];
		waitFor("the broadcast " + details, () -> {
			ViewGroup list = (ViewGroup) main.getSpecificFragment(3).getView().findViewById(R.id.lstMyBroadcasts);
			// Rows without txtInfoDetails are skipped, and the loop stops at the first match.
			for (int i = 0; i < list.getChildCount() && row[0] == null; i++)
				if (list.getChildAt(i).findViewById(R.id.txtInfoDetails) != null && text(list.getChildAt(i), R.id.txtInfoDetails).equals(details))
					row[0] = list.getChildAt(i);
			return row[0] != null;
		});
		// The info button toggles the panel, so it is tapped only when the panel isn't already
		// visible.
		if (row[0].findViewById(R.id.relInfoContent).getVisibility() != View.VISIBLE)
			tap(row[0], R.id.cmdBroadcastInfo);
		return row[0];
	}

	// A called-back handyman is confirmed for tomorrow, and the request is about to go: it goes 1.5 s after
	// the scheduling box shows. Returns the job's ID.
	static String confirmedForTomorrow(ActivityController<MainActivity> controller, String user) {
		String jobID = calledBack(controller, user, registered("handy", "Kuda", "6", false));
		tap(controller.get().getSupportFragmentManager().findFragmentByTag("Dialog").getView(), R.id.cmdYes);
		View v = controller.get().getSupportFragmentManager().findFragmentByTag("ScheduleJob").getView();
		tap(v, R.id.cmdTomorrow);
		tap(v, R.id.cmdConfirm);
		idle(600);
		return jobID;
	}

	static Fragment openNewBroadcast(MainActivity main) {
		// The search button on page 2 opens the new-broadcast form under the "Broadcast" tag.
		tap(main.getSpecificFragment(2).getView(), R.id.cmdSearch);
		Fragment form = main.getSupportFragmentManager().findFragmentByTag("Broadcast");
		assertTrue(form instanceof FragmentNewBroadcast);
		return form;
	}

	static void fill(Fragment form, String trade, String city, String address, String details) {
		View v = form.getView();
		choose(v, R.id.spnHandymen, trade);
		choose(v, R.id.spnCity, city);
		((EditText) v.findViewById(R.id.editText10)).setText(address);
		((EditText) v.findViewById(R.id.EditText010)).setText(details);
	}

	// Posts a broadcast through the form, closes the success box and returns the job's ID.
	static String post(MainActivity main, String user, String trade, String city, String details, boolean emergency) {
		Fragment form = openNewBroadcast(main);
		fill(form, trade, city, "12 Park Lane", details);
		if (emergency)
			tap(form.getView(), R.id.cmdEmergency);
		tap(form.getView(), R.id.cmdBroadcast);
		waitFor("the success box", () -> main.getSupportFragmentManager().findFragmentByTag("Search") instanceof FragmentSearchSuccess);
		tap(main.getSupportFragmentManager().findFragmentByTag("Search").getView(), R.id.cmdClose);
		return lastJobOf(user).id;
	}

	// Away from the broadcasts page and back, which refreshes it from the service.
	static void refresh(MainActivity main) {
		// Opening the main menu item and then the jobs item leaves the broadcasts page and comes
		// back to it.
		tap(main.getWindow().getDecorView(), R.id.mn_umain);
		tap(main.getWindow().getDecorView(), R.id.mn_ujobs);
	}

	static void tap(View root, int id) {
		root.findViewById(id).performClick();
		idle(1000);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static void choose(View root, int id, String item) {
		// Selects the item whose text matches, the last one if several do, and fails if no item
		// matches.
		Spinner s = (Spinner) root.findViewById(id);
		for (int i = 0; i < s.getCount(); i++)
			if (s.getItemAtPosition(i).toString().equals(item))
				s.setSelection(i);
		assertEquals(item, s.getSelectedItem().toString());
	}

	// The first row of the broadcasts list, once it is listed.
	static View row(MainActivity main) {
		// Waits for the first row that has a pause button, which is how a broadcast row is told
		// apart from other rows.
		View[] row = new View[1];
		waitFor("a broadcast listed", () -> {
			ViewGroup list = (ViewGroup) main.getSpecificFragment(3).getView().findViewById(R.id.lstMyBroadcasts);
			for (int i = 0; i < list.getChildCount() && row[0] == null; i++)
				if (list.getChildAt(i).findViewById(R.id.cmdJobPause) != null)
					row[0] = list.getChildAt(i);
			return row[0] != null;
		});
		return row[0];
	}

	// The first row with its info panel open.
	static View openRow(MainActivity main) {
		// The row is looked up again after the tap instead of reusing the earlier one.
		if (row(main).findViewById(R.id.relInfoContent).getVisibility() != View.VISIBLE)
			tap(row(main), R.id.cmdBroadcastInfo);
		return row(main);
	}

	static String broadcastColumn(String jobID, String column) {
		// Each call opens its own database handle and closes it after reading.
		SQLiteDatabase db = db();
		Cursor c = db.rawQuery("SELECT " + column + " FROM tblMyBroadcasts WHERE _id = ?", new String[] { jobID });
		// Null when no row has this ID, as happens once a broadcast has been removed.
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return value;
	}

	static int count(String sql, String arg) {
		SQLiteDatabase db = db();
		Cursor c = db.rawQuery(sql, new String[] { arg });
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	static HandyMenWebService.Job lastJobOf(String user) {
		// The service's jobs are walked in order, keeping the user's last one; the result is null
		// if the user has no job.
		HandyMenWebService.Job last = null;
		for (HandyMenWebService.Job j : StandIns.service.jobs())
			if (j.userID.equals(user))
				last = j;
		return last;
	}
}
