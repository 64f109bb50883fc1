/*
 * Lets a handyman edit a profile shown as a lightbox. On view creation it fills the form from the
 * local SQLite tables tblUserDetails, tblMyTeam and tblPaymentTypes, and loads the profile and
 * team pictures from local files or from the download link. Saving copies the form into fields and
 * sends them through a ksoap2 call on an AsyncTask; only a success reply writes them back to
 * tblUserDetails and closes the lightbox. A phone change takes two calls: pre-registration stores
 * the combined number in IntroVariables, then a confirmation-code call writes that number into the
 * local table.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlalix.handymen.crop.CropImage;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTPClient;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class FragmentEditHProfile extends Fragment {

	/**
	 * Bundle key under which newInstance stores its message argument.
	 */
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	/**
	 * Holds the fragment most recently built by newInstance, so getInstance returns that one even
	 * after it has been removed from the screen.
	 */
	static FragmentEditHProfile instance;
	View v;
	EditText txtPhoneNo;
	ImageButton cmdConfCode, cmdGallery, cmdPhoto, cmdSave, cmdCancel,
			cmdAddMember, cmdDeleteMember, cmdER, cmdSendSMS;
	RelativeLayout relEditing;
	Bitmap placeholderBitmap, defaultBitmap;
	Uri mImageCaptureUri;
	/**
	 * Kept for the page adapter, but no code in this class reads or assigns it.
	 */
	MainActivity.MyPageAdapter pageAdapter;
	/**
	 * Host activity, set in onAttach before onCreateView runs; every database helper, toast and
	 * fragment transaction here uses it as context.
	 */
	Activity mActivity;
	/**
	 * Progress lightboxes added by the SMS and confirm buttons, kept so the matching task's
	 * onPostExecute can remove that same instance.
	 */
	FragmentSending sendingFrag;
	FragmentValidating validatingFrag;
	SQLiteDatabase database;
	/**
	 * Number of team rows read by getTeamDetails, from 0 to 3; it gates adding a member and which
	 * member pictures open the viewer.
	 */
	int memberCount;
	/**
	 * Each SOAP action URI below is paired with its method name; the tasks build the request with
	 * the method name and pass the action to HttpTransportSE.call.
	 */
	String Reg_SOAP_ACTION = "http://service-host.example/PreRegisterAccount";
	String METHOD_NAME = "PreRegisterAccount";
	String Reg_SOAP_ACTION2 = "http://service-host.example/VerifyPhoneNumberForEdit";
	String METHOD_NAME2 = "VerifyPhoneNumberForEdit";
	String Reg_SOAP_ACTION3 = "http://service-host.example/GetTeamMembers";
	String METHOD_NAME3 = "GetTeamMembers";
	String Reg_SOAP_ACTION4 = "http://service-host.example/EditHandymanDetails";
	String METHOD_NAME4 = "EditHandymanDetails";
	/**
	 * theConfCode and newPhone are set on the UI thread before their tasks start; oldPhone is the
	 * stored cell number used to tell whether the phone field changed.
	 */
	String theConfCode, newPhone, oldPhone, PhoneCombo;
	/**
	 * Per-slot team data with defaults for empty slots; img values are picture file names, and "-"
	 * marks a slot without a picture.
	 */
	String member1 = "Team Member", member2 = "Team Member",
			member3 = "Team Member", member1title = "Team Member",
			member2title = "Team Member", member3title = "Team Member",
			member1surname = "Team Member", member2surname = "Team Member",
			member3surname = "Team Member", isemer, cashVal = "0",
			transVal = "0", mobileVal = "0", img1 = "-", img2 = "-", img3 = "-";
	/**
	 * Emergency flag as the string "1" or "0". getIsEmergency sets it, the ER button flips it, and
	 * it is sent to the server and stored locally on save.
	 */
	String buttonERState;
	EditText txtConfCode, txtMyName, txtMySurname, txtCompany,
			txtQualifications, txtLanguages, txtEmail;
	/**
	 * Snapshot of the form, taken on the UI thread when Save is pressed so EditDetailsTask never
	 * reads the views from its background thread.
	 */
	String myName, mySurname, myCompany, myQualifications, myLanguages,
			myEmail;
	boolean isER;

	/**
	 * Builds the fragment with the message under EXTRA_MESSAGE and records it in the static
	 * instance field.
	 */
	public static final FragmentEditHProfile newInstance(String message) {
		instance = new FragmentEditHProfile();
		Bundle bdl = new Bundle(1);
		bdl.putString(EXTRA_MESSAGE, message);
		instance.setArguments(bdl);
		return instance;
	}

	public static FragmentEditHProfile getInstance() {
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Retaining the instance keeps this object and its fields across configuration changes;
		// onCreateView then rebuilds the views and reloads them from the database.
		super.onCreate(savedInstanceState);
		this.setRetainInstance(true);
	};
	
	/**
	 * Request codes for onActivityResult. Gallery and camera both use PICKED, so one branch
	 * handles both and tells them apart by whether the result carries a data URI.
	 */
	final int CROPPED = 3;

	final int PICKED = 4;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		v = inflater.inflate(R.layout.activity_edit_profile, container, false);
		// Software layer type, applied to the whole inflated layout, then redrawn.
		v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		v.invalidate();
		relEditing = (RelativeLayout) v.findViewById(R.id.relEditing);
		// The "saving" overlay stays hidden until Save starts EditDetailsTask.
		relEditing.setVisibility(View.GONE);

		// Load the default and placeholder bitmaps
		defaultBitmap = ((BitmapDrawable) mActivity.getResources().getDrawable(
				R.drawable.avatar)).getBitmap();
		placeholderBitmap = ((BitmapDrawable) mActivity.getResources()
				.getDrawable(R.drawable.place_holder)).getBitmap();

		// Initialize the buttons
		ImageButton cmdCloseBox = (ImageButton) v
				.findViewById(R.id.ImageButton10);
		cmdGallery = (ImageButton) v.findViewById(R.id.cmdFromGallery);
		cmdPhoto = (ImageButton) v.findViewById(R.id.cmdTakePhoto);
		cmdSave = (ImageButton) v.findViewById(R.id.cmdSave);
		cmdCancel = (ImageButton) v.findViewById(R.id.cmdCancel);
		cmdAddMember = (ImageButton) v.findViewById(R.id.cmdAddMember);
		cmdDeleteMember = (ImageButton) v.findViewById(R.id.cmdDeleteMember);
		cmdER = (ImageButton) v.findViewById(R.id.cmdER);
		cmdSendSMS = (ImageButton) v.findViewById(R.id.cmdSendSMS);
		cmdConfCode = (ImageButton) v.findViewById(R.id.cmdPhoneConf);

		// Initialize edittext fields
		txtPhoneNo = (EditText) v.findViewById(R.id.txtPhoneNo);
		txtConfCode = (EditText) v.findViewById(R.id.txtConfCode);
		txtMyName = (EditText) v.findViewById(R.id.txtMyName);
		txtMySurname = (EditText) v.findViewById(R.id.txtMySurname);
		txtCompany = (EditText) v.findViewById(R.id.EditText02);
		txtQualifications = (EditText) v.findViewById(R.id.txtQualifications);
		txtLanguages = (EditText) v.findViewById(R.id.txtLanguages);
		txtEmail = (EditText) v.findViewById(R.id.txtMyEmail);
		// The order matters. getUserDetails uses txtEmail and cmdER, so those are found first, and
		// it also sets buttonERState, which the ER button listener reads. getTeamDetails sets
		// memberCount and displayPaymentDetails sets the payment flags that Save sends.
		getUserDetails();
		loadImage();
		getTeamDetails();
		displayPaymentDetails();

		// Initialize onclick listeners
		cmdGallery.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent galleryIntent = new Intent();

				// Any image type through ACTION_GET_CONTENT; the chosen URI comes back in
				// onActivityResult as data.getData().
				galleryIntent.setType("image/*");
				galleryIntent
						.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(
						galleryIntent,
						PICKED);
			}
		});

		cmdPhoto.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Makes sure the Handymen/Images folder exists, so the camera can write
				// profile_raw.jpg into it.
				File folder = new File(Environment
						.getExternalStorageDirectory().getPath(),
						"Handymen/Images");
				if (!folder.exists()) {
					folder.mkdirs();
				}

				String path = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				path += "/Handymen/Images/profile_raw.jpg";
				File file = new File(path);
				Uri outputFileUri = Uri.fromFile(file);
				// The camera writes to this file instead of returning a URI, which is why
				// onActivityResult falls back to the same profile_raw.jpg path when the result has
				// no data.
				mImageCaptureUri = outputFileUri;
				Intent captureIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						outputFileUri);

				startActivityForResult(
						captureIntent,
						PICKED);
			}
		});

		cmdSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the fields here on the UI thread; the background task only sees these
				// copies.
				myName = txtMyName.getText().toString();
				mySurname = txtMySurname.getText().toString();
				myCompany = txtCompany.getText().toString();
				myQualifications = txtQualifications.getText().toString();
				myLanguages = txtLanguages.getText().toString();
				myEmail = txtEmail.getText().toString();

				// Disabling Save stops a second submission until EditDetailsTask's onPostExecute
				// enables it again.
				cmdSave.setEnabled(false);
				cmdSave.setFocusable(false);
				relEditing.setVisibility(View.VISIBLE);
				EditDetailsTask task = new EditDetailsTask();
				task.execute();
			}
		});

		cmdCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel Lightbox
				cancelLightbox();
			}

		});

		cmdER.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips between "1" (coloured logo) and "0" (grey logo). The change stays in
				// memory until Save sends it and updateUserDetails stores it.
				if (buttonERState.equals("0")) {
					cmdER.setImageResource(R.drawable.erlogo);
					buttonERState = "1";
				} else {
					cmdER.setImageResource(R.drawable.erlogo_gray);
					buttonERState = "0";
				}
			}
		});

		cmdCloseBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close Lightbox
				closeLightbox();
			}
		});

		cmdAddMember.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// At most three members fit; memberCount comes from getTeamDetails, so it reflects
				// the table as of the last reload.
				if (memberCount >= 3) {
					CommonFunctions cf = new CommonFunctions(mActivity);
					cf.showMainErrorLightBox(mActivity,
							"You already have 3 team members in your team!");
				} else {
					// Show the add member lightbox
					GlobalVariables.editProfile = FragmentEditHProfile.this;
					GlobalVariables gv = new GlobalVariables();
					gv.showSecondBackOfLightBox(mActivity);

					FragmentManager fragmentManager = ((MainActivity) mActivity)
							.getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager
							.beginTransaction();
					FragmentNewMember fragPersonView = new FragmentNewMember();
					fragmentTransaction.setCustomAnimations(
							R.anim.slideup_info, R.anim.slidedown_info,
							R.anim.slideup_info, R.anim.slidedown_info);
					// The child goes into relSecondChild, over the second lightbox background that
					// showSecondBackOfLightBox has just shown.
					fragmentTransaction.add(R.id.relSecondChild,
							fragPersonView, "NewMember");

					// Commit the transaction
					fragmentTransaction.commit();
				}
			}
		});

		cmdDeleteMember.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Show the delete member lightbox
				GlobalVariables gv = new GlobalVariables();
				gv.showSecondBackOfLightBox(mActivity);
				GlobalVariables.editProfile = FragmentEditHProfile.this;

				FragmentManager fragmentManager = ((MainActivity) mActivity)
						.getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				FragmentDeleteMember fragPersonView = new FragmentDeleteMember();
				fragmentTransaction.setCustomAnimations(R.anim.slideup_info,
						R.anim.slidedown_info, R.anim.slideup_info,
						R.anim.slidedown_info);
				fragmentTransaction.add(R.id.relSecondChild, fragPersonView,
						"DeleteMember");
				// Commit the transaction
				fragmentTransaction.commit();
			}
		});

		cmdSendSMS.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Send Phone Number

				// Check if the phone number has been changed
				if (!(oldPhone.trim().equals(txtPhoneNo.getText().toString()
						.trim()))) {
					// Show the sending lightbox
					FragmentManager fragmentManager = ((MainActivity) mActivity)
							.getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager
							.beginTransaction();
					FragmentSending fragSending = new FragmentSending();
					fragmentTransaction.add(R.id.relFragChild, fragSending,
							"Sending");
					// Stored so PreRegistrationTask can remove exactly this progress fragment when
					// it finishes.
					sendingFrag = fragSending;
					fragmentTransaction.commit();

					// The trimmed number as typed; PreRegistrationTask strips a leading 0 and adds
					// the country code, while VerifyPhoneNumberTask sends it as is.
					newPhone = txtPhoneNo.getText().toString().trim();

					ConnProperties conProp = new ConnProperties();
					PreRegistrationTask task = new PreRegistrationTask();
					task.execute(conProp.WebResponse);
				}
			}
		});

		cmdConfCode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View vw) {
				// The parameter is named vw, so v here is the fragment's root view and this finds
				// the code field in the form.
				EditText txtConfCode = (EditText) v
						.findViewById(R.id.txtConfCode);
				// A blank or whitespace-only code is ignored; no lightbox and no request.
				if (!txtConfCode.getText().toString().trim().isEmpty()) {
					theConfCode = txtConfCode.getText().toString().trim();

					// Show the verification lightbox
					FragmentManager fragmentManager = ((MainActivity) mActivity)
							.getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager
							.beginTransaction();
					FragmentValidating fragValidating = new FragmentValidating();
					fragmentTransaction.add(R.id.relFragChild, fragValidating,
							"Validating");
					validatingFrag = fragValidating;
					fragmentTransaction.commit();

					ConnProperties conProp = new ConnProperties();
					VerifyPhoneNumberTask task = new VerifyPhoneNumberTask();
					task.execute(conProp.WebResponse);
				}

			}
		});

		// Team member image onclick events
		final RoundedImageView imgMem1 = (RoundedImageView) v
				.findViewById(R.id.img1);
		final RoundedImageView imgMem2 = (RoundedImageView) v
				.findViewById(R.id.img2);
		final RoundedImageView imgMem3 = (RoundedImageView) v
				.findViewById(R.id.img3);

		// A picture opens the viewer only if its slot holds a member: slot 1 needs memberCount of
		// at least 1, slot 2 at least 2 and slot 3 at least 3.
		imgMem1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (memberCount >= 1) {
					Bitmap bitmap = ((BitmapDrawable) imgMem1.getDrawable())
							.getBitmap();
					// sameAs compares size, config and pixels. If the view still shows the stock
					// avatar, the viewer gets the placeholder instead.
					if (bitmap.sameAs(defaultBitmap)) {
						GlobalVariables.displayBitmap = placeholderBitmap;
					} else {
						GlobalVariables.displayBitmap = bitmap;
					}

					Intent i = new Intent();
					// With the empty-slot defaults this would read "Team Member -", but the
					// memberCount check keeps empty slots out.
					i.putExtra("name", member1 + " " + member1surname);
					i.putExtra("title", member1title);
					CommonFunctions cf = new CommonFunctions(mActivity);
					cf.showTeamImageViewer(mActivity, i);
				}
			}
		});

		imgMem2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (memberCount >= 2) {
					Bitmap bitmap = ((BitmapDrawable) imgMem2.getDrawable())
							.getBitmap();
					if (bitmap.sameAs(defaultBitmap)) {
						GlobalVariables.displayBitmap = placeholderBitmap;
					} else {
						GlobalVariables.displayBitmap = bitmap;
					}

					Intent i = new Intent();
					i.putExtra("name", member2 + " " + member2surname);
					i.putExtra("title", member2title);
					CommonFunctions cf = new CommonFunctions(mActivity);
					cf.showTeamImageViewer(mActivity, i);
				}
			}
		});

		imgMem3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (memberCount >= 3) {
					Bitmap bitmap = ((BitmapDrawable) imgMem3.getDrawable())
							.getBitmap();
					if (bitmap.sameAs(defaultBitmap)) {
						GlobalVariables.displayBitmap = placeholderBitmap;
					} else {
						GlobalVariables.displayBitmap = bitmap;
					}

					Intent i = new Intent();
					i.putExtra("name", member3 + " " + member3surname);
					i.putExtra("title", member3title);
					CommonFunctions cf = new CommonFunctions(mActivity);
					cf.showTeamImageViewer(mActivity, i);
				}
			}
		});

		// Payment button onclick
		ImageButton cmdEditPayments = (ImageButton) v
				.findViewById(R.id.ImageButton01);
		cmdEditPayments.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the member buttons, this one does not set GlobalVariables.editProfile
				// before opening its child.
				GlobalVariables gv = new GlobalVariables();
				gv.showSecondBackOfLightBox(mActivity);
				
				FragmentManager fragmentManager = ((MainActivity) mActivity)
						.getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				FragmentEditPayments fragPersonView = new FragmentEditPayments();
				fragmentTransaction.setCustomAnimations(R.anim.slideup_info,
						R.anim.slidedown_info, R.anim.slideup_info,
						R.anim.slidedown_info);
				fragmentTransaction.add(R.id.relSecondChild, fragPersonView,
						"Edit");
				// Commit the transaction
				fragmentTransaction.commit();
			}
		});

		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	/**
	 * Reads the first row of tblPaymentTypes and expects at least one row. The value "1" enables a
	 * method and shows its coloured icon; any other value shows the grey one. The three values are
	 * kept for EditDetailsTask.
	 */
	public void displayPaymentDetails() {
		CircularImageView picCash = (CircularImageView) v
				.findViewById(R.id.RoundedImageView04);
		CircularImageView picTransfer = (CircularImageView) v
				.findViewById(R.id.RoundedImageView06);
		CircularImageView picMobile = (CircularImageView) v
				.findViewById(R.id.RoundedImageView05);

		DBHelper helper = new DBHelper(mActivity);
		SQLiteDatabase database = helper.getReadableDatabase();
		String query = "SELECT * FROM tblPaymentTypes";
		Cursor c = database.rawQuery(query, null);
		// With an empty table moveToFirst returns false and the following getString throws.
		c.moveToFirst();
		cashVal = c.getString(c.getColumnIndex("cash"));
		transVal = c.getString(c.getColumnIndex("transfer"));
		mobileVal = c.getString(c.getColumnIndex("mobile"));
		c.close();
		database.close();

		if (cashVal.equals("1")) {
			picCash.setImageResource(R.drawable.pay_cash);
		} else {
			picCash.setImageResource(R.drawable.pay_cash_gray);
		}

		if (mobileVal.equals("1")) {
			picMobile.setImageResource(R.drawable.pay_mobile);
		} else {
			picMobile.setImageResource(R.drawable.pay_mobile_gray);
		}

		if (transVal.equals("1")) {
			picTransfer.setImageResource(R.drawable.pay_transfer);
		} else {
			picTransfer.setImageResource(R.drawable.pay_transfer_gray);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers this fragment again each time it resumes, so GlobalVariables.editProfile
		// points at the visible instance.
		GlobalVariables.editProfile = this;
	}

	/**
	 * Runs only after the server accepted the edit. It writes the form and emergency flag locally,
	 * reloads the form from the table, refreshes the settings screen, then closes the lightbox.
	 */
	public void updateUserDetails() {
		Log.d("SONY", "Starting DB save");
		ContentValues insertValues = new ContentValues();
		insertValues.put("firstName", txtMyName.getText().toString());
		insertValues.put("surname", txtMySurname.getText().toString());
		insertValues.put("companyName", txtCompany.getText().toString());
		insertValues.put("qualifications", txtQualifications.getText()
				.toString());
		insertValues.put("languages", txtLanguages.getText().toString());
		insertValues.put("isEmergency", String.valueOf(buttonERState));
		insertValues.put("email", txtEmail.getText().toString());

		DBHelper helper = new DBHelper(mActivity);
		SQLiteDatabase database = helper.getReadableDatabase();
		// A null where clause updates every row, so tblUserDetails is treated as holding one user
		// row.
		database.update("tblUserDetails", insertValues, null, null);
		database.close();
		Log.d("SONY", "Closed DB Connection");
		getUserDetails();
		Log.d("SONY", "Got DB Settings");

		Toast.makeText(mActivity, "Settings successfully updated!",
				Toast.LENGTH_SHORT).show();
		Log.d("SONY", "About to call Display settings");
		try {
			// Any failure here is swallowed, for example when no settings fragment is registered,
			// so the toast and the close still happen.
			FragmentHSettings frag = GlobalVariables.hSettings;
			frag.displayDetails();
		} catch (Exception ex) {

		}
		Log.d("SONY", "Called display settings");
		this.cancelLightbox();
	}

	/**
	 * userID from the first row of tblUserDetails, trimmed; a null value would throw at trim.
	 */
	public String getUserID() {
		DBHelper helper = new DBHelper(mActivity);
		SQLiteDatabase database = helper.getReadableDatabase();
		String id = "";
		String query = "SELECT * FROM tblUserDetails";
		Cursor c = database.rawQuery(query, null);
		c.moveToFirst();
		id = c.getString(c.getColumnIndex("userID"));
		c.close();
		database.close();

		return id.trim();
	}

	/**
	 * Any stored value other than "0" counts as emergency. A null value throws at trim, lands in
	 * the catch and counts as not emergency. It also sets buttonERState to match, which the ER
	 * button and Save rely on.
	 */
	public boolean getIsEmergency() {
		DBHelper helper = new DBHelper(mActivity);
		SQLiteDatabase database = helper.getReadableDatabase();
		String isEmergencyValue = "";
		String query = "SELECT * FROM tblUserDetails";
		Cursor c = database.rawQuery(query, null);
		c.moveToFirst();
		isEmergencyValue = c.getString(c.getColumnIndex("isEmergency"));
		c.close();
		database.close();
		boolean isEmergency = false;
		try {
			if (isEmergencyValue.trim().equals("0")) {
				isEmergency = false;
				buttonERState = "0";
			} else {
				isEmergency = true;
				buttonERState = "1";
			}
		} catch (Exception ex) {
			isEmergency = false;
			buttonERState = "0";
		}
		return isEmergency;
	}

	/**
	 * First name and surname joined by a space and trimmed; a first name "Ann" with an empty
	 * surname gives "Ann".
	 */
	public String getUserName() {
		DBHelper helper = new DBHelper(mActivity);
		SQLiteDatabase database = helper.getReadableDatabase();
		String fullName = "";
		String query = "SELECT * FROM tblUserDetails";
		Cursor c = database.rawQuery(query, null);
		c.moveToFirst();
		fullName = c.getString(c.getColumnIndex("firstName")) + " "
				+ c.getString(c.getColumnIndex("surname"));
		c.close();
		database.close();

		return fullName.trim();
	}

	/**
	 * Fills the form from the first row of tblUserDetails and records cellNo as oldPhone for
	 * change detection. The locals hide the same-named fields but point at the same views;
	 * txtEmail and cmdER are the fields, so onCreateView must have set them first.
	 */
	public void getUserDetails() {
		DBHelper helper = new DBHelper(mActivity);
		SQLiteDatabase database = helper.getReadableDatabase();
		EditText txtMyName = (EditText) v.findViewById(R.id.txtMyName);
		EditText txtSurname = (EditText) v.findViewById(R.id.txtMySurname);
		EditText txtCompany = (EditText) v.findViewById(R.id.EditText02);
		EditText txtQualifications = (EditText) v
				.findViewById(R.id.txtQualifications);
		EditText txtLanguages = (EditText) v.findViewById(R.id.txtLanguages);
		EditText txtPhoneNo = (EditText) v.findViewById(R.id.txtPhoneNo);

		String query = "SELECT * FROM tblUserDetails";
		Cursor c = database.rawQuery(query, null);
		c.moveToFirst();
		txtMyName.setText(c.getString(c.getColumnIndex("firstName")));
		txtSurname.setText(c.getString(c.getColumnIndex("surname")));
		txtCompany.setText(c.getString(c.getColumnIndex("companyName")));
		txtQualifications.setText(c.getString(c
				.getColumnIndex("qualifications")));
		txtLanguages.setText(c.getString(c.getColumnIndex("languages")));
		txtPhoneNo.setText(c.getString(c.getColumnIndex("cellNo")));
		oldPhone = c.getString(c.getColumnIndex("cellNo"));
		txtEmail.setText(c.getString(c.getColumnIndex("email")));
		// getIsEmergency opens its own database connection and cursor while this cursor is still
		// open, and sets buttonERState as a side effect.
		isER = getIsEmergency();
		if (!isER) {
			cmdER.setImageResource(R.drawable.erlogo_gray);
		} else {
			cmdER.setImageResource(R.drawable.erlogo);
		}

		c.close();
		database.close();
	}

	/**
	 * Loads up to the first three rows of tblMyTeam into the three slots. Column 1 is the picture
	 * name, 2 the first name, 3 the surname and 4 the title. It then shows each picture from local
	 * storage, or from the server when no local file exists.
	 */
	public void getTeamDetails() {
		DBHelper helper = new DBHelper(mActivity);
		database = helper.getReadableDatabase();
		TextView txtMem1 = (TextView) v.findViewById(R.id.txtMem1);
		TextView txtMem2 = (TextView) v.findViewById(R.id.txtMem2);
		TextView txtMem3 = (TextView) v.findViewById(R.id.txtMem3);
		RoundedImageView imgMem1 = (RoundedImageView) v.findViewById(R.id.img1);
		RoundedImageView imgMem2 = (RoundedImageView) v.findViewById(R.id.img2);
		RoundedImageView imgMem3 = (RoundedImageView) v.findViewById(R.id.img3);

		// Reset before counting so a reload after adding or deleting a member gives the new count.
		memberCount = 0;
		String query = "SELECT * FROM tblMyTeam";
		Cursor cursor = database.rawQuery(query, null);
		try {
			cursor.moveToFirst();
			try {
				// Past the last row getString throws, so the slot gets its defaults and
				// memberCount is not increased. With two rows, for example, slots 1 and 2 fill,
				// slot 3 takes defaults, and memberCount ends at 2.
				member1 = cursor.getString(2);
				img1 = cursor.getString(1);
				member1surname = cursor.getString(3);
				member1title = cursor.getString(4);
				memberCount++;
			} catch (Exception ex0) {
				member1 = "Team Member";
				img1 = "-";
				member1surname = "-";
				member1title = "Team Member";
			} finally {
				// Moving in finally steps on even when this slot failed; after the end moveToNext
				// just returns false and later reads keep failing.
				cursor.moveToNext();
			}

			try {
				member2 = cursor.getString(2);
				img2 = cursor.getString(1);
				member2surname = cursor.getString(3);
				member2title = cursor.getString(4);
				memberCount++;
			} catch (Exception ex0) {
				member2 = "Team Member";
				img2 = "-";
				member2surname = "-";
				member2title = "Team Member";
			} finally {
				cursor.moveToNext();
			}

			try {
				member3 = cursor.getString(2);
				img3 = cursor.getString(1);
				member3surname = cursor.getString(3);
				member3title = cursor.getString(4);
				memberCount++;
			} catch (Exception ex0) {
				member3 = "Team Member";
				img3 = "-";
				member3surname = "-";
				// Unlike slots 1 and 2, an empty third slot gets an empty title.
				member3title = "";
			} finally {
				// The cursor and database are closed here and again in the outer finally; the
				// second close is wrapped so an error there is ignored.
				cursor.close();
				database.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				cursor.close();
				database.close();
			} catch (Exception ex) {

			}
		}

		// Load the text views
		txtMem1.setText(member1);
		txtMem2.setText(member2);
		txtMem3.setText(member3);

		// Get the uris for the local holders
		String localPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/Handymen/Images/";
		// Local name is Handymen/Images/<picture>.png; an empty slot's "-" gives "-.png", which
		// the checks below treat as loaded.
		Uri localImg1 = Uri.fromFile(new File(localPath + img1.trim() + ".png"));
		Uri localImg2 = Uri.fromFile(new File(localPath + img2.trim() + ".png"));
		Uri localImg3 = Uri.fromFile(new File(localPath + img3.trim() + ".png"));
		boolean loaded1 = false, loaded2 = false, loaded3 = false;

		// An empty slot has no picture to fetch; a member's is fetched when no local copy exists
		if (localImg1.toString().trim().contains("-.png") || new File(localImg1.getPath()).exists()) {
			loaded1 = true;
		}
		if (localImg2.toString().trim().contains("-.png") || new File(localImg2.getPath()).exists()) {
			loaded2 = true;
		}
		if (localImg3.toString().trim().contains("-.png") || new File(localImg3.getPath()).exists()) {
			loaded3 = true;
		}

		// The local file is requested first, with the avatar as placeholder and error image, so a
		// missing file shows the avatar.
		Picasso.with(mActivity) //
				.load(localImg1) //
				.placeholder(R.drawable.avatar) //
				.error(R.drawable.avatar) //
				.resize(400, 400) //
				.into(imgMem1);
		Picasso.with(mActivity) //
				.load(localImg2) //
				.placeholder(R.drawable.avatar) //
				.error(R.drawable.avatar) //
				.resize(400, 400) //
				.into(imgMem2);
		Picasso.with(mActivity) //
				.load(localImg3) //
				.placeholder(R.drawable.avatar) //
				.error(R.drawable.avatar) //
				.resize(400, 400) //
				.into(imgMem3);

		// Try to download the images
		String imgServerPath = GlobalVariables.profilePicDownloadLink;
		if (!loaded1) {
			Picasso.with(mActivity) //
					.load(imgServerPath + img1 + ".png") //
					.placeholder(R.drawable.avatar) //
					.error(R.drawable.avatar) //
					.resize(400, 400) //
					.into(imgMem1);
		}
		if (!loaded2) {
			Picasso.with(mActivity) //
					.load(imgServerPath + img2 + ".png") //
					.placeholder(R.drawable.avatar) //
					.error(R.drawable.avatar) //
					.resize(400, 400) //
					.into(imgMem2);
		}
		if (!loaded3) {
			Picasso.with(mActivity) //
					.load(imgServerPath + img3 + ".png") //
					.placeholder(R.drawable.avatar) //
					.error(R.drawable.avatar) //
					.resize(400, 400) //
					.into(imgMem3);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored, so the current picture stays.
		if (resultCode == Activity.RESULT_OK) {
			String path;
			switch (requestCode) {

			case PICKED: {
				Uri selectedImage = null;
				try {
					// A camera capture that used EXTRA_OUTPUT may return no intent; then data is
					// null, the exception is swallowed and selectedImage stays null.
					selectedImage = data.getData();
				} catch (Exception ex) {

				}

				path = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				path += "/Handymen/Images/profile_raw.jpg";
				File file = new File(path);
				Uri outputFileUri = Uri.fromFile(file);

				String imagePath = null;
				// No URI means the picture came from the camera, which wrote it to
				// profile_raw.jpg; a gallery URI that cannot be turned into a path falls back to
				// the same file.
				if (selectedImage == null) {
					imagePath = path;
				} else {
					try {
						OpenFilesPath oFile = new OpenFilesPath();
						imagePath = oFile.getPath(mActivity, selectedImage);
					} catch (Exception ex) {
						imagePath = path;
					}
				}

				// Crop the image
				path = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				path += "/Handymen/Images/profile.jpg";

				// To initiate crop
				Intent intent = new Intent(mActivity, CropImage.class);

				// Output size and aspect ratio of the crop area
				intent.putExtra("outputX", 300);
				intent.putExtra("outputY", 300);
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("scale", true);
				intent.putExtra("return-data", false);
				intent.putExtra("output", path);

				// Destination file path
				intent.putExtra("output", path);

				// The source file path
				intent.putExtra("image-path", imagePath);

				startActivityForResult(
						intent, CROPPED);
				break;
			}

			case CROPPED: {
				// A crop result without extras is ignored, so nothing is uploaded.
				Bundle extras = data.getExtras();
				// Upload the cropped picture and show it
				if (extras != null) {
					String filePath = Environment.getExternalStorageDirectory()
							.getAbsolutePath();
					filePath += "/Handymen/Images/profile.jpg";

					CommonFunctions cf = new CommonFunctions(mActivity);
					AWSTransfer awsTransfer = new AWSTransfer(mActivity);
					// Uploads the cropped profile.jpg under the name <userID>.png to
					// "profile_picture", then shows the local cropped file without waiting for the
					// upload.
					awsTransfer.uploadImage(filePath, (cf.getUserID()) + ".png",
							"profile_picture");

					this.loadImage();
				}
			}

			}
		}

	}

	/**
	 * Stores the bitmap in MediaStore with the title "Title" and returns the URI string it gives
	 * back, parsed as a Uri.
	 */
	public Uri getImageUri(Context inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		String path = MediaStore.Images.Media.insertImage(
				inContext.getContentResolver(), inImage, "Title", null);
		return Uri.parse(path);
	}

	public String getRealPathFromURI(Uri uri) {
		CommonFunctions cf = new CommonFunctions(mActivity);
		return cf.getRealPathFromURI(uri);
	}

	/**
	 * decodeFile returns null when profile.jpg is missing or cannot be decoded; the avatar is then
	 * shown instead.
	 */
	public void loadImage() {
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		String imagePath = path + "/Handymen/Images/profile.jpg";
		try {
			Bitmap bmp = BitmapFactory.decodeFile(imagePath);
			if (bmp == null) {
				RoundedImageView img = (RoundedImageView) v
						.findViewById(R.id.imgNewPic);
				img.setImageResource(R.drawable.avatar);
			} else {
				RoundedImageView img = (RoundedImageView) v
						.findViewById(R.id.imgNewPic);
				img.setImageBitmap(bmp);
			}
		} catch (Exception ex) {
			// Do Nothing
		}
	}

	/**
	 * Uploads the file over FTP in binary passive mode as <userID>.png into the profile pictures
	 * directory and returns a message for a toast. The error text stays the result unless every
	 * step completes; refused login or store becomes an IOException. It does network I/O, so it
	 * runs from the ftpImages task.
	 */
	public String ftpFile(String filePath) {
		// The host is the part of ConnProperties.LOCAL before the first colon, so "host:8080"
		// gives "host"; when LOCAL is null a fixed address is used.
		String SERVER = ConnProperties.LOCAL != null ? ConnProperties.LOCAL.split(":")[0] : "203.0.113.10", USERNAME = "FTP_USERNAME", PASSWORD = "FTP_PASSWORD", outCome = "Error occured uploading pic!";
		FTPClient mFTP = new FTPClient();
		// Connect to the ftp server
		try {
			mFTP.connect(SERVER);
			if (!mFTP.login(USERNAME, PASSWORD)) throw new IOException("FTP login refused");
			mFTP.setFileType(FTPClient.BINARY_FILE_TYPE);
			mFTP.enterLocalPassiveMode();

			// Set the ftp root working directory
			mFTP.changeWorkingDirectory("/www.upload-host.example/profile_pictures");

			// Upload the file
			File file = new File(filePath);
			CommonFunctions cf = new CommonFunctions(mActivity);
			try (FileInputStream ifile = new FileInputStream(file)) {
				if (!mFTP.storeFile(cf.getUserID() + ".png", ifile)) throw new IOException("FTP store refused");
			}

			// Disconnect from the server
			mFTP.disconnect();
			outCome = "File Uploaded successfully!";
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return outCome;
	}

	/**
	 * Closes the lightbox with the slide-down animation; cancelLightbox is the same apart from its
	 * slide-up exit animation.
	 */
	public void closeLightbox() {
		// Close the lightbox
		Animation animation = AnimationUtils.loadAnimation(mActivity,
				R.anim.slidedown_info);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				getActivity()
						.getSupportFragmentManager()
						.beginTransaction()
						.setCustomAnimations(R.anim.slidedown_info, 0,
								R.anim.slidedown_info, 0)
						.remove(FragmentEditHProfile.this).commit();
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				// Remove the lightbox background
				GlobalVariables gv = new GlobalVariables();
				// The background is removed when the animation starts; the fragment is removed
				// only when it ends, so the form stays visible while it slides.
				gv.removeBackOfLightBox(getActivity());
			}
		});
		// getView() must be non-null, so this works only while the view is attached.
		getView().startAnimation(animation);
	}

	public void cancelLightbox() {
		// Close the lightbox
		Animation animation = AnimationUtils.loadAnimation(mActivity,
				R.anim.slideup_off_linear);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				getActivity()
						.getSupportFragmentManager()
						.beginTransaction()
						.setCustomAnimations(R.anim.slidedown_info, 0,
								R.anim.slidedown_info, 0)
						.remove(FragmentEditHProfile.this).commit();
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				// Remove the lightbox background
				GlobalVariables gv = new GlobalVariables();
				gv.removeBackOfLightBox(getActivity());
			}
		});
		getView().startAnimation(animation);
	}

	/**
	 * Sends the edited profile to EditHandymanDetails. The background part only builds and sends
	 * the request from the snapshot fields; onPostExecute restores the Save button and either
	 * stores the edit or reports an error.
	 */
	public class EditDetailsTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			ConnProperties conProp = new ConnProperties();
			SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME4);
			{
				CommonFunctions cf = new CommonFunctions(mActivity);
				// The local userID is sent as phoneCombo, the key the server is given for this
				// handyman.
				String phoneCombo = cf.getUserID();
				request.addProperty("phoneCombo", phoneCombo);
				request.addProperty("firstName", myName);
				request.addProperty("surname", mySurname);
				request.addProperty("companyName", myCompany);
				request.addProperty("qualifications", myQualifications);
				request.addProperty("languages", myLanguages);
				// The emergency flag goes out as a boolean; the payment flags go out as the
				// "0"/"1" strings read by displayPaymentDetails.
				request.addProperty("isEmergency", buttonERState.equals("1"));
				request.addProperty("email", myEmail);
				request.addProperty("cashPay", cashVal);
				request.addProperty("mobilePay", mobileVal);
				request.addProperty("transferPay", transVal);
			}

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);
			// dotNet switches ksoap2 to the encoding that .NET-style services expect; the 100000
			// ms is the transport timeout.
			envelope.dotNet = true;
			try {
				HttpTransportSE androidHttpTransport = new HttpTransportSE(
						conProp.URL, 100000);
				androidHttpTransport.call(Reg_SOAP_ACTION4, envelope);
				result = envelope.getResponse().toString();
				if (result == null) {
					Log.d("conn_error", "Result is NULL");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Undoes the Save lock and hides the overlay whatever the outcome.
			cmdSave.setEnabled(true);
			cmdSave.setFocusable(true);
			relEditing.setVisibility(View.GONE);
			try {
				// This is a substring test, checked before "3"; a reply containing both digits
				// counts as success. Replies with neither are only logged, and a null reply throws
				// into the catch.
				if (result.contains("1")) {
					updateUserDetails();
				} else if (result.contains("3")) {
					Log.e("Err", result);
					Toast toast = Toast
							.makeText(
									mActivity,
									"An error occured at the server, please try again.",
									Toast.LENGTH_LONG);
					toast.show();
				}
				Log.i("Connection", result);
			} catch (Exception ex) {
				ex.printStackTrace();
				Toast toast = Toast.makeText(mActivity,
						"Error connecting to the server, please try again.",
						Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}

	/**
	 * Sends the code typed by the user with the new number to VerifyPhoneNumberTask's service
	 * method and, on an exact "1" reply, stores the number locally. A "0" reply means the code was
	 * rejected.
	 */
	public class VerifyPhoneNumberTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			ConnProperties conProp = new ConnProperties();
			SoapObject request = new SoapObject(conProp.NAMESPACE,
					METHOD_NAME2);
			{
				String userType = "H";
				request.addProperty("userID", new CommonFunctions(mActivity)
						.getUserID());
				request.addProperty("phoneCombo", newPhone);
				// theConfCode was trimmed when read, so this trim has no further effect.
				request.addProperty("confCode", theConfCode.trim());
				request.addProperty("userType", userType);
			}

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);
			envelope.dotNet = true;
			try {
				HttpTransportSE androidHttpTransport = new HttpTransportSE(
						conProp.URL, 100000);
				androidHttpTransport.call(Reg_SOAP_ACTION2, envelope);
				result = envelope.getResponse().toString();
				if (result == null) {
					Log.d("conn_error", "Result is NULL");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Exact match on "1" and "0", unlike the substring tests in the other tasks; a
				// null result throws and reaches the catch, which still removes the progress
				// lightbox.
				if (result.equals("1")) {
					Toast toast = Toast.makeText(mActivity, "Phone Confirmed",
							Toast.LENGTH_LONG);
					toast.show();
					// Update tblUserDetails with the new number

					ContentValues insertValues = new ContentValues();
					// Writes IntroVariables.phoneCombo, the value PreRegistrationTask last stored,
					// as both userID and cellNo in every row of tblUserDetails.
					insertValues.put("userID", IntroVariables.phoneCombo);
					insertValues.put("cellNo", IntroVariables.phoneCombo);
					DBHelper helper = new DBHelper(mActivity);
					database = helper.getReadableDatabase();
					database.update("tblUserDetails", insertValues, null, null);
					database.close();
					EditText txtConfCode = (EditText) v
							.findViewById(R.id.txtConfCode);
					txtConfCode.setText("");

					// Hide the progress lightbox
					getActivity().getSupportFragmentManager()
							.beginTransaction().remove(validatingFrag).commit();
				} else if (result.equals("0")) {
					// Hide the progress lightbox
					getActivity().getSupportFragmentManager()
							.beginTransaction().remove(validatingFrag).commit();

					Toast toast = Toast.makeText(mActivity,
							"Verification failed.", Toast.LENGTH_LONG);
					toast.show();
				} else if (result.contains("3")) {
					// Hide the progress lightbox
					getActivity().getSupportFragmentManager()
							.beginTransaction().remove(validatingFrag).commit();

					Toast toast = Toast
							.makeText(
									mActivity,
									"An error occured at the server, please try again.",
									Toast.LENGTH_LONG);
					toast.show();
				}
				Log.i("Connection", result);
			} catch (Exception ex) {
				// Hide the progress lightbox
				getActivity().getSupportFragmentManager().beginTransaction()
						.remove(validatingFrag).commit();

				Toast toast = Toast.makeText(mActivity,
						"Error connecting to the server, please try again.",
						Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}

	/**
	 * Asks PreRegisterAccount to send a code to the new number. It also builds the combined
	 * country-code number used later by VerifyPhoneNumberTask.
	 */
	public class PreRegistrationTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			ConnProperties conProp = new ConnProperties();
			SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME);
			{
				String cCode = "263";
				String phoneNum = newPhone;
				// Drops one leading zero before adding the country code; "0771234567" becomes
				// "771234567", and with code 263 the combined value is "263771234567".
				if (phoneNum.startsWith("0")) {
					phoneNum = phoneNum.substring(1);
				}

				cCode = cCode.replace("+", "");
				String phoneCombo = cCode + phoneNum;
				// Stored before the call, so it holds the new number even when the request then
				// fails.
				IntroVariables.phoneCombo = phoneCombo;
				String userType = "H";

				request.addProperty("countryCode", cCode);
				request.addProperty("phoneNumber", phoneNum);
				request.addProperty("userType", userType);
			}

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);
			envelope.dotNet = true;
			try {
				HttpTransportSE androidHttpTransport = new HttpTransportSE(
						conProp.URL, 100000);
				androidHttpTransport.call(Reg_SOAP_ACTION, envelope);
				result = envelope.getResponse().toString();
				if (result == null) {
					Log.d("conn_error", "Result is NULL");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// The checks are substring tests in this order: "1" is success, "3" is a server
				// error, and "Already" means the number is taken. Any other non-null reply leaves
				// the sending lightbox in place.
				if (result.contains("1")) {
					Toast toast = Toast.makeText(mActivity,
							"Number posted successfully", Toast.LENGTH_LONG);
					toast.show();

					// Hide the sending lightbox
					getActivity().getSupportFragmentManager()
							.beginTransaction().remove(sendingFrag).commit();
				} else if (result.contains("3")) {
					// Hide the sending lightbox
					getActivity().getSupportFragmentManager()
							.beginTransaction().remove(sendingFrag).commit();

					Toast toast = Toast
							.makeText(
									mActivity,
									"An error occured at the server, please try again.",
									Toast.LENGTH_LONG);
					toast.show();
				} else if (result.contains("Already")) {
					// Hide the sending lightbox
					getActivity().getSupportFragmentManager()
							.beginTransaction().remove(sendingFrag).commit();

					Toast toast = Toast.makeText(mActivity,
							"Number already registered", Toast.LENGTH_LONG);
					toast.show();
				}
				Log.i("Connection", result);
			} catch (Exception ex) {
				// Hide the sending lightbox
				getActivity().getSupportFragmentManager().beginTransaction()
						.remove(sendingFrag).commit();

				Toast toast = Toast.makeText(mActivity,
						"Error connecting to the server, please try again.",
						Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}

	/**
	 * Runs ftpFile on profile.jpg off the UI thread and shows the returned outcome message as a
	 * long toast.
	 */
	public class ftpImages extends AsyncTask<String, String, String> {

		@Override
		protected void onPostExecute(String result) {
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		}

		@Override
		protected String doInBackground(String... params) {
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			path += "/Handymen/Images/profile.jpg";
			return ftpFile(path);
		}

	}

}
