/*
 * Walks IntroActivity's registration pager as a new user would, typing into each page's views and
 * pressing its buttons. It checks what every step stores in the local database, in IntroVariables
 * and on StandIns.service. intro saves a registration page before starting the activity, so a test
 * can begin in the middle of the flow. press, reach and settle move between pages; reach polls for
 * moves made by background tasks. signIn and phone chain the shared early steps, and registration
 * follows InitActivity until it starts MainActivity.
 */
package com.lorlalix.handymen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlalix.handymen.crop.CropImage;
import com.lorlalix.handymen.standin.HandyMenWebService;
import com.lorlalix.handymen.standin.StandIns;

// The registration pages, from the disclaimer to InitActivity, driven as a new user would.
public class RegistrationTest extends ScreenTestBase {

	// A fresh process: the static registration state starts at its defaults.
	@Test
	public void disclaimerAgreeMovesOnAndDeclineLeaves() {
		IntroActivity intro = intro(0);
		// Continue on the disclaimer moves the pager to page 1 and saves 1 as the page to resume
		// at.
		press(intro, 0, R.id.cmdContinueDisclaimer);
		assertEquals(1, intro.getPager().getCurrentItem());
		assertEquals(1, new GlobalVariables().getLastRegistrationPage(intro));

		intro = intro(0);
		press(intro, 0, R.id.cmdBackDisclaimer);
		// Back on the disclaimer finishes the activity instead of moving the pager.
		assertTrue(intro.isFinishing());
	}

	@Test
	public void theChosenAccountTypeIsStored() {
		IntroActivity intro = intro(1);
		// Tapping the handyman picture selects that type, and Continue then stores "handy" in all
		// three places checked below.
		press(intro, 1, R.id.imgHandyman);
		press(intro, 1, R.id.cmdContinueCharSelect);
		assertEquals(2, intro.getPager().getCurrentItem());
		assertEquals("handy", column("tblUserDetails", "userType"));
		assertEquals("handy", column("tblCurrentUserType", "userType"));
		assertEquals("handy", IntroVariables.getAnItem(intro, "userType"));
	}

	@Test
	public void manualSignInRefusesUnequalPasswordsAndStoresTheIdentity() {
		IntroActivity intro = intro(2);
		signIn(intro, "Rudo", "Chari", "rudo@mail.test", "secret", "secret1");
		// With unequal passwords the pager stays on page 2, and the error box explains why.
		assertEquals(2, intro.getPager().getCurrentItem());
		assertEquals("The entered passwords do not match. Please check and retry.", errorBoxText(intro));

		enter(intro, 2, R.id.txtReEnter, "secret");
		press(intro, 2, R.id.cmdContinueLogin);
		// A manual sign-in skips page 3, the Facebook confirmation, and goes to the phone page at
		// 4.
		assertEquals(4, intro.getPager().getCurrentItem());
		assertEquals("Rudo", column("tblUserDetails", "firstName"));
		assertEquals("Chari", column("tblUserDetails", "surname"));
		// A manual sign-in stores "-" as its Facebook ID.
		assertEquals("-", column("tblUserDetails", "facebookID"));
		assertEquals("rudo@mail.test", column("tblUserDetails", "email"));
	}

	@Test
	public void facebookSignInShowsTheAccountAndContinueStoresIt() throws Exception {
		// The Facebook login reads its account from these properties. The finally block clears
		// them, so no later test sees them.
		System.setProperty("handymen.fb.id", "10001");
		System.setProperty("handymen.fb.first_name", "Nyasha");
		System.setProperty("handymen.fb.last_name", "Dube");
		System.setProperty("handymen.fb.email", "nyasha@mail.test");
		try {
			IntroActivity intro = intro(2);
			press(intro, 2, R.id.login_button);
			// The login finishes in the background, so the test polls for page 3 instead of
			// asserting at once.
			reach(intro, 3);
			View conf = page(intro, 3);
			assertEquals("Nyasha Dube", ((TextView) conf.findViewById(R.id.txtFaceBookName)).getText().toString());
			// The account's 100-pixel Graph picture, not the 48-pixel placeholder shown while it loads
			assertEquals(100, ((BitmapDrawable) ((ImageView) conf.findViewById(R.id.imgFacebookAvatar)).getDrawable()).getBitmap().getWidth());
			// and that picture is the one saved as profile.jpg
			assertEquals(100, ImageIO.read(profilePicture()).getWidth());

			// The picture folder gone meanwhile is made again when Continue saves the picture.
			profilePicture().delete();
			// The file is deleted first because File.delete removes only empty directories.
			profilePicture().getParentFile().delete();
			press(intro, 3, R.id.cmdContinueLoginConf);
			reach(intro, 4);
			assertEquals("Nyasha", column("tblUserDetails", "firstName"));
			assertEquals("Dube", column("tblUserDetails", "surname"));
			assertEquals("10001", column("tblUserDetails", "facebookID"));
			assertEquals("nyasha@mail.test", column("tblUserDetails", "email"));
			assertTrue(profilePicture().exists());
		} finally {
			System.clearProperty("handymen.fb.id");
			System.clearProperty("handymen.fb.first_name");
			System.clearProperty("handymen.fb.last_name");
			System.clearProperty("handymen.fb.email");
		}
	}

	@Test
	public void thePhoneCodeIsCheckedResentAfterTwoMinutesAndStored() {
		// With no account type saved, the phone page would have none to send.
		IntroVariables.saveAnItem(app(), "userType", "user");
		IntroActivity intro = intro(4);
		enter(intro, 4, R.id.txtEnterPhone, "0773000001");
		press(intro, 4, R.id.cmdContinueEnterPhone);
		reach(intro, 5);
		HandyMenWebService service = StandIns.service;
		// The number typed above is sent with its leading 0 replaced by 263, so 0773000001 becomes
		// 263773000001.
		String first = service.codeFor("263773000001");

		// This picks a code that is surely wrong: 1111 if the sent code is 0000, otherwise 0000.
		enter(intro, 5, R.id.txtConfCode, first.equals("0000") ? "1111" : "0000");
		press(intro, 5, R.id.cmdContinuePhoneConf);
		// Verification runs on a background thread, so the test waits for its toast.
		waitFor("the refusal", () -> "Verification failed.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(5, intro.getPager().getCurrentItem());

		// The count is taken before the retry, so a resent code shows up as exactly one more SMS.
		int sent = service.sentSms().size();
		press(intro, 5, R.id.txtRetry);
		assertEquals("Please wait for the two minutes to elapse before trying again.", ShadowToast.getTextOfLatestToast());
		// Idling 120000 ms moves app time past the two-minute wait that the refusal above
		// enforces.
		idle(120000);
		press(intro, 5, R.id.txtRetry);
		waitFor("a new code", () -> service.sentSms().size() == sent + 1);

		// The resent code replaces the first one, so codeFor is read again.
		enter(intro, 5, R.id.txtConfCode, service.codeFor("263773000001"));
		press(intro, 5, R.id.cmdContinuePhoneConf);
		reach(intro, 6);
		assertEquals("263773000001", column("tblUserDetails", "userID"));
		assertEquals("263773000001", column("tblUserDetails", "cellNo"));
	}

	@Test
	public void aHomeUserIsRegisteredAndOpensMain() {
		IntroActivity intro = intro(1);
		// The handyman picture is not tapped, so the type stays "user".
		press(intro, 1, R.id.cmdContinueCharSelect);
		signIn(intro, "Tariro", "Moyo", "tariro@mail.test", "secret");
		phone(intro, "0773000002");
		// A home user goes from the code page to the name page at 6, which is prefilled from the
		// sign-in.
		assertEquals(6, intro.getPager().getCurrentItem());
		assertEquals("Tariro", ((EditText) page(intro, 6).findViewById(R.id.txtFName)).getText().toString());

		// The names as corrected on the name page are the ones kept and registered.
		enter(intro, 6, R.id.txtFName, "Tari");
		enter(intro, 6, R.id.txtFSurname, "Moyo-Dube");
		press(intro, 6, R.id.cmdContinueEnterName);
		assertEquals("Tari", column("tblUserDetails", "firstName"));
		assertEquals("Moyo-Dube", column("tblUserDetails", "surname"));
		registration(intro);
		HandyMenWebService.Account account = StandIns.service.account("263773000002");
		assertEquals("user", account.type);
		assertEquals("Tari", account.firstName);
		assertEquals("Moyo-Dube", account.surname);
		assertEquals("tariro@mail.test", account.email);
		assertEquals("263773000002", account.cellNo);
		// Setting "1" in tblregstatus is also what registered writes for an account that has
		// finished registering.
		assertEquals("1", column("tblregstatus", "setting"));
	}

	@Test
	public void aHandymanIsRegisteredWithAllItsDetails() throws Exception {
		IntroActivity intro = intro(1);
		press(intro, 1, R.id.imgHandyman);
		press(intro, 1, R.id.cmdContinueCharSelect);
		signIn(intro, "Farai", "Ncube", "farai@mail.test", "secret");
		phone(intro, "0773000003");
		// A handyman goes from the code page to the trade page at 7 instead of the name page.
		assertEquals(7, intro.getPager().getCurrentItem());

		Spinner trades = (Spinner) page(intro, 7).findViewById(R.id.spnTrades);
		// Picking a trade by label checks that Carpentry is stored as trade ID "3", as the
		// profession assertion at the end shows.
		for (int i = 0; i < trades.getCount(); i++)
			if (trades.getItemAtPosition(i).equals("Carpentry"))
				trades.setSelection(i);
		enter(intro, 7, R.id.txtCompany, "Ncube Joinery");
		enter(intro, 7, R.id.txtAddress, "PO Box 12");
		// The company address from this page does not appear in the postal address checked at the
		// end.
		press(intro, 7, R.id.cmdContinueEnterH);
		enter(intro, 8, R.id.txtAddressLine1, "4 Fife Ave");
		enter(intro, 8, R.id.txtAddressLine2, "Suburbs");
		enter(intro, 8, R.id.txtAddressLine3, "Box 5");
		select(page(intro, 8).findViewById(R.id.spnTradeCity), "Bulawayo");
		press(intro, 8, R.id.cmdContinueEnterAdd);
		enter(intro, 9, R.id.txtQualifications, "City & Guilds");
		enter(intro, 9, R.id.txtLanguages, "Shona, English");
		press(intro, 9, R.id.cmdContinueEnterQual);
		assertEquals(10, intro.getPager().getCurrentItem());

		// The gallery hands back a landscape photo; CropImage squares it into profile.jpg.
		press(intro, 10, R.id.cmdFromGallery);
		Intent gallery = shadowOf(intro).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		File photo = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
		// A 400x300 landscape photo gives CropImage something to square.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		shadowOf(intro).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		idle(1000);
		// After the gallery result, the page starts CropImage for a result. That activity is built
		// here, saved, and its result is fed back to the page.
		Intent cropping = shadowOf(intro).getNextStartedActivityForResult().intent;
		Activity crop = Robolectric.buildActivity(CropImage.class, cropping).setup().get();
		click(crop, R.id.save);
		shadowOf(intro).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		idle(1000);
		press(intro, 10, R.id.cmdContinueUpload);
		byte[] saved = Files.readAllBytes(profilePicture().toPath());
		// The upload is stored under the account's phone combo with a .png name, but its bytes
		// must match profile.jpg exactly.
		waitFor("the picture upload", () -> Arrays.equals(saved, StandIns.pictures.get("profile_pictures/263773000003.png")));

		press(intro, 11, R.id.cmdTypeCash);
		press(intro, 11, R.id.cmdTypeTransfer);
		// Cash and transfer are pressed and mobile is not, which gives cash "1", transfer "1" and
		// mobile "0" on the account.
		press(intro, 11, R.id.cmdContPayType);
		press(intro, 12, R.id.cmdEmerYes);
		press(intro, 12, R.id.cmdContinueEmergency);
		assertEquals("1", column("tblUserDetails", "isEmergency"));

		enter(intro, 13, R.id.txtNatID, "12-345");
		press(intro, 13, R.id.cmdContinueEnterID);
		// An ID is refused on the ID page after a background check, so the toast is polled for.
		waitFor("the ID refusal", () -> "ID Verification failed. Please check it and try again.".equals(ShadowToast.getTextOfLatestToast()));
		enter(intro, 13, R.id.txtNatID, "63-123456A78");
		press(intro, 13, R.id.cmdContinueEnterID);
		reach(intro, 14);

		press(intro, 14, R.id.cmdSendContract);
		reach(intro, 15);
		// Each sentMail entry reads as the address, a colon, then the subject.
		assertTrue(StandIns.service.sentMail().contains("farai@mail.test: Your Handymen service contract"));
		press(intro, 15, R.id.cmdContinueContracttwo);
		registration(intro);

		HandyMenWebService.Account account = StandIns.service.account("263773000003");
		assertEquals("handy", account.type);
		assertEquals("Farai", account.firstName);
		assertEquals("Ncube", account.surname);
		assertEquals("Ncube Joinery", account.companyName);
		assertEquals("3", account.profession);
		// The postal address joins the three page-8 lines, the chosen city and the country with ",
		// ".
		assertEquals("4 Fife Ave, Suburbs, Box 5, Bulawayo, Zimbabwe", account.postalAddress);
		assertEquals("City & Guilds", account.qualifications);
		assertEquals("Shona, English", account.languages);
		assertEquals("63-123456A78", account.nationalID);
		assertEquals("1", account.cash);
		assertEquals("0", account.mobile);
		assertEquals("1", account.transfer);
		assertEquals("1", account.isEmergency);
	}

	// A rotation while the number is being sent: the page shown then moves on when the call succeeds.
	@Test
	public void thePhonePageMovesOnWhenTheCallEndsAfterARotation() {
		IntroVariables.saveAnItem(app(), "userType", "user");
		new GlobalVariables().saveRegistrationPage(app(), 4);
		// The controller is kept so the activity can be re-created in the middle of the call.
		ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
		idle(1000);
		enter(controller.get(), 4, R.id.txtEnterPhone, "0773000004");
		// The stand-in answers only after the activity has been re-created.
		synchronized (StandIns.service) {
			page(controller.get(), 4).findViewById(R.id.cmdContinueEnterPhone).performClick();
			controller.recreate();
		}
		// controller.get() now returns the re-created activity, so the move is checked on the
		// screen that is actually showing.
		reach(controller.get(), 5);
		// A failed call would have left this connection-error toast.
		assertNotEquals("Error connecting to the server, please try again.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRegistrationLeftHalfWayResumesAtItsSavedPage() {
		IntroActivity intro = intro(2);
		signIn(intro, "Rudo", "Chari", "rudo@mail.test", "secret");
		assertEquals(4, intro.getPager().getCurrentItem());

		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idle(3000);
		click(splash, R.id.cmdUseBeta);
		// SplashActivity's beta button starts IntroActivity, which resumes at the saved page 4
		// instead of the disclaimer.
		IntroActivity again = Robolectric.buildActivity(IntroActivity.class, nextStarted(splash)).setup().get();
		idle(1000);
		assertEquals(4, again.getPager().getCurrentItem());
	}

	@Test
	public void aMissingFieldShowsTheErrorBoxAndOkClosesIt() {
		IntroActivity intro = intro(2);
		signIn(intro, "", "Chari", "rudo@mail.test", "secret");
		assertEquals("Please enter your name.", errorBoxText(intro));

		// The error box is the fragment tagged "View", and its OK button removes it.
		intro.getSupportFragmentManager().findFragmentByTag("View").getView().findViewById(R.id.cmdOK).performClick();
		idle(1000);
		assertNull(intro.getSupportFragmentManager().findFragmentByTag("View"));
		assertEquals(2, intro.getPager().getCurrentItem());
	}

	@Test
	public void theErrorBoxKeepsItsMessageWhenTheScreenIsRecreated() {
		new GlobalVariables().saveRegistrationPage(app(), 2);
		ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
		idle(1000);
		signIn(controller.get(), "", "Chari", "rudo@mail.test", "secret");
		controller.recreate();
		idle(1000);
		// After re-creation the restored error box still shows the missing-name message.
		assertEquals("Please enter your name.", errorBoxText(controller.get()));
	}

	// IntroActivity as a start finds it, with the registration saved at the page.
	static IntroActivity intro(int page) {
		// The page is saved before the build because IntroActivity opens at the saved registration
		// page.
		new GlobalVariables().saveRegistrationPage(app(), page);
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		idle(1000);
		return intro;
	}

	static View page(IntroActivity intro, int page) {
		// The page's view is found through the pager adapter by its index.
		return ((FragmentPagerAdapter) intro.getPager().getAdapter()).getItem(page).getView();
	}

	static void press(IntroActivity intro, int page, int id) {
		page(intro, page).findViewById(id).performClick();
		idle(1000);
		settle(intro);
	}

	// A page the app moves to from a background task.
	static void reach(IntroActivity intro, int page) {
		// The pager is polled while the background task runs, then the looper idles and the scroll
		// settles like after a press.
		waitFor("page " + page, () -> intro.getPager().getCurrentItem() == page);
		idle(1000);
		settle(intro);
	}

	// Nothing draws frames here, so the pager's smooth scroll is ended as drawing would end it: the
	// pages out of reach of the new one are then let go, as on a device.
	static void settle(IntroActivity intro) {
		for (int i = 0; i < 3; i++)
			intro.getPager().computeScroll();
	}

	static void enter(IntroActivity intro, int page, int id, String text) {
		((TextView) page(intro, page).findViewById(id)).setText(text);
	}

	// The new-user tab of the sign-in page, filled in and continued.
	static void signIn(IntroActivity intro, String name, String surname, String email, String password) {
		// The same password goes in both fields, so the sign-in passes the equality check.
		signIn(intro, name, surname, email, password, password);
	}

	static void signIn(IntroActivity intro, String name, String surname, String email, String password, String again) {
		enter(intro, 2, R.id.txtUname, name);
		enter(intro, 2, R.id.txtSurname, surname);
		enter(intro, 2, R.id.txtEmail, email);
		enter(intro, 2, R.id.txtPassword, password);
		enter(intro, 2, R.id.txtReEnter, again);
		press(intro, 2, R.id.cmdContinueLogin);
	}

	// The phone page and its code page, with the code the stand-in sent.
	static void phone(IntroActivity intro, String number) {
		enter(intro, 4, R.id.txtEnterPhone, number);
		press(intro, 4, R.id.cmdContinueEnterPhone);
		reach(intro, 5);
		// The code is fetched for the phone combo: 263 plus the number without its leading 0, so
		// 0773000002 becomes 263773000002.
		enter(intro, 5, R.id.txtConfCode, StandIns.service.codeFor("263" + number.substring(1)));
		press(intro, 5, R.id.cmdContinuePhoneConf);
		// The page after the code differs by type, 6 for a home user and 7 for a handyman, so only
		// "past 5" is awaited.
		waitFor("the page after the code", () -> intro.getPager().getCurrentItem() > 5);
		idle(1000);
		settle(intro);
	}

	// InitActivity as the last page started it, until it opens MainActivity.
	static void registration(IntroActivity intro) {
		Intent init = nextStarted(intro);
		assertEquals(InitActivity.class.getName(), init.getComponent().getClassName());
		// This drains any other intents IntroActivity started, so nothing left over is read later.
		while (nextStarted(intro) != null)
			;
		Activity activity = Robolectric.buildActivity(InitActivity.class, init).setup().get();
		// peekNextStartedActivity leaves the intent queued, so nextStarted on the next line still
		// returns it.
		waitFor("MainActivity", () -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
	}

	static void select(View spinner, String item) {
		Spinner s = (Spinner) spinner;
		// If several items match, the last one wins; if none matches, the selection is left
		// unchanged.
		for (int i = 0; i < s.getCount(); i++)
			if (s.getItemAtPosition(i).equals(item))
				s.setSelection(i);
	}

	static String errorBoxText(IntroActivity intro) {
		return ((TextView) intro.getSupportFragmentManager().findFragmentByTag("View").getView().findViewById(R.id.txtAlert)).getText()
				.toString();
	}

	static String column(String table, String column) {
		SQLiteDatabase db = db();
		// The table and column names go straight into the SQL, and only the first row is read.
		Cursor c = db.rawQuery("SELECT " + column + " FROM " + table, null);
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		db.close();
		return value;
	}

	static File profilePicture() {
		// The Facebook and crop tests both expect the profile picture at this path on external
		// storage.
		return new File(Environment.getExternalStorageDirectory(), "Handymen/Images/profile.jpg");
	}
}
