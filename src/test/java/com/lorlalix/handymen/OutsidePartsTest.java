/*
 * End-to-end tests that run the app's screens against the StandIns web service and picture
 * storage, FTP, a shadowed LocationManager and Parse, then check the UI, the service's state and
 * the local SQLite tables. signIn rewrites tblUserDetails and tblCurrentUserType so the same
 * install can play both the home user and the handyman of one job. waitFor polls the private
 * helpers (row, jobOf, rows, read) until background tasks have finished.
 */
package com.lorlalix.handymen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlalix.handymen.crop.CropImage;
import com.lorlalix.handymen.standin.FtpStandIn;
import com.lorlalix.handymen.standin.HandyMenWebService;
import com.lorlalix.handymen.standin.ParseStandIn;
import com.lorlalix.handymen.standin.StandIns;
import com.parse.ParseInstallation;

// The app's own tasks against the outside parts: the web service, the picture storage, FTP, the
// device's location and Parse.
public class OutsidePartsTest extends ScreenTestBase {

	@Test
	public void aJobPostedByAUserIsAcceptedByAHandymanOfItsTradeAndTheUserSeesHim() {
		String handy = registered("handy", "Tafadzwa", "3", false);
		String user = registered("user", "Rudo", "0", true);

		// The user posts a carpentry job
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		idle(1000);
		click(home.get(), R.id.cmdSearch);
		View form = home.get().getSupportFragmentManager().findFragmentByTag("Broadcast").getView();
		Spinner trades = (Spinner) form.findViewById(R.id.spnHandymen);
		// Picks the spinner entry by its label; the posted job's trade is later checked to be "3",
		// so that label is sent as that code.
		for (int i = 0; i < trades.getCount(); i++)
			if (trades.getItemAtPosition(i).equals("Carpentry"))
				trades.setSelection(i);
		((EditText) form.findViewById(R.id.editText10)).setText("12 Baker St");
		((EditText) form.findViewById(R.id.EditText010)).setText("Fit kitchen cupboards");
		form.findViewById(R.id.cmdBroadcast).performClick();
		// jobOf is called again inside the condition because it is null until the post arrives;
		// the job must also be stored locally in tblMyBroadcasts under its ID.
		waitFor("the job posted", () -> jobOf(user) != null && rows("tblMyBroadcasts", "_id = ?", jobOf(user).id) == 1);
		HandyMenWebService.Job job = jobOf(user);
		assertEquals("3", job.trade);
		assertEquals("Fit kitchen cupboards", job.details);
		// The home user's activity is ended before the account is switched to the handyman.
		home.pause().stop().destroy();

		// The handyman gets it and accepts it
		signIn(handy, "handy", "3");
		ActivityController<MainActivity> work = Robolectric.buildActivity(MainActivity.class).setup();
		// The offers fragment is reached through a static field of GlobalVariables that is set by
		// the time setup returns.
		FragmentHNotifications offers = GlobalVariables.hNotifications;
		waitFor("the job offered", () -> row((ListView) offers.getView().findViewById(R.id.lstNotifications), job.id) != null);
		View offer = row((ListView) offers.getView().findViewById(R.id.lstNotifications), job.id);
		assertTrue(shown(offer).contains("Fit kitchen cupboards"));
		offer.findViewById(R.id.cmdAcceptJob).performClick();
		// The acceptance shows as a FragmentOfferedServices under the "Dialog" tag.
		waitFor("the acceptance", () -> work.get().getSupportFragmentManager().findFragmentByTag("Dialog") instanceof FragmentOfferedServices);
		// The service records this handyman as the job's only acceptance.
		assertEquals(Arrays.asList(handy), job.accepted);
		work.pause().stop().destroy();

		// The user's broadcasts list him
		signIn(user, "user", "0");
		Robolectric.buildActivity(MainActivity.class).setup();
		// The user's side stores the response in tblJobResponses, keyed by handyman and job ID.
		waitFor("his response", () -> rows("tblJobResponses", "handymanID = ? AND jobID = ?", handy, job.id) == 1);
		View broadcasts = GlobalVariables.myBroadcasts.getView();
		broadcasts.findViewById(R.id.cmdBroadcastInfo).performClick();
		// The broadcast's info lists the handyman's first and last name, each on its own line,
		// under the heading.
		waitFor("him listed", () -> shown(broadcasts).contains("Handymen who accepted:\nTafadzwa\nMoyo\n"));
	}

	@Test
	public void aServerErrorOnAcceptingAJobIsShown() {
		registered("handy", "Tafadzwa", "3", true);
		// A job offered earlier that the server no longer knows
		SQLiteDatabase db = db();
		// The values follow tblNewJobs' column order; the job ID 999999 is one the service has no
		// job for.
		db.execSQL("INSERT INTO tblNewJobs VALUES ('1', '999999', '12/01/26', '5 Elm St', 'Rudo Moyo', 'Fix a leaking tap', '-', '0', '1', '0', '0', '0', '-')");
		db.close();

		Robolectric.buildActivity(MainActivity.class).setup();
		FragmentHNotifications offers = GlobalVariables.hNotifications;
		waitFor("the job listed", () -> row((ListView) offers.getView().findViewById(R.id.lstNotifications), "999999") != null);
		row((ListView) offers.getView().findViewById(R.id.lstNotifications), "999999").findViewById(R.id.cmdAcceptJob).performClick();
		waitFor("the error", () -> "An error occured at the server, please try again.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aPicturePickedAtRegistrationIsUploadedAndShownFromItsLink() throws Exception {
		String handy = registered("handy", "Farai", "5", true);
		// Stores page 10 as the registration page reached, so IntroActivity reopens there, as
		// asserted below.
		new GlobalVariables().saveRegistrationPage(app(), 10);
		File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/picked.png");
		picked.getParentFile().mkdirs();
		// A solid-colour 500 x 400 PNG saved under DCIM acts as the gallery's pick.
		Bitmap picture = Bitmap.createBitmap(500, 400, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(30, 90, 200));
		try (FileOutputStream out = new FileOutputStream(picked)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		idle(1000);
		assertEquals(10, intro.getPager().getCurrentItem());
		click(intro, R.id.cmdFromGallery);
		IntentForResult pick = shadowOf(intro).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// The gallery answers with the picked file's Uri as the result's data.
		shadowOf(intro).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		idle(1000);
		IntentForResult cropping = shadowOf(intro).getNextStartedActivityForResult();
		CropImage crop = Robolectric.buildActivity(CropImage.class, cropping.intent).setup().get();
		click(crop, R.id.save);
		shadowOf(intro).receiveResult(cropping.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		idle(1000);
		click(intro, R.id.cmdContinueUpload);
		// Continuing moves on to page 11 while the upload runs in the background.
		assertEquals(11, intro.getPager().getCurrentItem());
		File profile = new File(Environment.getExternalStorageDirectory(), "Handymen/Images/profile.jpg");
		// The bytes of profile.jpg, where the crop ends up, must equal what the picture storage
		// holds under profile_pictures/ plus the ID.
		waitFor("the upload", () -> Arrays.equals(read(profile), StandIns.pictures.get("profile_pictures/" + handy + ".png")));

		// Rating him later shows it from its link
		RateActivity rate = Robolectric.buildActivity(RateActivity.class, new Intent().putExtra("theCode", "x:" + handy + ":Farai Moyo"))
				.setup().get();
		ImageView avatar = (ImageView) rate.findViewById(R.id.imageView1);
		// The 300 x 300 crop, resized to the 400 x 400 that RateActivity asks for (the placeholder is 48 x 48)
		waitFor("the picture shown", () -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 400
				&& shadowOf(((BitmapDrawable) avatar.getDrawable()).getBitmap()).getDescription().contains("width 300 and height 300"));
	}

	@Test
	public void shareLocationFillsInTheDevicesLastFix() {
		registered("user", "Rudo", "0", true);
		gpsFix();

		FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(1000);
		click(main, R.id.cmdSearch);
		FragmentNewBroadcast form = (FragmentNewBroadcast) main.getSupportFragmentManager().findFragmentByTag("Broadcast");
		form.getView().findViewById(R.id.cmdShare).performClick();
		idle(1000);
		assertEquals("Location acquired successfully", ((TextView) form.getView().findViewById(R.id.txtLocStatus)).getText().toString());
		// The form keeps the fix as latitude then longitude, joined by a comma and a space.
		assertEquals("-17.8292, 31.0522", form.gpsLocation);
	}

	// The device's GPS is on, with a last fix in Harare.
	static void gpsFix() {
		LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-17.8292);
		fix.setLongitude(31.0522);
		// The shadow both enables the GPS provider and returns the fix set above as its last known
		// location.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	@Test
	public void mainSubscribesTheUsersChannels() {
		String user = registered("user", "Rudo", "0", true);
		Robolectric.buildActivity(MainActivity.class).setup();
		// The channels are looked up by this install's Parse installation ID.
		String installation = ParseInstallation.getCurrentInstallation().getInstallationId();
		waitFor("the channels", () -> ParseStandIn.channels(installation).containsAll(Arrays.asList("user_" + user, "HomeUsers")));
	}

	@Test
	public void aProfilePictureSavedInEditProfileIsUploadedByFtp() throws Exception {
		String user = registered("user", "Rudo", "0", true);
		File profile = new File(Environment.getExternalStorageDirectory(), "Handymen/Images/profile.jpg");
		profile.getParentFile().mkdirs();
		Files.write(profile.toPath(), "a cropped profile picture".getBytes("UTF-8"));
		// FtpStandIn.file maps the FTP path to a local file, deleted first so a match later proves
		// a new upload.
		File uploaded = FtpStandIn.file("/www.app-files.example/profile_pictures/" + user + ".png");
		uploaded.delete();

		FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(0);
		idle(1000);
		click(main, R.id.cmdEditProfile);
		// The edit profile fragment is added under the same "Broadcast" tag as the new broadcast
		// form.
		Fragment edit = main.getSupportFragmentManager().findFragmentByTag("Broadcast");
		assertTrue(edit instanceof FragmentEditUProfile);
		edit.getView().findViewById(R.id.cmdSave).performClick();
		waitFor("the FTP upload", () -> Arrays.equals(read(profile), read(uploaded)));
	}

	// The list row that shows this job ID, scrolled into view.
	private static View row(ListView list, String jobID) {
		// An item's third ';' field is its job ID; scrolling the list to a matching item makes its
		// row view exist, since only rows on screen are children.
		for (int p = 0; p < list.getCount(); p++) {
			Object item = list.getItemAtPosition(p);
			if (item != null && item.toString().split(";")[2].equals(jobID) && list.getFirstVisiblePosition() != p) {
				list.setSelection(p);
				idle(500);
			}
		}
		// Only rows currently on screen are searched, matched on their txtJobID text; null comes
		// back if none shows the ID.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView id = (TextView) list.getChildAt(i).findViewById(R.id.txtJobID);
			if (id != null && id.getText().toString().equals(jobID))
				return list.getChildAt(i);
		}
		return null;
	}

	// The user's latest job on the service.
	private static HandyMenWebService.Job jobOf(String user) {
		HandyMenWebService.Job found = null;
		// The last job in the service's order wins; null comes back when the user has none.
		for (HandyMenWebService.Job j : StandIns.service.jobs())
			if (j.userID.equals(user))
				found = j;
		return found;
	}

	// This install's account becomes another one (as registration leaves it).
	private static void signIn(String id, String type, String profession) {
		SQLiteDatabase db = db();
		// There is no WHERE clause, so every row is rewritten; cellNo is set to the ID as well.
		db.execSQL("UPDATE tblUserDetails SET userID = ?, userType = ?, cellNo = ?, profession = ?", new Object[] { id, type, id, profession });
		db.execSQL("UPDATE tblCurrentUserType SET userType = ?", new Object[] { type });
		db.close();
	}

	private static int rows(String table, String where, String... args) {
		SQLiteDatabase db = db();
		// Table and condition are joined into the SQL text while the values are bound from args;
		// COUNT(*) always yields one row.
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + where, args);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		// Cursor and database are closed on each call, so a test can poll this in waitFor as often
		// as needed.
		db.close();
		return n;
	}

	private static byte[] read(File file) {
		try {
			// A missing file gives null without an exception, and so does any read error.
			return file.exists() ? Files.readAllBytes(file.toPath()) : null;
		} catch (Exception e) {
			return null;
		}
	}
}
