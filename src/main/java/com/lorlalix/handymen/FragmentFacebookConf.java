/*
 * Confirms Facebook profile details during the intro and stores them locally. Continue writes the
 * name, surname, Facebook ID and email from IntroVariables into tblUserDetails. It then writes the
 * avatar bitmap to a fixed JPEG path on external storage. cropIfNecessary reads that file back: a
 * square image moves the pager to page 4, and any other shape opens CropImage for a result. Only a
 * RESULT_OK crop result moves the pager to page 4. Back records page 2 and returns to it.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorlalix.handymen.crop.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FragmentFacebookConf extends Fragment {

	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	ImageView avatar;
	Context mContext;
	/**
	 * Request code passed to startActivityForResult in cropIfNecessary and matched in
	 * onActivityResult.
	 */
	final int FB_CROP = 5;
	private SQLiteDatabase database;
	
	View v;

	public static final FragmentFacebookConf newInstance(String message) {
		FragmentFacebookConf f = new FragmentFacebookConf();
		Bundle bdl = new Bundle(1);
		bdl.putString(EXTRA_MESSAGE, message);
		f.setArguments(bdl);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		getArguments().getString(EXTRA_MESSAGE);
		v = inflater.inflate(R.layout.activity_login_confirmation, container,
				false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ImageButton cmdAgree = (ImageButton) v
				.findViewById(R.id.cmdContinueLoginConf);
		ImageButton cmdDisagree = (ImageButton) v
				.findViewById(R.id.cmdBackLoginConf);
		// This view must hold a BitmapDrawable, because savePicToSD casts its drawable to one.
		final RoundedImageView avatar = (RoundedImageView) v
				.findViewById(R.id.imgFacebookAvatar);

		cmdAgree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// These values come from the static IntroVariables fields. The update has no where
				// clause, so it writes them into every row of tblUserDetails.
				ContentValues insertValues = new ContentValues();
				insertValues.put("firstName", IntroVariables.fb_firstname);
				insertValues.put("surname", IntroVariables.fb_surname);
				insertValues.put("facebookID", IntroVariables.fb_id);
				insertValues.put("email", IntroVariables.fb_email);

				DBHelper helper = new DBHelper(getActivity());

				database = helper.getReadableDatabase();

				database.update("tblUserDetails", insertValues, null, null);
				database.close();

				try {
					// The avatar is saved only after the database update, and navigation happens
					// inside savePicToSD through cropIfNecessary.
					savePicToSD(avatar);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

			}

		});

		cmdDisagree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GlobalVariables gv = new GlobalVariables();
				gv.saveRegistrationPage(mContext, 2);
				(((IntroActivity) getActivity()).getPager()).setCurrentItem(2,
						true);
				getActivity().overridePendingTransition(R.anim.slideup_info,
						R.anim.slideup_info);
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void savePicToSD(RoundedImageView avatar)
			throws FileNotFoundException {
		// Throws ClassCastException if the avatar shows any drawable other than a BitmapDrawable.
		BitmapDrawable btmpDr = (BitmapDrawable) avatar.getDrawable();
		Bitmap bmp = btmpDr.getBitmap();

		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		// Each run writes to the same fixed path, so it replaces any earlier profile.jpg.
		path += "/Handymen/Images/profile.jpg";

		// Write the image to an offline file on the sdcard
		File file = new File(path);
		// The folder is made again if it has gone since the intro made it.
		file.getParentFile().mkdirs();

		try {
			FileOutputStream outStream = new FileOutputStream(file);
			// A failed write is told to the user, who stays on this page; cropIfNecessary does
			// not run against whatever file is on disk.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			// The stream is flushed and closed before cropIfNecessary decodes the same file from
			// disk.
			outStream.flush();
			outStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(mContext, "Your picture could not be saved, please try again.", Toast.LENGTH_LONG).show();
			return;
		}

		// Runs only when the write above finished without an IOException.
		cropIfNecessary();
	}

	/**
	 * Decodes the saved file again instead of reusing the in-memory bitmap, so the check tests
	 * what is on disk. If decodeFile returns null, nothing happens: no toast and no page change.
	 * For example, 640x480 opens the cropper and 480x480 goes straight to page 4.
	 */
	public void cropIfNecessary() {

		// If the dimensions of the image are different, go to crop.

		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		path += "/Handymen/Images/profile.jpg";

		try {
			Bitmap bmp = BitmapFactory.decodeFile(path);
			if (bmp != null) {

				if (bmp.getHeight() != bmp.getWidth()) {

					Toast.makeText(mContext,
							"Please crop this image before proceeding.",
							Toast.LENGTH_LONG).show();

					Intent intent = new Intent(getActivity(), CropImage.class);
					// An aspect ratio of 1:1 asks CropImage for a square crop, the shape this
					// method requires.
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("scale", false);
					intent.putExtra("return-data", false);
					intent.putExtra("output", path);
					intent.putExtra("output", path);
					// The input path and the output path are both the same profile.jpg.
					intent.putExtra("image-path", path);

					// Started from the fragment, so its result comes to this fragment's
					// onActivityResult with FB_CROP.
					startActivityForResult(intent, FB_CROP);

				} else {
					// The image is already square, go to the next registration page.

					GlobalVariables gv = new GlobalVariables();
					gv.saveRegistrationPage(mContext, 4);
					(((IntroActivity) getActivity()).getPager())
							.setCurrentItem(4, true);
					getActivity().overridePendingTransition(
							R.anim.slideup_info, R.anim.slideup_info);
				}
			}
		} catch (Exception ex) {
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Activity activity = FragmentFacebookConf.this.getActivity();
		
	
		// A cancelled or failed crop leaves the user on this page; they can tap Continue to save
		// and check again.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case FB_CROP:

				GlobalVariables gv = new GlobalVariables();
				gv.saveRegistrationPage(mContext, 4);
				(((IntroActivity) getActivity()).getPager()).setCurrentItem(4,
						true);
				break;
			}
		}
	}
}
