/*
 * Robolectric tests of the main screen: which menu and pager page each account type starts on,
 * page refreshes on swipes and pushes (also after a pause and resume), the first-run tutorial and
 * Beta box, the profile picture's photo, crop and upload flow and an FTP refusal, and the
 * notification badges. Each test first registers an account through registered, builds
 * MainActivity with start or resumed, and then drives it with clicks, pager moves and
 * PushTest.push. Background work is awaited with idle or waitFor. postedJob puts jobs straight on
 * StandIns.service so a list page has something new to fetch, while selected and badge read the
 * visible state back.
 */
package com.lorlalix.handymen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlalix.handymen.crop.CropImage;
import com.lorlalix.handymen.standin.FtpStandIn;
import com.lorlalix.handymen.standin.StandIns;

public class MainScreenTest extends ScreenTestBase {

	/**
	 * U_BUTTONS and U_ICONS are parallel: button i opens pager page i and shows icon i while page
	 * i is current, and selected relies on that pairing; the H_ arrays pair the same way for the
	 * handyman menu.
	 */
	static final int[] U_BUTTONS = { R.id.mn_usettings, R.id.mn_uschedule, R.id.mn_umain, R.id.mn_ujobs, R.id.mn_ucontacts };
	static final int[] U_ICONS = { R.drawable.mn_settings_selected, R.drawable.mn_schedule_selected, R.drawable.mn_broadcast_selected,
			R.drawable.mn_jobs_selected, R.drawable.mn_contacts_selected };
	static final int[] H_BUTTONS = { R.id.mn_hsettings, R.id.mn_htimeline, R.id.mn_hjobs, R.id.mn_hrate };
	static final int[] H_ICONS = { R.drawable.mn_settings_selected, R.drawable.mn_schedule_selected, R.drawable.mn_injobs_selected,
			R.drawable.mn_rate_selected };

	// A new process: no main screen from an earlier run.
	static MainActivity start() {
		// setup() runs create, start and resume; the idle call then gives queued work time before
		// the caller reads any view.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(1000);
		return main;
	}

	static ViewPager pager(MainActivity main) {
		return (ViewPager) main.findViewById(R.id.viewpager);
	}

	// The page whose menu icon shows as selected; fails unless exactly one does.
	static int selected(MainActivity main, int[] buttons, int[] icons) {
		int page = -1;
		for (int i = 0; i < buttons.length; i++) {
			// getCreatedFromResId gives the resource id the button's drawable was made from, so it
			// can be compared with that button's selected icon.
			int icon = shadowOf(((ImageView) main.findViewById(buttons[i])).getDrawable()).getCreatedFromResId();
			if (icon == icons[i]) {
				// A second matching icon trips this assertion; when no icon matches, -1 comes back
				// and a caller expecting a page index fails.
				assertEquals("only one icon selected", -1, page);
				page = i;
			}
		}
		return page;
	}

	/**
	 * Clicking button i must move the pager to page i and select only icon i. The clicks leave the
	 * pager on the last page, so the second loop starts one below it and moves down with
	 * setCurrentItem to check that swipes also move the selection; with five user buttons the
	 * clicks visit 0 to 4 and the swipes visit 3, 2, 1, 0.
	 */
	static void menuAndSwipesOpenTheirPages(MainActivity main, int[] buttons, int[] icons) {
		for (int i = 0; i < buttons.length; i++) {
			click(main, buttons[i]);
			assertEquals(i, pager(main).getCurrentItem());
			assertEquals(i, selected(main, buttons, icons));
		}
		for (int i = buttons.length - 2; i >= 0; i--) {
			pager(main).setCurrentItem(i);
			idle(1000);
			assertEquals(i, selected(main, buttons, icons));
		}
	}

	static String badge(MainActivity main, int rel, int txt) {
		// A badge whose container is not VISIBLE reads as "", the same as no count.
		return main.findViewById(rel).getVisibility() == View.VISIBLE ? ((TextView) main.findViewById(txt)).getText().toString() : "";
	}

	@Test
	public void aHomeUsersMenuButtonsAndSwipesOpenTheirPages() {
		registered("user", "Tendai", "0", true);
		MainActivity main = start();
		assertEquals(View.VISIBLE, main.findViewById(R.id.lnUserMenu).getVisibility());
		// A home user starts on page 2, the mn_umain button's page.
		assertEquals(2, pager(main).getCurrentItem());
		assertEquals(2, selected(main, U_BUTTONS, U_ICONS));
		menuAndSwipesOpenTheirPages(main, U_BUTTONS, U_ICONS);
	}

	@Test
	public void aHandymansMenuButtonsAndSwipesOpenTheirPages() {
		registered("handy", "Farai", "3", true);
		MainActivity main = start();
		assertEquals(View.VISIBLE, main.findViewById(R.id.lnHandymanMenu).getVisibility());
		// A handyman starts on page 1, the mn_htimeline button's page.
		assertEquals(1, pager(main).getCurrentItem());
		assertEquals(1, selected(main, H_BUTTONS, H_ICONS));
		menuAndSwipesOpenTheirPages(main, H_BUTTONS, H_ICONS);
	}

	@Test
	public void swipingToAListPageRefreshesItFromTheService() {
		String user = registered("user", "Rudo", "0", false);
		registered("handy", "Farai", "1601", true);
		MainActivity main = start();
		// The start-up refreshes finish first, so the job posted next is new to the list and only
		// the swipe's refresh can bring it in.
		idle(3000);
		postedJob(user, "1601");
		pager(main).setCurrentItem(2);
		waitFor("the new job in the list", () -> shown(main.getSpecificFragment(2).getView()).contains("Leaking tap"));
	}

	// Back from another screen: the pager keeps its fragments, which swipes and pushes still refresh.
	static MainActivity resumed(String trade) {
		registered("handy", "Farai", trade, true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle(3000);
		// Drives the same activity instance through the lifecycle of leaving and coming back, so
		// the pager and its fragments are kept rather than rebuilt.
		controller.pause().stop().restart().start().resume();
		MainActivity main = controller.get();
		// The job is posted only after this refresh's indicator is GONE, so the test cannot pass
		// on the start-up refresh alone.
		waitFor("the jobs page's own refresh", () -> main.findViewById(R.id.relRefreshingNewJobs) != null
				&& main.findViewById(R.id.relRefreshingNewJobs).getVisibility() == View.GONE);
		return main;
	}

	@Test
	public void afterAResumeSwipingToAListPageRefreshesIt() {
		String user = registered("user", "Rudo", "0", false);
		MainActivity main = resumed("1602");
		postedJob(user, "1602");
		pager(main).setCurrentItem(2);
		// shown over the whole pager looks through every page view it holds.
		waitFor("the new job in the list", () -> shown(pager(main)).contains("Leaking tap"));
	}

	@Test
	public void afterAResumeAPushRefreshesItsPage() throws Exception {
		String user = registered("user", "Rudo", "0", false);
		MainActivity main = resumed("1603");
		postedJob(user, "1603");
		PushTest.push("job", "A new job: Leaking tap");
		waitFor("the new job in the list", () -> shown(pager(main)).contains("Leaking tap"));
		// The pager is still on page 1, the handyman's start page, so the push refreshed its list
		// without any swipe.
		assertEquals(1, pager(main).getCurrentItem());
	}

	// Back from another screen, the pager has its page listener once, so a swipe refreshes its page once.
	@Test
	public void afterAResumeThePagerHasItsPageListenerOnce() {
		registered("user", "Tendai", "0", true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.pause().stop().restart().start().resume();
		// Reads ViewPager's private listener list by reflection; a count above one would mean
		// resuming added the listener again.
		List<?> listeners = ReflectionHelpers.getField(pager(controller.get()), "mOnPageChangeListeners");
		assertEquals(1, listeners.size());
	}

	// A job a home user broadcasts to the handymen of the trade; its ID.
	static String postedJob(String user, String trade) {
		// The service's reply starts with the new job's ID before the first ';', which
		// split(";")[0] takes.
		return StandIns.service.call("PostNewJob", params("userID", user, "requiredTrade", trade, "jobDetails", "Leaking tap", "physicalAddress",
				"2 Main St", "gpsLocation", "-", "photoURL", "-", "isEmergency", "0", "value", "0", "service", "0", "city", "Harare", "imageSize", "0",
				"isRebroadcast", "false")).toString().split(";")[0];
	}

	@Test
	public void theFirstStartShowsTheTutorialAndTheBetaButtonTheBetaBox() {
		registered("user", "Tendai", "0", true);
		MainActivity main = start();
		// The first start adds the tutorial and its backdrop as fragments under the tags
		// "AppIntro" and "Background".
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("AppIntro"));
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("Background"));
		assertTrue(shown(main.getWindow().getDecorView()).contains("Schedule: the jobs you have booked"));

		click(main, R.id.cmdBeta);
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("Beta"));

		// A second activity in the same test finds the tutorial already shown and adds no
		// "AppIntro" fragment.
		MainActivity again = start();
		assertNull(again.getSupportFragmentManager().findFragmentByTag("AppIntro"));
	}

	// A Beta box made by FragmentBeta.newInstance, opened as the Beta button opens its own, closes.
	@Test
	public void aBetaBoxMadeByNewInstanceCloses() {
		registered("user", "Tendai", "0", true);
		MainActivity main = start();
		// The backdrop is shown first, then the box is added into relFragChild under the "Beta"
		// tag that the close check looks up.
		new GlobalVariables().showBackOfLightBox(main);
		main.getSupportFragmentManager().beginTransaction().add(R.id.relFragChild, FragmentBeta.newInstance("Main"), "Beta").commit();
		idle(1000);
		main.getSupportFragmentManager().findFragmentByTag("Beta").getView().findViewById(R.id.cmdClose).performClick();
		// Gives the close time to remove the fragment before the check.
		idle(2000);
		assertNull(main.getSupportFragmentManager().findFragmentByTag("Beta"));
	}

	static File profilePicture() {
		File profile = new File(Environment.getExternalStorageDirectory(), "Handymen/Images/profile.jpg");
		// The parent folders are created so the test can write the camera's photo to this path;
		// each call returns the same path, which must equal the camera's EXTRA_OUTPUT.
		profile.getParentFile().mkdirs();
		return profile;
	}

	// The main screen's profile box: the camera writes the photo to the file it is given and hands back
	// no data; the photo is cropped from there and uploaded.
	@Test
	public void aPhotoTakenInTheProfileBoxIsCroppedAndUploaded() throws Exception {
		String user = registered("user", "Tendai", "0", true);
		// FtpStandIn.file maps the FTP path to a local file; it is deleted first so that its
		// existence later proves a new upload.
		File uploaded = FtpStandIn.file("/www.app-host.example/profile_pictures/" + user + ".png");
		uploaded.delete();
		MainActivity main = start();
		// After this call the profile box is found under relLightbox.
		main.methodFromFragment();
		View box = main.findViewById(R.id.relLightbox);
		box.findViewById(R.id.cmdTakePhoto).performClick();
		idle(1000);
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertEquals(Uri.fromFile(profilePicture()), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// Plays the camera: a 400 x 300 JPEG is written to the output file and RESULT_OK comes
		// back with null data.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", profilePicture());
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		idle(1000);

		Intent cropping = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(profilePicture().getPath(), cropping.getStringExtra("image-path"));
		// CropImage runs on the very intent the main screen started; its result code and intent
		// are then handed back to the main screen.
		Activity crop = Robolectric.buildActivity(CropImage.class, cropping).setup().get();
		click(crop, R.id.save);
		shadowOf(main).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		// The bytes at the profile path after the crop are what the uploaded file must match.
		byte[] cropped = Files.readAllBytes(profilePicture().toPath());
		waitFor("the upload", () -> uploaded.exists() && Arrays.equals(cropped, read(uploaded)));
	}

	// The FTP server refuses the picture (a folder there has its name): the box says it wasn't uploaded.
	@Test
	public void aProfilePictureTheFtpServerRefusesIsNotShownAsUploaded() throws Exception {
		String user = registered("user", "Tendai", "0", true);
		Files.write(profilePicture().toPath(), "a profile picture".getBytes("UTF-8"));
		File taken = FtpStandIn.file("/www.app-host.example/profile_pictures/" + user + ".png");
		taken.delete();
		// A folder at the upload's path is what makes the server refuse the picture.
		taken.mkdirs();
		try {
			MainActivity main = start();
			main.methodFromFragment();
			main.findViewById(R.id.relLightbox).findViewById(R.id.cmdSave).performClick();
			// String.valueOf turns a missing toast into "null", so the wait keeps polling until a
			// toast about the upload appears; its exact text is checked next.
			waitFor("the upload's outcome", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).toLowerCase().contains("upload"));
			assertEquals("Error occured uploading pic!", ShadowToast.getTextOfLatestToast());
		} finally {
			// Removes the folder even when the test fails, so that later uploads to this path can
			// succeed.
			taken.delete();
		}
	}

	static byte[] read(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (Exception e) {
			// Any read failure, such as a file not yet written, gives null, so waitFor conditions
			// turn false instead of throwing.
			return null;
		}
	}

	@Test
	public void aHomeUsersBadgesCountPushesUntilThePageIsVisited() throws Exception {
		registered("user", "Tendai", "0", true);
		MainActivity main = start();
		assertEquals("", badge(main, R.id.relNotif_USched, R.id.txtNotif_USched));
		PushTest.push("uschedule", "News");
		PushTest.push("uedit", "News");
		// "uschedule" and "uedit" both count on the schedule badge, giving 2; "result;5" counts on
		// the broadcasts badge, giving 1.
		PushTest.push("result;5", "News");
		assertEquals("2", badge(main, R.id.relNotif_USched, R.id.txtNotif_USched));
		assertEquals("1", badge(main, R.id.relNotif_Broadcasts, R.id.txtNotif_Broadcasts));

		// Opening the page from the menu clears its badge.
		click(main, R.id.mn_uschedule);
		assertEquals("", badge(main, R.id.relNotif_USched, R.id.txtNotif_USched));
		// Swiping to page 3, the mn_ujobs page, clears the broadcasts badge.
		pager(main).setCurrentItem(3);
		idle(1000);
		assertEquals("", badge(main, R.id.relNotif_Broadcasts, R.id.txtNotif_Broadcasts));
	}

	@Test
	public void aHandymansBadgesCountPushesUntilThePageIsVisited() throws Exception {
		registered("handy", "Farai", "3", true);
		MainActivity main = start();
		// "hschedule" counts once on the schedule badge and each "job" push counts on the jobs
		// badge, giving 1 and 2.
		PushTest.push("hschedule", "News");
		PushTest.push("job", "News");
		PushTest.push("job", "News");
		assertEquals("1", badge(main, R.id.relNotif_HSched, R.id.txtNotif_HSched));
		assertEquals("2", badge(main, R.id.relNotif_HJobs, R.id.txtNotif_HJobs));

		click(main, R.id.mn_hjobs);
		assertEquals("", badge(main, R.id.relNotif_HJobs, R.id.txtNotif_HJobs));
		// Swiping to page 1, the mn_htimeline page, clears the schedule badge.
		pager(main).setCurrentItem(1);
		idle(1000);
		assertEquals("", badge(main, R.id.relNotif_HSched, R.id.txtNotif_HSched));
	}
}
