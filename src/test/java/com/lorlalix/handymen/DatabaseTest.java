/*
 * Robolectric tests that drive MainActivity against the web service held in StandIns.service, then
 * read the app's SQLite tables directly. Jobs and edits are created by calling the service by
 * operation name, and the screens are stepped through the pager. waitFor polls the tables until
 * the app's background refreshes have written them. count opens and closes its own connection for
 * each query.
 */
package com.lorlalix.handymen;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.Spinner;

import com.lorlalix.handymen.standin.HandyMenWebService;
import com.lorlalix.handymen.standin.StandIns;

// The rules of the local database that the screens rest on.
public class DatabaseTest extends ScreenTestBase {

	@Test
	public void aRepeatedRefreshDoesNotDoubleTheScheduledJobsOrTheirEdits() {
		String user = registered("user", "Rudo", "0", true);
		String handy = registered("handy", "Tonde", "2", false);
		HandyMenWebService service = StandIns.service;
		String job1 = schedule(user, handy);
		// This edit on job1 exists before the app starts, so the first refresh of the edits has
		// one row to store.
		service.call("EditAJobSchedule", params("editor", user, "jobID", job1, "newDate", "02/03/40", "newTime", "10:00", "javaTime", "2040-03-02 10:00"));

		FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		waitFor("the first refresh", () -> count("tblConfirmedJobs", "_id = ?", job1) > 0);
		// The edits are awaited only after this switch, and the second round repeats the same
		// move.
		pager.setCurrentItem(1);
		waitFor("the edit", () -> count("tblEdits", null) > 0);

		// The next refresh brings every job and edit again, and one new of each
		String job2 = schedule(user, handy);
		service.call("EditAJobSchedule", params("editor", user, "jobID", job1, "newDate", "03/03/40", "newTime", "10:00", "javaTime", "2040-03-03 10:00"));
		String edit2 = service.edits().get(service.edits().size() - 1).id;
		// Leaving page 1 and coming back is what brings the second refresh.
		pager.setCurrentItem(2);
		pager.setCurrentItem(1);
		waitFor("the new job and edit", () -> count("tblConfirmedJobs", "_id = ?", job2) > 0 && count("tblEdits", "_id = ?", edit2) > 0);
		// The extra idle time lets any late duplicate insert land before the counts are taken. Two
		// rows each means rows already stored were not added again.
		idle(1000);
		assertEquals(2, count("tblConfirmedJobs", null));
		assertEquals(2, count("tblEdits", null));
	}

	@Test
	public void theTradeSpinnerListsTblTrades() {
		registered("user", "Rudo", "0", true);
		SQLiteDatabase db = db();
		db.execSQL("INSERT INTO tblTrades (tradeID, tradeName, tradeProfession, jobName) VALUES (?, ?, ?, ?)",
				new Object[] { "16", "Upholstery", "Upholsterers", "Upholstery job" });
		db.close();

		FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(1000);
		click(main, R.id.cmdSearch);
		Spinner trades = (Spinner) main.getSupportFragmentManager().findFragmentByTag("Broadcast").getView().findViewById(R.id.spnHandymen);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < trades.getCount(); i++)
			shown.add(trades.getItemAtPosition(i).toString());
		List<String> table = new ArrayList<String>();
		db = db();
		Cursor c = db.rawQuery("SELECT tradeName FROM tblTrades ORDER BY tradeName", null);
		while (c.moveToNext())
			table.add(c.getString(0));
		c.close();
		db.close();
		// The table must hold 16 trades, including the one inserted above. The spinner must list
		// them in the same order as ORDER BY tradeName.
		assertEquals(16, table.size());
		assertEquals(table, shown);
	}

	// A job the user schedules with the handyman without a broadcast; returns its ID.
	private static String schedule(String user, String handy) {
		HandyMenWebService service = StandIns.service;
		service.call("ScheduleUnbroadcastJob", params("eventName", "Wiring", "address", "4 Oak Rd", "gpsLocation", "-", "note", "Bring a ladder",
				"theDate", "01/03/40", "theTime", "09:00", "handymanID", handy, "handymanName", "Tonde Moyo", "userID", user,
				"userName", "Rudo Moyo", "phone", handy, "javaTime", "2040-03-01 09:00"));
		List<HandyMenWebService.Schedule> schedules = service.schedules();
		// The newest schedule in the service's list is taken as the job this call created.
		return schedules.get(schedules.size() - 1).jobID;
	}

	private static int count(String table, String where, String... args) {
		SQLiteDatabase db = db();
		// The table name and where text are spliced into the SQL, and only the values in args are
		// bound. With no args the varargs array is empty.
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table + (where == null ? "" : " WHERE " + where), args);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}
}
