/*
 * The picture is decoded once into bitmap, and each rotation replaces bitmap with a turned copy.
 * Both the preview and the saved file are taken from the centre of the current bitmap by getCrop,
 * so the user saves what is shown, apart from any output scaling. If the picture cannot be
 * decoded, the screen ends at once with RESULT_CANCELED.
 */
package com.lorlalix.handymen.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorlalix.handymen.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Crops the picture at "image-path" to its centre square, which the user may turn left or right,
 * and saves it as a JPEG at the "output" path (over "image-path" when there is none), scaled to
 * outputX by outputY when those are given. Save returns RESULT_OK with the saved path as the
 * "image-path" extra; Discard returns RESULT_CANCELED.
 */
public class CropImage extends Activity {

	String imagePath;
	String outputPath;
	int outputX;
	int outputY;

	Bitmap bitmap;
	ImageView image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);

		Intent i = getIntent();
		imagePath = i.getStringExtra("image-path");
		outputPath = i.getStringExtra("output");
		if (outputPath == null) {
			outputPath = imagePath;
		}
		// 0 is the default when an extra is absent and means the crop keeps its own size. Both
		// values must be positive for scaling to happen.
		outputX = i.getIntExtra("outputX", 0);
		outputY = i.getIntExtra("outputY", 0);

		bitmap = loadBitmap(imagePath);
		// This is also reached when image-path is missing or decodeFile fails. Returning here
		// means the buttons, which use bitmap, are never set up.
		if (bitmap == null) {
			Toast.makeText(this, "The picture could not be opened.", Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		image = (ImageView) findViewById(R.id.image);
		showCrop();

		findViewById(R.id.rotateLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rotate(-90);
			}
		});

		findViewById(R.id.rotateRight).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rotate(90);
			}
		});

		findViewById(R.id.discard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCrop();
			}
		});
	}

	/**
	 * Decodes the picture, halving it while its shorter side stays at least 1024 pixels.
	 */
	private Bitmap loadBitmap(String path) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int shorter = Math.min(options.outWidth, options.outHeight);
		int sampleSize = 1;
		// For 5000x3000: 3000/2=1500 and 3000/4=750, so sampleSize is 2 and the bitmap is
		// 2500x1500. A shorter side under 2048 is decoded at full size.
		while (shorter / (sampleSize * 2) >= 1024) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	private void rotate(int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// Rotations compound on the stored bitmap, so four right turns bring it back to its start.
		// The crop is recomputed from the turned bitmap.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		showCrop();
	}

	private Bitmap getCrop() {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// A 1500x1000 bitmap gives size 1000 at x 250, y 0.
		return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
	}

	private void showCrop() {
		image.setImageBitmap(getCrop());
	}

	private void saveCrop() {
		Bitmap crop = getCrop();
		if (outputX > 0 && outputY > 0) {
			// Scaling ignores the square shape, so unequal outputX and outputY stretch the crop.
			crop = Bitmap.createScaledBitmap(crop, outputX, outputY, true);
		}

		try {
			File file = new File(outputPath);
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			crop.compress(Bitmap.CompressFormat.JPEG, 90, out);
			// After a failed write the screen stays open behind the toast, so the user can try
			// again or discard.
			out.close();
		} catch (Exception ex) {
			Toast.makeText(this, "The picture could not be saved.", Toast.LENGTH_LONG).show();
			return;
		}

		Intent result = new Intent();
		result.putExtra("image-path", outputPath);
		setResult(RESULT_OK, result);
		finish();
	}
}
