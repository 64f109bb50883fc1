/*
 * A fragment that collects a job request (trade, city, address or a shared GPS position, details,
 * two slider values, an emergency flag and an optional cropped photo), checks it, and hands it as
 * Intent extras to a FragmentSearching that takes its place. onCreateView wires every button;
 * fields such as gpsLocation, withholdAddress, wasImageTaken, theImageName and imageSize are the
 * state those listeners and the activity-result callbacks write, and the broadcast listener reads.
 * A photo goes from a chooser (PICKED) to CropImage (CROPPED) to loadImage, always through one
 * file under Handymen/Images on external storage. Location comes from a GoogleApiClient built in
 * onCreateView, connected in onStart and disconnected in onStop. The spinner position and the
 * location-shared flag survive pause and resume through GlobalVariables.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.lorlalix.handymen.crop.CropImage;

import java.io.File;
import java.util.ArrayList;

/**
 * The fragment is its own connection and location-settings callback, so onConnected and onResult
 * arrive on this instance.
 */
public class FragmentNewBroadcast extends Fragment implements GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult> {

	/**
	 * newInstance stores its message in the arguments bundle under this key.
	 */
	public static final String	EXTRA_MESSAGE			= "EXTRA_MESSAGE";

	/**
	 * Root view inflated in onCreateView; loadImage looks up txtPicSize through it.
	 */
	View						v;
	/**
	 * Set in onAttach, which Android runs before onCreateView, so the Play Services client,
	 * adapters and database helpers built there already have a context.
	 */
	Activity					mActivity;
	/**
	 * Trade names shown in spHandyman; the broadcast listener maps the chosen name back to an ID
	 * with getTradeCode.
	 */
	ArrayList<String>			jobList;

	// photo
	protected static final int	REQUEST_CHECK_SETTINGS	= 1;
	private Uri					outputFileUri;
	/**
	 * PICKED marks the chooser result and CROPPED the CropImage result; both differ from
	 * REQUEST_CHECK_SETTINGS (1), which only the location-settings dialog uses.
	 */
	final int					CROPPED					= 3;
	final int					PICKED					= 4;
	Spinner						spHandyman;
	ImageView					imgLocStatus;
	Location					mLastLocation;
	GoogleApiClient				mGoogleApiClient;
	LocationRequest				mLocationRequest;
	/**
	 * gpsLocation holds "lat, lon" after a fix, or the all-zero sentinel that the broadcast check
	 * treats as no location.
	 */
	String						mLatitude, mLongitude, gpsLocation, physicalAddress;
	/**
	 * "-" means no image; otherwise the file name under Handymen/Images that loadImage and the
	 * crop step read and write.
	 */
	String						theImageName			= "-";
	/**
	 * True only after tryDetermineLocation got a fix; onPause copies it to GlobalVariables so
	 * onResume can retry.
	 */
	boolean						locationWasShared;
	/**
	 * Values sent as extras; isEmergency toggles between "0" and "1", and imageSize holds the text
	 * from CommonFunctions.getFileSize.
	 */
	String						photoURL, jobDetails, requiredTrade, city, value, service, userID, isEmergency, imageSize;
	/**
	 * Built by the broadcast listener and read by closeLightbox when it creates FragmentSearching,
	 * so it must be filled before closeLightbox runs.
	 */
	Intent						i;
	/**
	 * When true, the address field shows a placeholder, the location panel is hidden and the
	 * broadcast sends neither address nor GPS.
	 */
	boolean						withholdAddress;
	TextView					txtLocStatus;
	Uri							mImageCaptureUri;
	MainActivity.MyPageAdapter	pageAdapter;
	protected LocationSettingsRequest	mLocationSettingsRequest;

	/**
	 * Set by loadImage after a crop succeeds; cleared by the close-image button and by any non-OK
	 * activity result. It decides whether photoURL is the image name or "-".
	 */
	boolean						wasImageTaken;
	RelativeLayout				relImages, relLocationStatus;
	ScrollView					scrollView;

	public FragmentNewBroadcast() {

	}

	/**
	 * Factory that puts the message in the arguments before the fragment is attached.
	 */
	public static final FragmentNewBroadcast newInstance(String message) {
		FragmentNewBroadcast f = new FragmentNewBroadcast();
		Bundle bdl = new Bundle(1);
		bdl.putString(EXTRA_MESSAGE, message);
		f.setArguments(bdl);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The layout holds the whole form; every view below is looked up in it once and captured
		// by the listeners.
		v = inflater.inflate(R.layout.activity_search, container, false);

		// init attributes
		locationWasShared = false;
		// Builds the location client now so onStart can connect it; this depends on mActivity
		// already being set.
		initPlayServices();
		ImageButton cmdCloseBox = (ImageButton) v.findViewById(R.id.ImageButton10);
		CommonFunctions cf = new CommonFunctions(mActivity);
		jobList = cf.getTradeList();
		relLocationStatus = (RelativeLayout) v.findViewById(R.id.relLocationStatus);
		txtLocStatus = (TextView) v.findViewById(R.id.txtLocStatus);
		imgLocStatus = (ImageView) v.findViewById(R.id.imgLocationStatus);
		withholdAddress = false;
		spHandyman = (Spinner) v.findViewById(R.id.spnHandymen);
		final Spinner spCity = (Spinner) v.findViewById(R.id.spnCity);
		final EditText txtAddress = (EditText) v.findViewById(R.id.editText10);
		final EditText txtDetails = (EditText) v.findViewById(R.id.EditText010);
		final SeekBar skValue = (SeekBar) v.findViewById(R.id.seekBar1);
		final SeekBar skService = (SeekBar) v.findViewById(R.id.SeekBar01);
		final ImageButton cmdWithhold = (ImageButton) v.findViewById(R.id.cmdWithhold);
		final TextView txtWithhold = (TextView) v.findViewById(R.id.txtWithhold);
		final ImageButton cmdEmergency;
		final ImageButton cmdCloseImage = (ImageButton) v.findViewById(R.id.cmdCloseImage);
		scrollView = (ScrollView) v.findViewById(R.id.scrollView1);
		relImages = (RelativeLayout) v.findViewById(R.id.relSearchImages);
		final ImageView img = (ImageView) v.findViewById(R.id.imgSearchPicPreview);

		// force 'done' button on keyboard
		txtDetails.setImeOptions(EditorInfo.IME_ACTION_DONE);

		// Starts with the no-location sentinel; only tryDetermineLocation replaces it with real
		// coordinates.
		gpsLocation = "0000000000000,000000000000";

		// populate the handymen spinner
		ArrayAdapter<String> tradesAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_dropdown_item,
		jobList);
		spHandyman.setAdapter(tradesAdapter);

		// Withhold Address button
		cmdWithhold.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// Toggles withholding. Turning it off restores the stored address and, if a fix
				// had been shared before, asks for the location again so the hidden status panel
				// comes back up to date.
				if (!withholdAddress) {
					// user agrees to withhold address
					withholdAddress = true;
					cmdWithhold.setImageResource(R.drawable.checked);
					txtWithhold.setTextColor(mActivity.getResources().getColor(R.color.reddish));
					relLocationStatus.setVisibility(View.GONE);

					// clear the address as it will not be used.
					txtAddress.setText("Address Withheld");
				} else {
					// user declines
					withholdAddress = false;
					cmdWithhold.setImageResource(R.drawable.unchecked);
					txtWithhold.setTextColor(mActivity.getResources().getColor(R.color.grey));
					// The panel was hidden while withholding; tryDetermineLocation makes it
					// visible again and refreshes gpsLocation.
					if (locationWasShared) tryDetermineLocation();

					// restore the address
					txtAddress.setText(getAddress());
				}
			}
		});

		// init
		wasImageTaken = false;
		// Default size label, later overwritten by loadImage; the broadcast sends "0" instead when
		// no image was taken.
		imageSize = "0Kb";

		// set default address
		txtAddress.setText(getAddress());

		// Hides the keyboard for both text fields before sliding the form away; any failure there
		// is ignored so the close still happens.
		cmdCloseBox.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Service.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(txtAddress.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(txtDetails.getWindowToken(), 0);
				} catch (Exception ex) { }
				cancelLightbox();
			}
		});




		// create path for handyman images (if it doesn't already exist - e.g. for first time)
		File file = new File(Environment.getExternalStorageDirectory().getPath(), "Handymen/Images");
		// The photo, camera output and crop paths all assume this folder exists, so it is created
		// on first use.
		if (!file.exists()) file.mkdirs();





		// cmdIsEmergency
		isEmergency = "0";
		cmdEmergency = (ImageButton) v.findViewById(R.id.cmdEmergency);
		cmdEmergency.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// Flips the flag and the button image together, so the image always matches the
				// value sent.
				if (isEmergency.equals("0")){
					cmdEmergency.setImageResource(R.drawable.emergencybutton_pressed);
					isEmergency = "1";
				} else {
					cmdEmergency.setImageResource(R.drawable.emergencybutton);
					isEmergency = "0";
				}
			}
		});






		// Broadcast Job
		ImageButton cmdBroadcast = (ImageButton) v.findViewById(R.id.cmdBroadcast);
		cmdBroadcast.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// hide keyboard
				InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Service.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtDetails.getWindowToken(), 0);


				GlobalVariables gv = new GlobalVariables();

				// The spinner shows trade names, but the request carries the matching tradeID from
				// tblTrades.
				requiredTrade = getTradeCode(spHandyman.getSelectedItem().toString().trim());
				city = spCity.getSelectedItem().toString().trim();
				userID = getUserID();
				// Withholding also resets gpsLocation to the sentinel, so a fix taken earlier is
				// not sent.
				if (!withholdAddress) {
					physicalAddress = gv.escapeText(txtAddress.getText().toString().trim());
				} else {
					physicalAddress = "Address withheld";
					gpsLocation = "0000000000000,000000000000";
				}
				jobDetails = gv.escapeText(txtDetails.getText().toString().trim());
				// Without a cropped image the photo name is "-" and the size "0", whatever
				// theImageName holds.
				if (wasImageTaken) {
					photoURL = theImageName;
				} else {
					photoURL = "-";
					imageSize  = "0";
				}
				// Both sliders are sent as their raw progress integers, e.g. a progress of 7
				// becomes "7".
				value = String.valueOf(skValue.getProgress());
				service = String.valueOf(skService.getProgress());

				// The extras are stored in the field i before validation; closeLightbox later
				// passes this same Intent on.
				i = new Intent();
				i.putExtra("requiredTrade", requiredTrade);
				i.putExtra("userID", userID);
				i.putExtra("gpsLocation", gpsLocation);
				i.putExtra("physicalAddress", physicalAddress);
				i.putExtra("jobDetails", jobDetails);
				i.putExtra("photoURL", photoURL);
				i.putExtra("value", value);
				i.putExtra("service", service);
				i.putExtra("isEmergency", isEmergency);
				i.putExtra("city", city);
				i.putExtra("isReBroadcast", "false");
				i.putExtra("imageSize", imageSize);

				CommonFunctions cf = new CommonFunctions(mActivity);
				// Needs an address or a fix. With withholding on the address is "Address
				// withheld", so this check passes. Example: empty address and no fix shows the
				// error; empty address with a shared fix passes to the details check.
				if (physicalAddress.trim().isEmpty() && gpsLocation.equals("0000000000000,000000000000")) {
					// no address or gps location
					cf.showMainErrorLightBox(mActivity, "Please enter your address or use the Share Location button!");
				}
				else if (jobDetails.trim().isEmpty()) {
					// no job description
					cf.showMainErrorLightBox(mActivity, "Please enter the details of your project! ");
				}
				else {
					// save the address to the database
					if (!withholdAddress) { saveAddress(); }

					// Leaving goes through the slide-up animation, which opens FragmentSearching
					// with i when it starts.
					closeLightbox();
				}
			}
		});


		// Take a photograph
		ImageButton cmdTakePhoto = (ImageButton) v.findViewById(R.id.cmdPhoto);
		cmdTakePhoto.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Every photo uses the same fixed name, so a new pick replaces the earlier file
				// and the broadcast sends this name as photoURL.
				theImageName = "attach_raw.jpg";

				// build the path of the temporary image
				String path = Environment.getExternalStorageDirectory().getAbsolutePath();
				path = path + "/Handymen/Images/" + theImageName;


				// remove any old image with the same name
				try {
					File oldFile = new File(path);
					// Deleting first means a cancelled pick leaves no old file that loadImage
					// could later show.
					oldFile.delete();
				} catch (Exception ex) { }


				File file = new File(path);
				// The camera writes its full-size photo to this file; the PICKED branch falls back
				// to the same path when no content Uri returns.
				Uri outputFileUri = Uri.fromFile(file);
				mImageCaptureUri = outputFileUri;

				Intent pickIntent = new Intent();
				pickIntent.setType("image/*");
				pickIntent.setAction(Intent.ACTION_GET_CONTENT);

				Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

				String pickTitle = "Select or take a new Picture";
				// One chooser offers gallery apps through pickIntent and the camera through
				// EXTRA_INITIAL_INTENTS; both results come back as PICKED.
				Intent chooserIntent = Intent.createChooser(pickIntent, pickTitle);
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePhotoIntent });
				try {
					// Started on the fragment, so the result reaches this fragment's
					// onActivityResult; a failure to start is only logged.
					startActivityForResult(chooserIntent, PICKED);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});




		// Get location Button
		ImageButton cmdShareLocation = (ImageButton) v.findViewById(R.id.cmdShare);
		cmdShareLocation.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// cmdShareLocation has been pressed

				tryDetermineLocation();

			}


		});






		// see full image
		img.setOnClickListener(new OnClickListener() {

			// Opens the preview full screen; the bitmap is handed over through a static field in
			// GlobalVariables, not through the Intent.
			@Override public void onClick(View view) {

				// get the image
				Bitmap bitmap = ((BitmapDrawable) img.getDrawable()).getBitmap();


				GlobalVariables.displayBitmap = bitmap;

				// open the imageviewer
				Intent i = new Intent();
				i.putExtra("name", "Image Attachment");
				i.putExtra("title", "This image will be seen by potential tradesmen.");

				CommonFunctions cf = new CommonFunctions(mActivity);
				cf.showTeamImageViewer(mActivity, i);
			}

		});

		// close image and clear data
		cmdCloseImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clears the attachment state so the next broadcast sends "-" as photoURL; the
				// file itself stays on disk.
				wasImageTaken = false;

				try {
					InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Service.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(txtAddress.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(txtDetails.getWindowToken(), 0);
				} catch (Exception ex) { }

				// clear the fields
				RelativeLayout relImages = (RelativeLayout) mActivity.findViewById(R.id.relSearchImages);
				relImages.setVisibility(View.GONE);
				ImageView img = (ImageView) mActivity.findViewById(R.id.imgSearchPicPreview);
				img.setImageResource(R.drawable.place_holder);
				photoURL = "-";
				theImageName = "-";
			}
		});


		return v;
	}



	@Override
	public void onPause() {
		super.onPause();

		// save the spinner position
		GlobalVariables.broadcastSpinnerIndex = spHandyman.getSelectedItemPosition();

		// save the share location boolean
		GlobalVariables.wasLocationShared = locationWasShared;
	}

	@Override
	public void onResume() {
		super.onResume();

		// restore the spinner position
		spHandyman.setSelection(GlobalVariables.broadcastSpinnerIndex, false);


		// try to restore location if it was previously selected
		if (GlobalVariables.wasLocationShared) {
			// Location is only re-queried, never restored from a stored value; if the client has
			// not connected yet, this takes the settings path.
			tryDetermineLocation();
		}


	}



	/**
	 * Uses only the last known fix and never requests updates. getLastLocation needs a connected
	 * mGoogleApiClient; before it connects there is no fix. When no fix exists, the location
	 * request built here serves only to ask Play Services whether settings must change.
	 */
	public void tryDetermineLocation() {

		// attempt to get the location


		mLastLocation = mGoogleApiClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) : null;
		// The status panel shows for either outcome, with success or failure styling.
		relLocationStatus.setVisibility(View.VISIBLE);

		if (mLastLocation != null) {
			// location found, save to gps location field

			mLatitude = String.valueOf(mLastLocation.getLatitude());
			mLongitude = String.valueOf(mLastLocation.getLongitude());
			// Stored as "lat, lon" with a comma and space, e.g. "51.5, -0.12", the format sent as
			// gpsLocation.
			gpsLocation = mLatitude + ", " + mLongitude;

			locationWasShared = true;
			txtLocStatus.setText("Location acquired successfully");
			relLocationStatus.setBackgroundResource(R.drawable.shape_location_found);
			imgLocStatus.setImageResource(R.drawable.blue_location);
			txtLocStatus.setTextColor(mActivity.getResources().getColor(R.color.locationBlueLiter));

		}
		else {
			// location not found

			txtLocStatus.setText("Location unavailable. Please switch on the GPS Location Service and try again!");
			relLocationStatus.setBackgroundResource(R.drawable.shape_location_failed);
			imgLocStatus.setImageResource(R.drawable.red_location);
			txtLocStatus.setTextColor(mActivity.getResources().getColor(R.color.locationRed));

			// get needed information to turn on location service
			locationWasShared = false;
			// With no fix, a high-accuracy request is built only to ask Play Services whether
			// location settings need changing, which may show the resolution dialog.
			createLocationRequest();
			LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
			builder.addLocationRequest(mLocationRequest);
			builder.setAlwaysShow(true);
			mLocationSettingsRequest = builder.build();

			checkLocationSettings();
		}

	}

	public void setLocationStatusGraphic (String status) {
	}


	/**
	 * Check if the device's location settings are adequate for the app's needs using the
	 * {@link com.google.android.gms.location.SettingsApi#checkLocationSettings(GoogleApiClient,
	 * LocationSettingsRequest)} method, with the results provided through a {@code PendingResult}.
	 */
	protected void checkLocationSettings() {
		// Needs mLocationSettingsRequest built first; both callers build it just before calling.
		// The answer arrives asynchronously in onResult.
		PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient,
		mLocationSettingsRequest);
		result.setResultCallback(this);
	}


	/**
	 * The callback invoked when
	 * {@link com.google.android.gms.location.SettingsApi#checkLocationSettings(GoogleApiClient,
	 * LocationSettingsRequest)} is called. Examines the
	 * {@link com.google.android.gms.location.LocationSettingsResult} object and determines if
	 * location settings are adequate. If they are not, begins the process of presenting a location
	 * settings dialog to the user.
	 */
	@Override public void onResult(LocationSettingsResult locationSettingsResult) {
		final Status status = locationSettingsResult.getStatus();
		locationSettingsResult.getLocationSettingsStates();
		switch (status.getStatusCode()) {
			case LocationSettingsStatusCodes.SUCCESS:
				// All location settings are satisfied. The client can initialize location
				// requests here.
				Toast.makeText(mActivity, "SUCCESS", Toast.LENGTH_SHORT).show();
			break;
			case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

				// Location settings are not satisfied. But could be fixed by showing the user
				// a dialog.
				Toast.makeText(mActivity, "RESOLUTION_REQUIRED", Toast.LENGTH_SHORT).show();
				try {
					// Show the dialog by calling startResolutionForResult(),
					// and check the result in onActivityResult().
					status.startResolutionForResult(mActivity, REQUEST_CHECK_SETTINGS);
				} catch (IntentSender.SendIntentException e) {
					// Ignore the error.
				}
			break;
			case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
				// Location settings are not satisfied. However, we have no way to fix the
				// settings so we won't show the dialog.
				Toast.makeText(mActivity, "SETTINGS_CHANGE_UNAVAILABLE", Toast.LENGTH_SHORT).show();
			break;
		}
	}





	public void initPlayServices() {
		// Only one client is ever built, so onStart and onStop connect and disconnect the same
		// instance.
		if (mGoogleApiClient == null) {
			// build a GoogleApiClient
			mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
		}
	}

	protected void createLocationRequest() {
		mLocationRequest = new LocationRequest();
		// Intervals are in milliseconds: 10 s normal and 5 s fastest. No updates are requested
		// with it; it only describes the need in the settings check.
		mLocationRequest.setInterval(10000);
		mLocationRequest.setFastestInterval(5000);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}


	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

		// Animates the transaction on "getView().startAnimation(animation)"

		Animation animation = super.onCreateAnimation(transit, enter, nextAnim);

		// During a fragment transition the view is drawn on a hardware layer, and the layer is
		// dropped when the animation ends.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (animation == null && nextAnim != 0) {
				// Loads the transaction's animation resource when the superclass gave none and an
				// ID was supplied.
				animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			}

			if (animation != null) {
				getView().setLayerType(View.LAYER_TYPE_HARDWARE, null);

				animation.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						getView().setLayerType(View.LAYER_TYPE_NONE, null);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
			}
		}
		return animation;
	}


	public void saveAddress() {
		// saves the new address in the database:

		// is the user signed in?
		CommonFunctions cf = new CommonFunctions(mActivity);
		// Only a signed-in "user" gets the address stored, so the next visit prefills it through
		// getAddress.
		if (cf.getUserType().equals("user")) {
			// signed in

			// update the address in the database
			ContentValues insertValues = new ContentValues();
			insertValues.put("physAddress", physicalAddress);
			DBHelper helper = new DBHelper(mActivity);
			SQLiteDatabase database = helper.getReadableDatabase();
			// With a null where clause the update writes physAddress into every row of
			// tblUserDetails.
			database.update("tblUserDetails", insertValues, null, null);
			database.close();

		}
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}


	/**
	 * Reads userID from the first row of tblUserDetails and expects at least one row to exist.
	 */
	public String getUserID() {
		String id;
		DBHelper helper = new DBHelper(mActivity);
		SQLiteDatabase database = helper.getReadableDatabase();
		Cursor c = database.rawQuery("SELECT * FROM tblUserDetails", null);
		c.moveToFirst();
		id = c.getString(c.getColumnIndex("userID"));
		c.close();
		database.close();
		return id.trim();
	}


	public String getAddress() {
		String address;
		DBHelper helper = new DBHelper(mActivity);
		SQLiteDatabase database = helper.getReadableDatabase();
		Cursor c = database.rawQuery("SELECT * FROM tblUserDetails", null);
		c.moveToFirst();
		address = c.getString(c.getColumnIndex("physAddress"));

		// the physical address database field sometimes contains a 0,
		// which is treated as an empty address.
		if (address.trim().equals("0")) { address = address.replace("0", ""); }

		c.close();
		database.close();
		return address.trim();
	}



	public String getTradeCode (String tradeName) {
		String tradeCode;
		DBHelper helper = new DBHelper(mActivity);
		SQLiteDatabase database = helper.getReadableDatabase();

		// search for a match in the database
		Cursor c = database.rawQuery("SELECT * FROM tblTrades WHERE tradeName = ?", new String[] { tradeName });
		c.moveToFirst();
		tradeCode = c.getString(c.getColumnIndex("tradeID"));
		c.close();
		database.close();

		return tradeCode;

	}






	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Activity app = getActivity();

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {

				// The crop writes to the theImageName path, so loadImage reads the file from there
				// rather than from the returned extras.
				case CROPPED:

					Bundle extras = data.getExtras();
					if (extras != null) {

						// display the image
						loadImage();
						// Posting waits until layout has run after relImages became visible, so
						// getBottom gives the new position for the scroll.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, relImages.getBottom());
							}
						});


					}
				break;


				// The source is a content Uri from a gallery app, or the fixed file when none
				// comes back, as with the camera writing to EXTRA_OUTPUT.
				case PICKED:

					// get the original path to the image
					Uri pickedImage = null;
					try {
						// A null data Intent throws here; the exception is caught and pickedImage
						// stays null, which picks the file fallback.
						pickedImage = data.getData();
					} catch (Exception ex) {
					}


					// original path
					String path = Environment.getExternalStorageDirectory().getAbsolutePath();
					path = path + "/Handymen/Images/" + theImageName;


					File file = new File(path);
					Uri outputFileUri = Uri.fromFile(file);


					// Let's read picked image path using content resolver
					String imagePath = "";
					if (pickedImage == null) {
						imagePath = path;
					} else {
						try {
							OpenFilesPath openFilePath = new OpenFilesPath();
							// Turns the content Uri into a file path for CropImage; any failure
							// falls back to the fixed file path.
							imagePath = openFilePath.getPath(mActivity, pickedImage);
						} catch (Exception ex) {
							imagePath = path;
						}

					}




					// get the destination of the image
					path = Environment.getExternalStorageDirectory().getAbsolutePath();
					// The destination is the same fixed file, so the crop overwrites the raw photo
					// with the cropped one.
					path = path + "/Handymen/Images/" + theImageName;




					// crop
					Intent intent = new Intent(mActivity, CropImage.class);
					// Asks CropImage for a 400 by 400 square (aspect 1:1), written to a file
					// rather than returned as data.
					intent.putExtra("outputX", 400);
					intent.putExtra("outputY", 400);
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("scale", true);
					intent.putExtra("return-data", false);
					// The output path goes under both keys so CropImage finds it under either.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, path);
					intent.putExtra("output", path);
					intent.putExtra("image-path", imagePath);
					startActivityForResult(intent, CROPPED);
				break;


			}
		} else {
			// Any cancelled or failed result, from the picker or the crop, drops the pending image
			// name back to the "-" sentinel. The earlier photo was deleted when the pick began, so
			// it is no longer shown or sent either.
			theImageName = "-";
			wasImageTaken = false;
			relImages.setVisibility(View.GONE);
		}

	}


	/**
	 * Builds "<userID>_<milliseconds>.jpg", e.g. "42_123456.jpg" for user 42.
	 */
	public String getFilename() {
		CommonFunctions cf = new CommonFunctions(mActivity);
		return cf.getUserID() + "_" + System.currentTimeMillis() + ".jpg";
	}

	/**
	 * Passes the Uri straight to CommonFunctions.getRealPathFromURI.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		CommonFunctions cf = new CommonFunctions(mActivity);
		return cf.getRealPathFromURI(contentUri);
	}





	/**
	 * Decodes the cropped file, shows its size and preview, and records imageSize and
	 * wasImageTaken for the broadcast. Any exception is shown as a toast, and both fields then
	 * keep their earlier values.
	 */
	public void loadImage() {

		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		path = path + "/Handymen/Images/" + theImageName;

		try {
			Bitmap bmp = BitmapFactory.decodeFile(path);

			// get size and display
			File f = new File(path);
			String fileSize = CommonFunctions.getFileSize(f);
			TextView txtPicSize = (TextView) v.findViewById(R.id.txtPicSize);
			txtPicSize.setText(fileSize);

			// The same size text that is displayed is sent as imageSize.
			imageSize = fileSize;
			wasImageTaken = true;

			// ensure the image is visible
			relImages = (RelativeLayout) mActivity.findViewById(R.id.relSearchImages);
			relImages.setVisibility(View.VISIBLE);


			// display the image
			ImageView img = (ImageView) mActivity.findViewById(R.id.imgSearchPicPreview);
			img.setImageBitmap(bmp);

		} catch (Exception ex) {
			Toast.makeText(mActivity, ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}


	public void closeLightbox(){
		// The transaction runs in onAnimationStart, so FragmentSearching slides in while this view
		// slides out, and this fragment is removed at that moment too.
		Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.slideup_off_linear);
		animation.setAnimationListener(new AnimationListener() {

			@Override public void onAnimationEnd(Animation animation) {
			}

			@Override public void onAnimationRepeat(Animation arg0) {
			}

			@Override public void onAnimationStart(Animation animation) {

				// Open FragmentSearching
				FragmentManager fragmentManager = ((MainActivity) mActivity).getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				// Hands over the Intent i built by the broadcast listener.
				FragmentSearching fragSearch = new FragmentSearching(i);
				fragmentTransaction.setCustomAnimations(R.anim.slideup_linear, 0, R.anim.slideup_linear, 0);
				fragmentTransaction.add(R.id.relFragChild, fragSearch, "Search");
				fragmentTransaction.commit();


				// Remove FragNewBroadcast
				getActivity().getSupportFragmentManager().beginTransaction().remove(FragmentNewBroadcast.this).commit();

			}
		});
		getView().startAnimation(animation);
	}



	public void cancelLightbox(){
		// Removal waits for onAnimationEnd so the slide-down plays in full; the lightbox
		// background is removed when it starts.
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slidedown_info);
		animation.setAnimationListener(new AnimationListener() {

			@Override public void onAnimationEnd(Animation arg0) {

				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.setCustomAnimations(R.anim.slidedown_info, 0, R.anim.slidedown_info, 0);
				fragmentTransaction.remove(FragmentNewBroadcast.this).commit();
			}

			@Override public void onAnimationRepeat(Animation arg0) {
			}

			@Override public void onAnimationStart(Animation animation) {

				GlobalVariables gv = new GlobalVariables();
				gv.removeBackOfLightBox(getActivity());
			}
		});
		getView().startAnimation(animation);
	}









	@Override public void onConnected(Bundle connectionHint) {
		// Runs a settings check on every connect and caches the coordinates, but leaves
		// gpsLocation and locationWasShared alone; only tryDetermineLocation sets those.
		mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		createLocationRequest();
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
		builder.addLocationRequest(mLocationRequest);
		builder.setAlwaysShow(true);
		mLocationSettingsRequest = builder.build();

		checkLocationSettings();
		if (mLastLocation != null) {
			mLatitude = String.valueOf(mLastLocation.getLatitude());
			mLongitude = String.valueOf(mLastLocation.getLongitude());
		}
	}

	@Override public void onConnectionSuspended(int i) {
	}

	@Override public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
	}

	@Override public void onStart() {
		// connect() is asynchronous, so a tryDetermineLocation call from onResume may run before
		// onConnected and find no fix.
		mGoogleApiClient.connect();

		super.onStart();
	}

	@Override public void onStop() {
		// Disconnecting in onStop matches the connect in onStart; the client itself is kept for
		// the next start.
		mGoogleApiClient.disconnect();
		super.onStop();
	}
}
