package com.lorlalix.handymen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorlalix.handymen.crop.CropImage;
import com.lorlalix.handymen.refreshableview.RefreshableListView;
import com.qrcode.QRCodeEncoder;

// The widgets and activities the screens use: the pull-to-refresh list, the crop screen, the QR reader.
public class WidgetsTest extends ScreenTestBase {

	@Test
	public void pullingTheNewJobsListDownFetchesJobsPostedSince() {
		registered("handy", "Tatenda", "1701", true);
		String user = registered("user", "Ruva", "0", false);
		MainActivity main = DialogsTest.main();
		click(main, R.id.mn_hjobs);
		RefreshableListView list = (RefreshableListView) main.findViewById(R.id.lstNotifications);
		waitFor("the first refresh", () -> main.findViewById(R.id.relRefreshingNewJobs).getVisibility() == View.GONE);
		DialogsTest.broadcastOnService(user, "1701");
		idle(1000);
		assertNull(DialogsTest.inRow(list, R.id.cmdRejectJob));

		// Down at the top, down past the arrived height (the header follows half the pull), up
		float x = list.getWidth() / 2f, y = 10;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y + 20, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x, y + 2 * list.getOriginRefreshHeight() + 40, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + 2 * list.getOriginRefreshHeight() + 40, 0));
		waitFor("the new job's row", () -> DialogsTest.inRow(list, R.id.cmdRejectJob) != null);
	}

	@Test
	public void theCropWritesTheSquareProfilePictureTheUploadPageShows() throws Exception {
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		new GlobalVariables().saveRegistrationPage(app(), 10);
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		idle(1000);
		assertEquals(10, intro.getPager().getCurrentItem());

		// The camera writes a 600x300 picture (red, green and blue thirds) where the page asked
		click(intro, R.id.cmdTakePhoto);
		ShadowActivity.IntentForResult camera = shadowOf(intro).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		String path = ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		Bitmap photo = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
		int[] thirds = new int[600 * 300];
		for (int i = 0; i < thirds.length; i++)
			thirds[i] = i % 600 < 200 ? Color.RED : i % 600 < 400 ? Color.GREEN : Color.BLUE;
		photo.setPixels(thirds, 0, 600, 0, 0, 600, 300);
		jpeg(photo, path);
		shadowOf(intro).receiveResult(camera.intent, Activity.RESULT_OK, null);
		idle(1000);

		ShadowActivity.IntentForResult toCrop = shadowOf(intro).getNextStartedActivityForResult();
		assertEquals(CropImage.class.getName(), toCrop.intent.getComponent().getClassName());
		CropImage crop = Robolectric.buildActivity(CropImage.class, toCrop.intent).setup().get();
		click(crop, R.id.save);
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		assertTrue(crop.isFinishing());

		// The centre square at 300x300, as a JPEG, on the page
		byte[] saved = Files.readAllBytes(new File(path).toPath());
		assertEquals((byte) 0xFF, saved[0]);
		assertEquals((byte) 0xD8, saved[1]);
		shadowOf(intro).receiveResult(toCrop.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
		idle(1000);
		Bitmap shown = ((BitmapDrawable) ((RoundedImageView) intro.findViewById(R.id.imgNewPic)).getDrawable()).getBitmap();
		assertEquals(300, shown.getWidth());
		assertEquals(300, shown.getHeight());
		// Squeezed whole, x 60 and 240 would be red and blue; cropped to x 150-450 of the picture, both are green
		assertEquals(Color.GREEN, strongest(shown.getPixel(60, 150)));
		assertEquals(Color.GREEN, strongest(shown.getPixel(240, 150)));
		assertEquals(Color.RED, strongest(shown.getPixel(20, 150)));
	}

	@Test
	public void aScannedHandymansCodeOpensRateActivityForHim() throws Exception {
		registered("user", "Vimbai", "0", true);
		String handy = registered("handy", "Kuda", "1706", false);
		QRCodeReaderActivity reader = reader();
		String code = "HANDYMANID:" + handy + ":Kuda Moyo";

		scan(reader, code);
		Intent rate = nextStarted(reader);
		assertEquals(RateActivity.class.getName(), rate.getComponent().getClassName());
		assertEquals(code, rate.getStringExtra("theCode"));
		assertTrue(reader.isFinishing());
	}

	@Test
	public void aCodeThatIsNotAHandymansIsShownAndRefused() throws Exception {
		registered("user", "Tariro", "0", true);
		QRCodeReaderActivity reader = reader();

		scan(reader, "WIFI:S:Home;;");
		assertNull(nextStarted(reader));
		assertFalse(reader.isFinishing());
		assertEquals("This is not a handyman's code: WIFI:S:Home;;", ((TextView) reader.findViewById(R.id.scanText)).getText().toString());
	}

	// The QR reader as the home screen's rate button opens it.
	static QRCodeReaderActivity reader() {
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		MainActivity main = DialogsTest.main();
		click(main, R.id.cmdRate);
		Intent next = nextStarted(main);
		assertEquals(QRCodeReaderActivity.class.getName(), next.getComponent().getClassName());
		QRCodeReaderActivity reader = Robolectric.buildActivity(QRCodeReaderActivity.class, next).setup().get();
		idle(500);
		return reader;
	}

	// Scan: the camera takes a picture of the code, written where the reader asked.
	static void scan(QRCodeReaderActivity reader, String code) throws Exception {
		click(reader, R.id.ScanButton);
		Intent camera = nextStarted(reader);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		jpeg(new QRCodeEncoder(code, null, "TEXT_TYPE", "QR_CODE", 200).encodeAsBitmap(), output.getPath());
		shadowOf(reader).receiveResult(camera, Activity.RESULT_OK, null);
		idle(500);
	}

	/**
	 * The device's media store, as far as the camera intent needs it. For an app that targets an SDK
	 * below 30, Intent hands a file: EXTRA_OUTPUT to the store to scan (MediaStore.scanFile) and
	 * sends the URI it answers; Robolectric has no store, so it answers the file's own URI here.
	 */
	public static class Media extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	// The primary colour a JPEG pixel is nearest to.
	static int strongest(int pixel) {
		int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
		return r > g && r > b ? Color.RED : g > b ? Color.GREEN : Color.BLUE;
	}

	static void jpeg(Bitmap picture, String path) throws Exception {
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
	}
}
