/*
 * Drives MainActivity to the yes/no dialog found under the "Dialog" tag and checks what each
 * answer does on StandIns.service and in the local SQLite tables. Each test registers accounts,
 * seeds the service or the database, builds the activity with main() and clicks through to a row's
 * button, which opens the dialog. The test then presses Yes or No through yes() or dialog().
 * Database helpers open db() and close it on each call, so reads never hold a connection between
 * steps. inRow ignores views that are not shown, so a "row gone" wait also passes once a button is
 * hidden.
 */
package com.lorlalix.handymen;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lorlalix.handymen.standin.HandyMenWebService;
import com.lorlalix.handymen.standin.StandIns;

// FragmentYesNoDialog's actions, opened from the rows and screens that open them in the running app.
public class DialogsTest extends ScreenTestBase {

	@Test
	public void stoppingABroadcastStopsItOnTheServiceAndRemovesItsRow() {
		String user = registered("user", "Rudo", "0", true);
		String jobID = broadcast(user);
		MainActivity main = main();
		click(main, R.id.mn_ujobs);
		View list = main.findViewById(R.id.lstMyBroadcasts);
		openRow(list);
		inRow(list, R.id.cmdJobDelete).performClick();
		// Gives the dialog and its backdrop time to be added before yes() looks the dialog up by
		// tag.
		idle(1000);
		yes(main);
		// The stop reaches the service asynchronously, so the test polls until the job no longer
		// reports open.
		waitFor("the broadcast stopped", () -> !job(jobID).open);
		waitFor("the row gone", () -> inRow(list, R.id.cmdBroadcastInfo) == null);
		assertEquals(0, count("tblMyBroadcasts"));
		// Answering Yes also removes the darkening backdrop held in relDarkness.
		assertNull(main.getSupportFragmentManager().findFragmentById(R.id.relDarkness));
	}

	@Test
	public void noClosesTheDialogWithItsBackdropAndKeepsTheRow() {
		String user = registered("user", "Nyasha", "0", true);
		String jobID = broadcast(user);
		MainActivity main = main();
		click(main, R.id.mn_ujobs);
		View list = main.findViewById(R.id.lstMyBroadcasts);
		openRow(list);
		inRow(list, R.id.cmdJobDelete).performClick();
		idle(1000);
		// The backdrop exists while the dialog is up, so the later null check proves that No
		// removed it.
		assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.relDarkness));
		dialog(main).getView().findViewById(R.id.cmdNo).performClick();
		idle(2000);
		// The longer idle lets both the dialog and its backdrop finish leaving before the checks.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("Dialog"));
		assertNull(main.getSupportFragmentManager().findFragmentById(R.id.relDarkness));
		// No must leave the job open on the service, its tblMyBroadcasts row in place and its
		// delete button visible.
		assertTrue(job(jobID).open);
		assertEquals(1, count("tblMyBroadcasts"));
		assertNotNull(inRow(list, R.id.cmdJobDelete));
	}

	@Test
	public void cancellingAScheduledJobCancelsItOnTheServiceAndRemovesTheRow() {
		String user = registered("user", "Chipo", "0", true);
		String handy = registered("handy", "Tawanda", "1704", false);
		// Three days ahead is 3*24*3600*1000 = 259,200,000 ms; the L keeps the arithmetic in long.
		Date when = new Date(System.currentTimeMillis() + 3 * 24 * 3600 * 1000L);
		// The same day goes in twice: theDate as dd/MM/yyyy and javaTime as yyyy-MM-dd plus the
		// time. Locale.US keeps the digits ASCII on any test machine.
		StandIns.service.call("ScheduleUnbroadcastJob", params("userID", user, "handymanID", handy, "handymanName", "Tawanda Moyo",
				"userName", "Chipo Moyo", "eventName", "Fix the geyser", "address", "3 Elm St", "gpsLocation", "-", "note", "Bring parts",
				"theDate", new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(when), "theTime", "10:00", "phone", handy,
				"javaTime", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(when) + " 10:00"));
		MainActivity main = main();
		click(main, R.id.mn_uschedule);
		View list = main.findViewById(R.id.lstTimeline);
		waitFor("the scheduled job's row", () -> inRow(list, R.id.cmd_delete) != null);

		inRow(list, R.id.cmd_delete).performClick();
		idle(1000);
		yes(main);
		// Polls until no schedule of this user remains on the service.
		waitFor("the schedule cancelled", () -> StandIns.service.schedules().stream().noneMatch(s -> s.userID.equals(user)));
		waitFor("the row gone", () -> inRow(list, R.id.cmd_delete) == null);
		assertEquals(0, count("tblConfirmedJobs"));
		assertEquals("Job successfully Cancelled! The other party has been notified.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void erasingAContactRemovesItAndClosesThePersonView() {
		registered("user", "Tendai", "0", true);
		String handy = registered("handy", "Farai", "1705", false);
		SQLiteDatabase db = db();
		ContentValues contact = new ContentValues();
		// Builds the contact key by key; its _id and phoneNo are both the handyman's ID, as
		// registered() returned it.
		for (String[] kv : new String[][] { { "_id", handy }, { "name", "Farai" }, { "surname", "Moyo" }, { "company", "Farai Works" },
				{ "imageURL", "-" }, { "phoneNo", handy }, { "rating", "0" }, { "isEmergency", "0" }, { "isNew", "1" }, { "trade", "1705" } })
			contact.put(kv[0], kv[1]);
		db.insert("tblContacts", null, contact);
		db.close();
		MainActivity main = main();
		click(main, R.id.mn_ucontacts);
		View list = main.findViewById(R.id.lstContacts);
		waitFor("the contact's row", () -> inRow(list, R.id.lnDetails) != null);

		inRow(list, R.id.lnDetails).performClick();
		idle(1000);
		// The person view opened from a contact row is registered under the "Broadcast" tag.
		Fragment person = main.getSupportFragmentManager().findFragmentByTag("Broadcast");
		person.getView().findViewById(R.id.cmdErase).performClick();
		idle(1000);
		yes(main);
		assertEquals(0, count("tblContacts"));
		// Erasing must close the person view and both darkening backdrops, not just delete the
		// row.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("Broadcast"));
		assertNull(main.getSupportFragmentManager().findFragmentById(R.id.relDarkness));
		assertNull(main.getSupportFragmentManager().findFragmentById(R.id.relSecondDarkness));
		waitFor("the row gone", () -> inRow(list, R.id.lnDetails) == null);
	}

	@Test
	public void decliningANewJobTakesItOffTheHandymansList() {
		String handy = registered("handy", "Simba", "1702", true);
		String user = registered("user", "Rumbi", "0", false);
		String jobID = broadcastOnService(user, "1702");
		MainActivity main = main();
		click(main, R.id.mn_hjobs);
		View list = main.findViewById(R.id.lstNotifications);
		waitFor("the new job's row", () -> inRow(list, R.id.cmdRejectJob) != null);

		inRow(list, R.id.cmdRejectJob).performClick();
		idle(1000);
		yes(main);
		waitFor("the row gone", () -> inRow(list, R.id.cmdRejectJob) == null);
		// Declining keeps the job's tblNewJobs row but sets its _id column to "0"; the column
		// works as a state and not as a key.
		assertEquals("0", value("SELECT _id FROM tblNewJobs WHERE jobID = ?", jobID));
		// The decline must not register this handyman as accepting the job on the service.
		assertFalse(job(jobID).accepted.contains(handy));
	}

	@Test
	public void aBroadcastTheServiceRefusesShowsTheFailureBoxWhichCloses() {
		registered("user", "Nokuthula", "0", true);
		// An install whose account the service does not know: PostNewJob answers "E"
		SQLiteDatabase db = db();
		db.execSQL("UPDATE tblUserDetails SET userID = ?", new Object[] { "263799999999" });
		db.close();
		MainActivity main = main();
		click(main, R.id.cmdSearch);
		// The search button opens the broadcast form under the "Broadcast" tag; its two fields are
		// filled before sending.
		View form = main.getSupportFragmentManager().findFragmentByTag("Broadcast").getView();
		((EditText) form.findViewById(R.id.editText10)).setText("4 Pine Ave");
		((EditText) form.findViewById(R.id.EditText010)).setText("Broken window");
		form.findViewById(R.id.cmdBroadcast).performClick();
		// The failure box takes the "Search" tag, so the test waits until that tag holds a
		// FragmentSearchFailed.
		waitFor("the failure box", () -> main.getSupportFragmentManager().findFragmentByTag("Search") instanceof FragmentSearchFailed);
		// A refused broadcast leaves no tblMyBroadcasts row behind.
		assertEquals(0, count("tblMyBroadcasts"));

		main.getSupportFragmentManager().findFragmentByTag("Search").getView().findViewById(R.id.cmdClose).performClick();
		idle(2000);
		assertNull(main.getSupportFragmentManager().findFragmentByTag("Search"));
		assertNull(main.getSupportFragmentManager().findFragmentById(R.id.relDarkness));
	}

	// ----- helpers -----

	// Opens the broadcast row's panel, where its buttons are.
	static void openRow(View list) {
		// Rows fill in asynchronously, so the test waits for the info button before deciding
		// whether to click it.
		waitFor("the broadcast row", () -> inRow(list, R.id.cmdBroadcastInfo) != null);
		// Rows keep their open or closed state for the life of the app (GlobalVariables)
		if (inRow(list, R.id.cmdJobDelete) == null)
			inRow(list, R.id.cmdBroadcastInfo).performClick();
		// Gives the panel time to open before asserting that its delete button is shown.
		idle(500);
		assertNotNull(inRow(list, R.id.cmdJobDelete));
	}

	// MainActivity for the account in this install, past its first-run tutorial.
	static MainActivity main() {
		// Raising the opened count before the activity is built is what takes this launch past the
		// tutorial.
		new GlobalVariables().incOpenedCount(app());
		// setup() runs create, start, resume and visible, so the screen is ready to click on
		// return.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(1000);
		return main;
	}

	static Fragment dialog(MainActivity main) {
		// Asserts rather than returning null, so a missing dialog fails with a named message.
		Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("Dialog");
		assertNotNull("the yes/no dialog", dialog);
		return dialog;
	}

	static void yes(MainActivity main) {
		dialog(main).getView().findViewById(R.id.cmdYes).performClick();
		// After the tap the test idles, then polls until the "Dialog" tag is empty, because the
		// dialog's removal can lag the click.
		idle(2000);
		waitFor("the dialog closed", () -> main.getSupportFragmentManager().findFragmentByTag("Dialog") == null);
	}

	// A job the user posts on the service, as PostNewJob leaves it; its ID.
	static String broadcastOnService(String user, String trade) {
		String reply = (String) StandIns.service.call("PostNewJob", params("userID", user, "requiredTrade", trade, "jobDetails", "Leaking tap",
				"physicalAddress", "2 Oak Rd", "city", "Harare", "gpsLocation", "-", "photoURL", "-", "isEmergency", "0", "value", "3",
				"service", "3", "imageSize", "0", "isRebroadcast", "false"));
		// PostNewJob answers a ";"-separated string whose first field is the new job's ID;
		// "J7;3;0" would give "J7".
		return reply.split(";")[0];
	}

	// A job of a trade of its own (the service is shared by all tests), with the row FragmentSearching
	// keeps for it in tblMyBroadcasts.
	static String broadcast(String user) {
		String trade = "1703";
		String jobID = broadcastOnService(user, trade);
		ContentValues row = new ContentValues();
		for (String[] kv : new String[][] { { "_id", jobID }, { "trade", trade }, { "city", "Harare" }, { "address", "2 Oak Rd" },
				{ "location", "-" }, { "value", "3" }, { "service", "3" }, { "problem", "Leaking tap" }, { "pic", "-" },
				{ "isEmergency", "0" }, { "issue", "-" }, { "broadcastDate", "01/01/2026" }, { "isPaused", "0" }, { "totalCount", "0" },
				{ "acceptedCount", "0" }, { "rejectedCount", "0" } })
			row.put(kv[0], kv[1]);
		SQLiteDatabase db = db();
		// Gives trade 1703 an entry in tblTrades alongside the broadcast row.
		db.execSQL("INSERT INTO tblTrades (tradeID, tradeName, tradeProfession, jobName) VALUES (?, 'Glazing', 'Glaziers', 'Glazing job')",
				new Object[] { trade });
		db.insert("tblMyBroadcasts", null, row);
		db.close();
		return jobID;
	}

	static HandyMenWebService.Job job(String id) {
		// findFirst().get() throws NoSuchElementException when the service has no job with this
		// ID, which fails the test.
		return StandIns.service.jobs().stream().filter(j -> j.id.equals(id)).findFirst().get();
	}

	// The first view with this id in a list's rows, or null.
	static View inRow(View list, int id) {
		// Scans only the list's direct children, searching each child's subtree. isShown() is
		// false when the view or any ancestor is not visible, so such a view counts as absent.
		ViewGroup rows = (ViewGroup) list;
		for (int i = 0; i < rows.getChildCount(); i++) {
			View found = rows.getChildAt(i).findViewById(id);
			if (found != null && found.isShown())
				return found;
		}
		return null;
	}

	static int count(String table) {
		SQLiteDatabase db = db();
		// The table name is concatenated into the SQL; every caller here passes a fixed name.
		Cursor c = db.rawQuery("SELECT * FROM " + table, null);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	static String value(String sql, String arg) {
		SQLiteDatabase db = db();
		Cursor c = db.rawQuery(sql, new String[] { arg });
		// Returns the first column of the first row, or null when nothing matches.
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return v;
	}
}
