package com.lorlalix.handymen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lorlalix.handymen.crop.CropImage;
import com.lorlalix.handymen.standin.HandyMenWebService;
import com.lorlalix.handymen.standin.StandIns;

// A registered handyman's profile, team, ratings and QR code, from MainActivity's handyman pager: 0 HSettings, 1 HTimeline, 2 HNotifications, 3 QR.
public class HandymanProfileTest extends ScreenTestBase {

	/**
	 * Builds and fully sets up a new MainActivity, then idles for a second so the work the
	 * activity queues at start-up has run before the test looks at its pages.
	 */
	private static MainActivity main() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(1000);
		return main;
	}

	/**
	 * Returns the view of the pager page at this index, using the numbering given in the class
	 * comment.
	 */
	private static View page(MainActivity main, int index) {
		return main.getSpecificFragment(index).getView();
	}

	/**
	 * Looks up a fragment by the tag the app added it under; returns null when no fragment carries
	 * that tag.
	 */
	private static Fragment tagged(MainActivity main, String tag) {
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Clicks the view with this id inside v, then idles for a second so the fragment transactions
	 * and posted work started by the click have run.
	 */
	private static void tap(View v, int id) {
		v.findViewById(id).performClick();
		idle(1000);
	}

	/**
	 * Reads the named column from the first row of the query. The callers only query tables that
	 * already have a row at that point, such as the current user type or the user's details.
	 */
	private static String column(String sql, String column) {
		Cursor c = db().rawQuery(sql, null);
		c.moveToFirst();
		String value = c.getString(c.getColumnIndex(column));
		c.close();
		return value;
	}

	// A picture picked in the gallery (where the new member's form looks for it), cropped by the app's CropImage.
	private static void photo(MainActivity main, Fragment form) throws Exception {
		// The JPEG is written where the form looks for a gallery pick, so the crop step finds a
		// real file to open.
		File raw = new File(Environment.getExternalStorageDirectory(), "Handymen/Images/memberprofile_raw.jpg");
		raw.getParentFile().mkdirs();
		Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		shot.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(raw);
		shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		tap(form.getView(), R.id.cmdFromGallery);
		// Answers the gallery intent the form just started with RESULT_OK and the file's URI,
		// which makes the form start the crop activity next.
		shadowOf(main).receiveResult(nextStarted(main), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(raw)));
		Intent crop = nextStarted(main);
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		// CropImage is built as its own activity from the crop intent, and its save button is
		// pressed so that it sets a result code and a result intent.
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		cropper.findViewById(R.id.save).performClick();
		// The cropper's result is handed back to MainActivity under the crop intent, as if the
		// cropper had finished; idling afterwards gives the form time to take in the cropped
		// picture.
		shadowOf(main).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		idle(500);
	}

	@Test
	public void switchesToTheHomeUserInterfaceWhoseTimelinePanelBroadcastsAndRatesThenBack() {
		registered("handy", "Farai", "3", true);
		MainActivity main = main();
		// The handyman menu is visible only because the registered account is a handyman.
		assertEquals(View.VISIBLE, main.findViewById(R.id.lnHandymanMenu).getVisibility());

		// idles stay under the 2.5 s after which restartApp ends the process
		page(main, 1).findViewById(R.id.imghUser).performClick();
		idle(300);
		// Tapping the user icon on the timeline page writes the new type into tblCurrentUserType
		// before the switch box shows.
		assertEquals("user", column("SELECT * FROM tblCurrentUserType", "userType"));
		assertTrue(tagged(main, "Search") instanceof FragmentSwitchInterface);

		// A new activity is built because the switch restarts the app; the new instance reads the
		// stored type and so comes up with the home-user menu.
		MainActivity user = main();
		assertEquals(View.VISIBLE, user.findViewById(R.id.lnUserMenu).getVisibility());
		assertEquals(View.INVISIBLE, user.findViewById(R.id.lnHandymanMenu).getVisibility());
		View panel = page(user, 2);
		assertEquals(View.VISIBLE, panel.findViewById(R.id.relUserFunctions).getVisibility());
		panel.findViewById(R.id.cmdSearch).performClick();
		idle(300);
		assertTrue(tagged(user, "Broadcast") instanceof FragmentNewBroadcast);
		panel.findViewById(R.id.cmdRate).performClick();
		// The rate button starts the QR reader straight away, so no idle is needed before reading
		// the started intent.
		assertEquals(QRCodeReaderActivity.class.getName(), nextStarted(user).getComponent().getClassName());

		// The handyman icon on page 0 switches back, with the same short idle, the same stored
		// type and the same switch box.
		page(user, 0).findViewById(R.id.imgHandyman).performClick();
		idle(300);
		assertEquals("handy", column("SELECT * FROM tblCurrentUserType", "userType"));
		assertTrue(tagged(user, "Search") instanceof FragmentSwitchInterface);
	}

	@Test
	public void myRatingsShowTheNewMarkUntilAHomeUserRatesMeThenTheFourBars() {
		String id = registered("handy", "Farai", "3", true);
		MainActivity main = main();
		// Until the handyman has been rated, page 0 shows the text view that marks a newcomer.
		waitFor("the new mark", () -> page(main, 0).findViewById(R.id.textView).isShown());

		String user = registered("user", "Tendai", "0", false);
		HandyMenWebService service = StandIns.service;
		// The service answers "1" on success. As in the other rating test, a scheduled job between
		// the two accounts comes before the rating.
		assertEquals("1", service.call("ScheduleUnbroadcastJob", params("userID", user, "handymanID", id, "javaTime", "2020-01-02 09:00",
				"eventName", "Plumbing:Leak", "address", "1 Main St", "gpsLocation", "-", "note", "-", "theDate", "01/02/20",
				"theTime", "09:00", "handymanName", "Farai Moyo", "userName", "Tendai Moyo", "phone", user)));
		assertEquals("1", service.call("RateHandyman", params("phoneCombo", id, "userId", user, "valueRating", "4", "serviceRating", "3",
				"qualityRating", "5", "comment", "Good work")));

		MainActivity rated = main();
		View settings = page(rated, 0);
		// Each bar shows twice the rating it stands for: value 4, service 3 and quality 5 give
		// progress 8, 6 and 10, and their average 4 gives 8.
		waitFor("the bars", () -> ((RatingBar) settings.findViewById(R.id.ratQuality)).getProgress() > 0);
		assertEquals(8, ((RatingBar) settings.findViewById(R.id.ratAverage)).getProgress());
		assertEquals(6, ((RatingBar) settings.findViewById(R.id.ratService)).getProgress());
		assertEquals(8, ((RatingBar) settings.findViewById(R.id.ratValue)).getProgress());
		assertEquals(10, ((RatingBar) settings.findViewById(R.id.ratQuality)).getProgress());
		// Once there is a rating, the newcomer mark is hidden.
		assertFalse(settings.findViewById(R.id.textView).isShown());
	}

	@Test
	public void editingMyProfileAndPaymentMethodsReachesTheServiceAndThisInstall() {
		String id = registered("handy", "Farai", "3", true);
		MainActivity main = main();
		tap(page(main, 0), R.id.cmdEditProfile);
		View edit = tagged(main, "Edit").getView();

		// The payments editor is found by its type, not by a tag, and the mobile choice is then
		// saved locally as "1".
		tap(edit, R.id.ImageButton01);
		View payments = main.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof FragmentEditPayments).findFirst().get().getView();
		tap(payments, R.id.cmdTypeMobile);
		tap(payments, R.id.cmdContPayType);
		assertEquals("1", column("SELECT * FROM tblPaymentTypes", "mobile"));

		((EditText) edit.findViewById(R.id.txtMyName)).setText("Tafadzwa");
		((EditText) edit.findViewById(R.id.txtMySurname)).setText("Ncube");
		((EditText) edit.findViewById(R.id.EditText02)).setText("Ncube Plumbing");
		((EditText) edit.findViewById(R.id.txtQualifications)).setText("Diploma");
		((EditText) edit.findViewById(R.id.txtLanguages)).setText("Shona");
		((EditText) edit.findViewById(R.id.txtMyEmail)).setText("t@ncube.test");
		// cmdER is pressed before saving so that the account is saved as an emergency responder,
		// which the later "1" for isEmergency checks.
		tap(edit, R.id.cmdER);
		tap(edit, R.id.cmdSave);
		HandyMenWebService.Account a = StandIns.service.account(id);
		// The test waits for the local row to match, and only then checks the service account, so
		// the save has reached both places.
		waitFor("the saved details", () -> "Ncube Plumbing".equals(column("SELECT * FROM tblUserDetails", "companyName")));
		// The last two fields are isEmergency, set by cmdER, and mobile, set by the payment type
		// chosen earlier.
		assertEquals("Tafadzwa Ncube Diploma Shona t@ncube.test 1 1",
				a.firstName + " " + a.surname + " " + a.qualifications + " " + a.languages + " " + a.email + " " + a.isEmergency + " " + a.mobile);
		assertEquals("Ncube Plumbing", a.companyName);
		assertEquals("1", column("SELECT * FROM tblUserDetails", "isEmergency"));
		// Page 0 now shows the new name with the company on the line below it.
		assertTrue(shown(page(main, 0)).contains("Tafadzwa Ncube\nNcube Plumbing"));
	}

	@Test
	public void myPictureIsCroppedAndUploadedAndAConfirmedNewPhoneNumberBecomesMyID() throws Exception {
		String id = registered("handy", "Farai", "3", true);
		MainActivity main = main();
		tap(page(main, 0), R.id.cmdEditProfile);
		Fragment edit = tagged(main, "Edit");
		photo(main, edit);
		// The cropped picture is uploaded under profile_pictures/, named by the user's ID.
		waitFor("my picture upload", () -> StandIns.pictures.get("profile_pictures/" + id + ".png") != null);

		// Adding 8000000 to the digits after the first three characters of the ID gives a number
		// that differs from the current one. It is typed with a leading "0", and the app is
		// expected to turn it into "263" plus the number.
		String number = String.valueOf(Long.parseLong(id.substring(3)) + 8000000), combo = "263" + number;
		((EditText) edit.getView().findViewById(R.id.txtPhoneNo)).setText("0" + number);
		tap(edit.getView(), R.id.cmdSendSMS);
		waitFor("the code", () -> StandIns.service.codeFor(combo) != null);
		((EditText) edit.getView().findViewById(R.id.txtConfCode)).setText(StandIns.service.codeFor(combo));
		tap(edit.getView(), R.id.cmdPhoneConf);
		// After confirmation both the local userID and cellNo become the new combination. The
		// service account moves to it, keeping its first name, and nothing is left under the old
		// ID.
		waitFor("my new ID", () -> combo.equals(column("SELECT * FROM tblUserDetails", "userID")));
		assertEquals(combo, column("SELECT * FROM tblUserDetails", "cellNo"));
		assertEquals("Farai", StandIns.service.account(combo).firstName);
		assertNull(StandIns.service.account(id));
	}

	@Test
	public void myTeamTakesAMemberWithPhotoRefusesAFourthDeletesOneAndShowsAPhoto() throws Exception {
		String id = registered("handy", "Farai", "3", true);
		// Two members are seeded both in the service and in tblMyTeam, so the third one added from
		// the form reaches the team's limit.
		for (String name : new String[] { "ann", "ben" }) {
			StandIns.service.call("SaveTeamMember", params("handymanID", id, "memberID", id + "_" + name, "firstName", name, "surname", "",
					"position", "Helper"));
			db().execSQL("INSERT INTO tblMyTeam (personID, name, surname, position) VALUES (?, ?, '', 'Helper')", new Object[] { id + "_" + name, name });
		}
		MainActivity main = main();
		tap(page(main, 0), R.id.cmdEditProfile);
		View edit = tagged(main, "Edit").getView();

		tap(edit, R.id.cmdAddMember);
		FragmentNewMember member = (FragmentNewMember) tagged(main, "NewMember");
		photo(main, member);
		((EditText) member.getView().findViewById(R.id.editText1)).setText("Chipo");
		((EditText) member.getView().findViewById(R.id.EditText01)).setText("Dube");
		((EditText) member.getView().findViewById(R.id.EditText02)).setText("Electrician");
		tap(member.getView(), R.id.cmdSave);
		waitFor("the new member", () -> shown(edit).contains("Chipo"));
		// The new member's personID is the handyman's ID, an underscore, and the first name and
		// surname lowercased and joined.
		assertEquals("Electrician", column("SELECT * FROM tblMyTeam WHERE personID = '" + id + "_chipodube'", "position"));
		// Three members in the service for this handyman: the two seeded ones and Chipo.
		assertEquals(3, StandIns.service.members().stream().filter(m -> m.handymanID.equals(id)).count());
		waitFor("the member's photo upload", () -> StandIns.pictures.get("profile_pictures/" + id + "_chipodube.png") != null);

		tap(edit, R.id.cmdAddMember);
		// With three members, adding another opens the error box under the "View" tag instead of
		// the form.
		assertTrue(tagged(main, "View") instanceof FragmentErrorBoxWithOK);
		assertTrue(shown(tagged(main, "View").getView()).contains("You already have 3 team members"));
		// The error box is removed right away with commitNow so that the next "View" lookup finds
		// the team viewer and not this box.
		main.getSupportFragmentManager().beginTransaction().remove(tagged(main, "View")).commitNow();

		// The third picture slot holds the third member, Chipo, whose viewer shows the name, the
		// position and a loaded bitmap.
		tap(edit, R.id.img3);
		Fragment viewer = tagged(main, "View");
		assertTrue(viewer instanceof FragmentTeamImageViewer);
		assertTrue(shown(viewer.getView()).contains("Chipo Dube\nElectrician"));
		assertNotNull(((BitmapDrawable) ((ImageView) viewer.getView().findViewById(R.id.imgPicPreview)).getDrawable()).getBitmap());

		tap(edit, R.id.cmdDeleteMember);
		FragmentDeleteMember delete = (FragmentDeleteMember) tagged(main, "DeleteMember");
		ListView list = (ListView) delete.getView().findViewById(R.id.lstMembers);
		// The adapter builds row 0, the first member, ann, and its delete button is clicked
		// directly, with no need for the list to be laid out.
		list.getAdapter().getView(0, null, list).findViewById(R.id.cmdDelete).performClick();
		waitFor("the deleted member", () -> StandIns.service.members().stream().noneMatch(m -> m.memberID.equals(id + "_ann")));
		// Of the three local rows, two remain once ann's row is deleted.
		waitFor("the local row gone", () -> db().rawQuery("SELECT * FROM tblMyTeam", null).getCount() == 2);
	}

	@Test
	public void aTeamMembersPictureThatThisInstallLacksIsFetchedFromTheServer() throws Exception {
		String id = registered("handy", "Farai", "3", true);
		db().execSQL("INSERT INTO tblMyTeam (personID, name, surname, position) VALUES (?, 'Ann', 'Lee', 'Helper')", new Object[] { id + "_annlee" });
		// Uploaded from another install, as the new member's form uploads it.
		Bitmap blue = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		// Uploads the picture with an HTTP PUT to the download link plus the member's personID,
		// the same way the new-member form stores it, and expects 200 back.
		HttpURLConnection put = (HttpURLConnection) new URL(GlobalVariables.profilePicDownloadLink + id + "_annlee.png").openConnection();
		put.setRequestMethod("PUT");
		put.setDoOutput(true);
		blue.compress(Bitmap.CompressFormat.PNG, 100, put.getOutputStream());
		assertEquals(200, put.getResponseCode());
		MainActivity main = main();
		tap(page(main, 0), R.id.cmdEditProfile);
		ImageView picture = (ImageView) tagged(main, "Edit").getView().findViewById(R.id.img1);
		// The download, at the 400 x 400 team pictures are shown at (the avatar in its place is 48 x 48).
		waitFor("Ann's picture", () -> picture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 400);
	}

	@Test
	public void theTeamViewerAndTheAvailabilityNoticeStayWhenTheScreenIsRecreated() {
		String id = registered("handy", "Farai", "3", true);
		db().execSQL("INSERT INTO tblMyTeam (personID, name, surname, position) VALUES (?, 'Ann', 'Lee', 'Helper')", new Object[] { id + "_annlee" });
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle(1000);
		tap(page(controller.get(), 0), R.id.cmdEditProfile);
		tap(tagged(controller.get(), "Edit").getView(), R.id.img1);
		assertTrue(tagged(controller.get(), "View") instanceof FragmentTeamImageViewer);
		// Recreating the activity must restore the viewer fragment along with its text.
		controller.recreate();
		idle(500);
		assertTrue(shown(tagged(controller.get(), "View").getView()).contains("Ann Lee\nHelper"));

		// idles stay under the 2.5 s after which restartApp ends the process
		page(controller.get(), 0).findViewById(R.id.cmdOnlinStatus).performClick();
		idle(300);
		assertTrue(tagged(controller.get(), "Search") instanceof FragmentSwitchAvailability);
		controller.recreate();
		idle(300);
		// The switch box is restored after recreation with its "Going offline..." text.
		assertTrue(shown(tagged(controller.get(), "Search").getView()).contains("Going offline..."));
	}

	@Test
	public void aNewTeamMemberIsRefusedWithoutAPhotoThenWithoutAName() throws Exception {
		String id = registered("handy", "Farai", "3", true);
		MainActivity main = main();
		tap(page(main, 0), R.id.cmdEditProfile);
		tap(tagged(main, "Edit").getView(), R.id.cmdAddMember);
		FragmentNewMember member = (FragmentNewMember) tagged(main, "NewMember");
		((EditText) member.getView().findViewById(R.id.editText1)).setText("Chipo");
		// With a name but no photo, the photo is asked for first.
		tap(member.getView(), R.id.cmdSave);
		assertTrue(shown(tagged(main, "View").getView()).contains("Please select or take a photo of this team member!"));

		photo(main, member);
		((EditText) member.getView().findViewById(R.id.editText1)).setText("");
		// Once a photo is present, an empty name is refused with its own message.
		tap(member.getView(), R.id.cmdSave);
		assertTrue(shown(tagged(main, "View").getView()).contains("Please enter the name of this team member!"));
		idle(1000);
		// Neither refusal saved anything, in the service or in tblMyTeam.
		assertTrue(StandIns.service.members().stream().noneMatch(m -> m.handymanID.equals(id)));
		assertEquals(0, db().rawQuery("SELECT * FROM tblMyTeam", null).getCount());
	}

	@Test
	public void myQrCodeIsShownExplainedAndSharedAsAJpeg() throws Exception {
		String id = registered("handy", "Farai", "3", true);
		MainActivity main = main();
		// Page 3 is the QR page, made visible directly instead of by swiping the pager.
		main.setFragmentToVisible(3);
		idle(500);
		View qr = page(main, 3);
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.imgQRCode)).getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The image is decoded with ZXing from its ARGB pixels, and the text must hold the ID and
		// the full name the account was registered with.
		assertEquals("HANDYMANID:" + id + ":Farai Moyo", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText());

		tap(qr, R.id.cmdHow);
		assertTrue(tagged(main, "Broadcast") instanceof FragmentHowTo);
		tap(qr, R.id.cmdCloseAboutQR);
		// Closing the about box hides its layout with GONE.
		assertEquals(View.GONE, qr.findViewById(R.id.relAboutQR).getVisibility());

		tap(qr, R.id.ImageButton01);
		Intent chooser = nextStarted(main);
		// The share is wrapped in a chooser, so the ACTION_SEND intent travels as the chooser's
		// EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		// The shared file is named from the full name, lowercased and joined, and stored under
		// Handymen/Images.
		File jpeg = new File(Environment.getExternalStorageDirectory(), "Handymen/Images/faraimoyo.jpg");
		assertEquals(Uri.fromFile(jpeg), share.getParcelableExtra(Intent.EXTRA_STREAM));
		byte[] start = new byte[2];
		FileInputStream in = new FileInputStream(jpeg);
		in.read(start);
		in.close();
		// A JPEG file begins with the start-of-image marker 0xFF 0xD8.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, start);
	}

	@Test
	public void feedbackReachesTheServiceAndTheSubContractIsMailedToMe() {
		String id = registered("handy", "Farai", "3", true);
		MainActivity main = main();
		tap(page(main, 0), R.id.cmdFeedback);
		((EditText) main.findViewById(R.id.txtComment)).setText("More trades please");
		tap(tagged(main, "Feedback").getView(), R.id.cmdSendComment);
		waitFor("the feedback", () -> StandIns.service.feedback().contains(id + ": More trades please"));

		tap(page(main, 0), R.id.cmdSubContract);
		tap(tagged(main, "Contract").getView(), R.id.cmdSendContract);
		// The contract is mailed to the account's registered email address, under the subject the
		// test waits for.
		waitFor("the contract", () -> StandIns.service.sentMail().contains("farai@mail.test: Your Handymen service contract"));
	}
}
