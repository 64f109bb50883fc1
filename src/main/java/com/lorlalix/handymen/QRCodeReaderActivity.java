package com.lorlalix.handymen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.util.Hashtable;

/**
 * Scans a handyman's QR code ("HANDYMANID:<id>:<name>", see FragmentQR) from a picture taken with
 * the camera and opens RateActivity for that handyman. Any other code is shown and refused.
 */
public class QRCodeReaderActivity extends Activity {

	static final int SCAN = 1;

	TextView scanText;
	String path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode_reader);

		scanText = (TextView) findViewById(R.id.scanText);
		path = Environment.getExternalStorageDirectory().getAbsolutePath();
		path += "/Handymen/Images/qr_scan.jpg";

		findViewById(R.id.ScanButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera writes the picture to qr_scan.jpg; an old one must not be read again
				File file = new File(path);
				file.delete();
				file.getParentFile().mkdirs();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				try {
					startActivityForResult(intent, SCAN);
				} catch (ActivityNotFoundException ex) {
					scanText.setText("No camera was found on this device.");
				}
			}
		});

		findViewById(R.id.cmdCloseQR).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != SCAN || resultCode != RESULT_OK) {
			return;
		}

		// The picture is in the output file, or in the "data" bitmap when the camera ignored it
		Bitmap bitmap = null;
		File file = new File(path);
		if (file.length() > 0) {
			bitmap = loadBitmap(path);
		} else if (data != null && data.getExtras() != null) {
			bitmap = (Bitmap) data.getExtras().get("data");
		}

		String code = readCode(bitmap);
		if (code == null) {
			scanText.setText("No QR code was found in the picture. Please try again.");
			return;
		}

		if (code.startsWith("HANDYMANID:") && code.split(":").length >= 3) {
			Intent i = new Intent(this, RateActivity.class);
			i.putExtra("theCode", code);
			startActivity(i);
			finish();
		} else {
			scanText.setText("This is not a handyman's code: " + code);
		}
	}

	/**
	 * Decodes the picture, halving it while its longer side stays at least 1024 pixels.
	 */
	private Bitmap loadBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int longer = Math.max(options.outWidth, options.outHeight);
		int sampleSize = 1;
		while (longer / (sampleSize * 2) >= 1024) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The text of the QR code in the picture, or null when none is found.
	 */
	private String readCode(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
			return new QRCodeReader().decode(binaryBitmap, hints).getText();
		} catch (Exception ex) {
			return null;
		}
	}
}
