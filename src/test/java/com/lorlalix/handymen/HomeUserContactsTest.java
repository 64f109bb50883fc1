/*
 * Robolectric tests for the home user's contacts page, the contact details and call boxes,
 * feedback, profile editing and the settings page of MainActivity. Each test registers accounts
 * and jobs through StandIns.service and seeds local tables through db(). It then opens
 * MainActivity on a page index, drives views by clicks and typed text, and checks the screen, the
 * toasts and the service's records. Helpers lay views out at fixed sizes so list rows exist before
 * their text is read, and they read single values back from tblUserDetails and tblContacts.
 */
package com.lorlalix.handymen;

import static org.junit.Assert.*;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lorlalix.handymen.standin.StandIns;

public class HomeUserContactsTest extends ScreenTestBase {

	/**
	 * Builds and starts a fresh MainActivity, switches to the page index and calls idle(1000)
	 * before handing it to the test.
	 */
	static MainActivity main(int page) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.setFragmentToVisible(page);
		idle(1000);
		return main;
	}

	// Lays the view out on a tall screen and gives all it shows.
	static String laidOut(View v) {
		// A list view only creates rows for the height it is given, so the exact 6000-pixel height
		// lets every contact row exist before the text is read.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 6000);
		return shown(v);
	}

	/**
	 * Depth-first search for the first TextView with this id whose text equals text exactly;
	 * returns null when nothing matches.
	 */
	static View find(View root, int id, String text) {
		if (root.getId() == id && root instanceof TextView && ((TextView) root).getText().toString().equals(text))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), id, text);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * column is pasted into the SQL as text, so it must be a column name, and the table needs at
	 * least one row or getString throws on the unpositioned cursor.
	 */
	static String userDetail(String column) {
		SQLiteDatabase db = db();
		Cursor c = db.rawQuery("SELECT " + column + " FROM tblUserDetails", null);
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		db.close();
		return value;
	}

	// A handyman of the trade that the user had a job with, in this install's contacts as scheduling leaves him.
	static String contact(String user, String name, String trade, int daysAgo) {
		// The job's date, time and javaTime all come from one instant daysAgo days back; for
		// example, daysAgo 2 gives a job two days before now.
		String handy = registered("handy", name, trade, false);
		DateTime when = DateTime.now().minusDays(daysAgo);
		StandIns.service.call("ScheduleUnbroadcastJob", params("eventName", name + " job", "address", "5 Baker Rd", "gpsLocation", "-",
				"note", "-", "theDate", when.toString("dd/MM/yy"), "theTime", when.toString("HH:mm"), "handymanID", handy, "handymanName",
				name + " Moyo", "userID", user, "userName", "Rudo Moyo", "phone", handy, "javaTime", when.toString("yyyy-MM-dd HH:mm")));
		SQLiteDatabase db = db();
		// The handyman's ID fills both _id and the phone column, and trade goes last; the test
		// below expects trade codes 1 and 2 under the Plumbers and Electricians headers.
		db.execSQL("INSERT INTO tblContacts VALUES (?, ?, 'Moyo', ?, '-', ?, '0', '0', '1', ?)", new Object[] { handy, name, name + " Works", handy, trade });
		db.close();
		return handy;
	}

	@Test
	public void contactsAreGroupedByTradeRefreshedFromTheServiceAndShowTheirDetails() {
		String user = registered("user", "Rudo", "0", true);
		String farai = contact(user, "Farai", "1", 2);
		contact(user, "Tawanda", "2", 3);
		// Farai's rating and team member are posted to the service only, not to his local contact
		// row.
		StandIns.service.call("RateHandyman", params("phoneCombo", farai, "userId", user, "valueRating", "4.0", "serviceRating", "3.0",
				"qualityRating", "5.0", "comment", "Fixed the leak"));
		StandIns.service.call("SaveTeamMember", params("handymanID", farai, "memberID", "263770555111", "firstName", "Chipo", "surname", "Dube", "position", "Helper"));

		MainActivity main = main(4);
		View contacts = main.getSpecificFragment(4).getView();
		// Waits until tblContacts holds 4.0, the valueRating posted above, as Farai's rating.
		waitFor("the refresh", () -> "4.0".equals(rating(farai)));
		String shown = laidOut(contacts.findViewById(R.id.lstContacts));
		// Each trade header must precede its contact: Plumbers before Farai (trade 1) and
		// Electricians before Tawanda (trade 2).
		assertTrue(shown, shown.indexOf("Plumbers") < shown.indexOf("Farai") && shown.indexOf("Electricians") < shown.indexOf("Tawanda"));
		// The groups must not interleave: either Farai comes before the Electricians header or
		// Tawanda comes before the Plumbers header.
		assertTrue(shown.indexOf("Farai") < shown.indexOf("Electricians") || shown.indexOf("Tawanda") < shown.indexOf("Plumbers"));

		View details = find(contacts, R.id.txtName, "Farai");
		// Climbs from the name text to its lnDetails ancestor, which takes the click that opens
		// the details box.
		while (details.getId() != R.id.lnDetails)
			details = (View) details.getParent();
		details.performClick();
		idle(1000);
		View person = main.getSupportFragmentManager().findFragmentByTag("Broadcast").getView();
		// The review and team member can arrive after the box opens, so the layout is re-read
		// until both are shown.
		waitFor("the reviews and team", () -> laidOut(person).contains("Fixed the leak") && laidOut(person).contains("Chipo"));
		// The expected values 10 and 6 are twice the 5.0 quality and 3.0 service posted above.
		assertEquals(10, ((RatingBar) person.findViewById(R.id.RatingBar01)).getProgress());
		assertEquals(6, ((RatingBar) person.findViewById(R.id.RatingBar03)).getProgress());
	}

	// The dim backdrops shown, less any that a finished fade left clear.
	static int backdrops(MainActivity main) {
		int n = 0;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (!(f instanceof FragmentDarkness || f instanceof FragmentDarkness2) || f.getView() == null || !f.getView().isShown())
				continue;
			Animation a = f.getView().getAnimation();
			Transformation t = new Transformation();
			// An ended animation counts only if evaluating it at a far-future time reports no more
			// frames and leaves alpha above zero, so a fade that ended fully transparent is not
			// counted.
			if (a == null || !a.hasEnded() || !a.getTransformation(Long.MAX_VALUE / 2, t) && t.getAlpha() > 0)
				n++;
		}
		return n;
	}

	@Test
	public void aContactCalledFromHisDetailsIsCalledOverABackdropAndBothBoxesOutliveARecreation() {
		String user = registered("user", "Rudo", "0", true);
		String farai = contact(user, "Farai", "1", 2);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().setFragmentToVisible(4);
		idle(1000);
		// before holds whatever backdrops the page already shows, so the checks compare against it
		// and not against a fixed count.
		int before = backdrops(controller.get());
		View details = find(controller.get().getSpecificFragment(4).getView(), R.id.txtName, "Farai");
		while (details.getId() != R.id.lnDetails)
			details = (View) details.getParent();
		details.performClick();
		idle(1000);
		assertEquals(before + 1, backdrops(controller.get()));

		controller.recreate();
		idle(1000);
		MainActivity main = controller.get();
		View person = main.getSupportFragmentManager().findFragmentByTag("Broadcast").getView();
		assertEquals("Farai", ((TextView) person.findViewById(R.id.txtName)).getText().toString());
		person.findViewById(R.id.cmdCall).performClick();
		idle(1000);
		// The call box replaces the details box over the same backdrop, so the count stays at
		// before + 1.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("Broadcast"));
		assertEquals(before + 1, backdrops(main));

		controller.recreate();
		idle(1000);
		View call = controller.get().getSupportFragmentManager().findFragmentByTag("Call").getView();
		assertEquals("Farai Moyo", ((TextView) call.findViewById(R.id.txtName)).getText().toString());
		call.findViewById(R.id.cmdMakeCall).performClick();
		idle(1000);
		// The dial intent uses the handyman's ID, which contact() also stored as his phone;
		// closing the call box brings the count back to before.
		assertEquals("tel:" + farai, nextStarted(controller.get()).getDataString());
		assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("Call"));
		assertEquals(before, backdrops(controller.get()));
	}

	static String rating(String handy) {
		SQLiteDatabase db = db();
		Cursor c = db.rawQuery("SELECT rating FROM tblContacts WHERE _id = ?", new String[] { handy });
		// Yields null when no contact has this _id.
		String r = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return r;
	}

	@Test
	public void feedbackIsPostedAndAnEmptyCommentRefused() {
		String user = registered("user", "Rudo", "0", true);
		MainActivity main = main(0);
		main.getSpecificFragment(0).getView().findViewById(R.id.cmdFeedback).performClick();
		idle(1000);

		// A comment of only spaces is refused, and the count of 1 below shows it never reached the
		// service.
		type(main, R.id.txtComment, "  ");
		click(main, R.id.cmdSendComment);
		assertEquals("Please enter the comment before trying to send!", ShadowToast.getTextOfLatestToast());
		type(main, R.id.txtComment, "Please add gardeners");
		click(main, R.id.cmdSendComment);
		waitFor("the post", () -> "Your comment has been posted".equals(ShadowToast.getTextOfLatestToast()));
		// Feedback is stored on the service as the user's ID, a colon, a space and then the
		// comment.
		assertEquals(1, StandIns.service.feedback().stream().filter(f -> f.startsWith(user + ":")).count());
		assertTrue(StandIns.service.feedback().contains(user + ": Please add gardeners"));
	}

	@Test
	public void myProfileEditsNamesAndEmailThenMovesToANewNumberWithItsCode() {
		String user = registered("user", "Rudo", "0", true);
		MainActivity main = main(0);
		main.getSpecificFragment(0).getView().findViewById(R.id.cmdEditProfile).performClick();
		idle(1000);
		View edit = main.getSupportFragmentManager().findFragmentByTag("Broadcast").getView();
		((EditText) edit.findViewById(R.id.editText1)).setText("Rudorwashe");
		((EditText) edit.findViewById(R.id.EditText01)).setText("Chikore");
		((EditText) edit.findViewById(R.id.EditText02)).setText("rudo@home.test");
		edit.findViewById(R.id.cmdSave).performClick();
		waitFor("the save", () -> "Chikore".equals(userDetail("surname")));
		assertEquals("Rudorwashe Chikore rudo@home.test", StandIns.service.account(user).firstName + " " + StandIns.service.account(user).surname
				+ " " + StandIns.service.account(user).email);
		assertEquals("rudo@home.test", userDetail("email"));

		main.getSpecificFragment(0).getView().findViewById(R.id.cmdEditProfile).performClick();
		idle(1000);
		View phone = main.getSupportFragmentManager().findFragmentByTag("Broadcast").getView();
		((EditText) phone.findViewById(R.id.txtPhoneNo)).setText("0779123456");
		phone.findViewById(R.id.cmdSendSMS).performClick();
		// The number is typed with a leading 0 and expected everywhere as 263779123456; the test
		// reads the confirmation code back from the service.
		waitFor("the code", () -> StandIns.service.codeFor("263779123456") != null);
		((EditText) phone.findViewById(R.id.txtConfCode)).setText(StandIns.service.codeFor("263779123456"));
		phone.findViewById(R.id.cmdPhoneConf).performClick();
		// After confirming, the local userID and cellNo both change, and the service holds an
		// account under the new number and none under the old one.
		waitFor("the new number", () -> "263779123456".equals(userDetail("userID")));
		assertEquals("263779123456", userDetail("cellNo"));
		assertNotNull(StandIns.service.account("263779123456"));
		assertNull(StandIns.service.account(user));
	}

	@Test
	public void leavingWhileANewNumbersCodeIsSentOrCheckedStillMovesToIt() throws InterruptedException {
		registered("user", "Rudo", "0", true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().setFragmentToVisible(0);
		idle(1000);
		controller.get().getSpecificFragment(0).getView().findViewById(R.id.cmdEditProfile).performClick();
		idle(1000);
		View phone = controller.get().getSupportFragmentManager().findFragmentByTag("Broadcast").getView();
		((EditText) phone.findViewById(R.id.txtPhoneNo)).setText("0779654321");

		// Home while the code is sent, then back to the app
		phone.findViewById(R.id.cmdSendSMS).performClick();
		// The activity is stopped while the send is in flight; the success toast must still come,
		// and no Sending fragment may remain after resuming.
		controller.pause().stop();
		waitFor("the code sent", () -> "Number posted successfully".equals(ShadowToast.getTextOfLatestToast()));
		controller.restart().start().resume();
		idle(1000);
		assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("Sending"));

		// Back, out of the app, while the code is checked
		((EditText) phone.findViewById(R.id.txtConfCode)).setText(StandIns.service.codeFor("263779654321"));
		phone.findViewById(R.id.cmdPhoneConf).performClick();
		// Polls up to 300 times at 20 ms, about 6 seconds, for the new account on the service,
		// then destroys the activity, so the local move has to finish without it.
		for (int i = 0; i < 300 && StandIns.service.account("263779654321") == null; i++)
			Thread.sleep(20);
		controller.pause().stop().destroy();
		waitFor("the new number", () -> "263779654321".equals(userDetail("userID")));
		idle(1000);
		assertEquals("263779654321", userDetail("cellNo"));
	}

	@Test
	public void settingsShareTheAppAndShowTheTutorial() {
		registered("user", "Rudo", "0", true);
		MainActivity main = main(0);
		View settings = main.getSpecificFragment(0).getView();
		settings.findViewById(R.id.cmdShareApp).performClick();
		// The chooser wraps an ACTION_SEND whose text must contain the app's store listing link.
		Intent chooser = nextStarted(main);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=com.lorlalix.handymen"));

		settings.findViewById(R.id.cmdViewTutorial).performClick();
		idle(1000);
		Fragment tutorial = main.getSupportFragmentManager().findFragmentByTag("AppIntro");
		assertTrue(tutorial instanceof AppTutorial);
		assertTrue(tutorial.getView().isShown());
	}
}
