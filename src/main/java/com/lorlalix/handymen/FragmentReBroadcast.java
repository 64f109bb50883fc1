/*
 * A form for editing and re-sending a job that was broadcast before. onCreateView binds the views,
 * fills them from the saved tblMyBroadcasts row for the jobID in the argument intent, and wires
 * the withhold, emergency, photo, location and broadcast buttons. A photo goes through two
 * activity results: the chooser returns PICKED, which starts CropImage, whose CROPPED result makes
 * loadImage show the file named by theImageName under Handymen/Images. Location comes from a
 * GoogleApiClient that is built in onCreateView, connected in onStart and disconnected in onStop.
 * Broadcast checks the form, packs it into the intent field i, and closeLightbox hands that intent
 * to a new FragmentSearching while removing this fragment.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class FragmentReBroadcast extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult>{

	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    /**
     * Request code for startResolutionForResult, which is started on the activity, so its result
     * goes to the activity rather than to this fragment's onActivityResult.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1;

	ImageView imgLocStatus;
	TextView txtLocStatus;

	/**
	 * Becomes true only when tryDetermineLocation gets a fix; clearing the withhold option reads
	 * the location again only while this is true.
	 */
	boolean locationWasShared;

	GoogleApiClient mGoogleApiClient;

	/**
	 * Holds either "lat, lon" or the all-zero placeholder; the broadcast check compares against
	 * that exact placeholder text.
	 */
	String gpsLocation;

	private Uri outputFileUri;
	Activity mActivity;

	Location mLastLocation;

	String mLatitude;
	String mLongitude;
	LocationRequest mLocationRequest;
	/**
	 * Request codes for the activities this fragment starts: PICKED for the image chooser and
	 * CROPPED for CropImage.
	 */
	final int CROPPED = 3;
	final int PICKED = 4;
	Uri mImageCaptureUri;
	MainActivity.MyPageAdapter pageAdapter;
	Spinner spHandyman, spCity;
	/**
	 * isEmergency holds "0" or "1" and is loaded from the saved job; the emergency button calls
	 * equals on it, so loadExistingData must run first.
	 */
	String requiredTrade, userID, physicalAddress, jobDetails, city, isEmergency;
	String photoURL;
	String value, service;
	View v;

    protected LocationSettingsRequest mLocationSettingsRequest;

	ArrayList<String> jobList;
	ImageButton cmdEmergency;
	SeekBar skValue, skService;
	EditText txtDetails, txtAddress;
	/**
	 * File name under Handymen/Images, or "-" when there is no image; the broadcast sends it as
	 * photoURL.
	 */
	String theImageName = "-";
	String imageSize;
	/**
	 * wasImageTaken decides whether the broadcast sends theImageName or "-"; withholdAddress
	 * replaces the address and location with fixed values.
	 */
	boolean withholdAddress, wasImageTaken;
	/**
	 * Holds the incoming intent with jobID until a broadcast replaces it with the outgoing one
	 * that closeLightbox passes on.
	 */
	Intent i;
	RelativeLayout relImages, relImgSize, relLocationStatus;
	
	/**
	 * The intent passed in must carry "jobID"; onCreateView reads it before the field is replaced
	 * by the outgoing broadcast intent. It is also kept in the arguments, so a fragment re-created
	 * through the empty constructor gets it back.
	 */
	public FragmentReBroadcast(Intent intent) {
		  super();
		  i = intent;
		  Bundle args = new Bundle();
		  args.putParcelable("intent", intent);
		  setArguments(args);
		}
	
	public FragmentReBroadcast() { }
	
	public static final FragmentReBroadcast newInstance(String message)
	{
		return null;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		 // The root view is kept in v so later methods such as loadExistingData and loadImage can
		 // find views after this method returns.
		 v = inflater.inflate(R.layout.activity_search, container, false);		 		
		 
		 locationWasShared = false;
		 
		 // Builds the location client only; it uses mActivity from onAttach, and the connection is
		 // made later in onStart.
		 initPlayServices();
		 
	        
        ImageButton cmdCloseBox = (ImageButton) v.findViewById(R.id.ImageButton10);
        
        CommonFunctions cf = new CommonFunctions(mActivity);
        
        // These trade names fill the trade spinner; getIndexOfSpinnerItem later searches the same
        // list.
        jobList = cf.getTradeList();
        
        relLocationStatus = (RelativeLayout) v.findViewById(R.id.relLocationStatus);
        txtLocStatus = (TextView) v.findViewById(R.id.txtLocStatus);
        imgLocStatus = (ImageView) v.findViewById(R.id.imgLocationStatus);
        spHandyman = (Spinner) v.findViewById(R.id.spnHandymen);
        spCity = (Spinner) v.findViewById(R.id.spnCity);
        txtAddress = (EditText) v.findViewById(R.id.editText10);
        txtDetails = (EditText) v.findViewById(R.id.EditText010);
        skValue = (SeekBar) v.findViewById(R.id.seekBar1);
        skService = (SeekBar) v.findViewById(R.id.SeekBar01);
        cmdEmergency = (ImageButton) v.findViewById(R.id.cmdEmergency);
        relImages = (RelativeLayout) v.findViewById(R.id.relSearchImages);
        relImgSize = (RelativeLayout) v.findViewById(R.id.relImgSize);
        final ImageButton cmdWithhold = (ImageButton) v.findViewById(R.id.cmdWithhold);
        final TextView txtWithhold = (TextView) v.findViewById(R.id.txtWithhold);
        
        txtDetails.setImeOptions(EditorInfo.IME_ACTION_DONE);
        
        // Placeholder meaning no location has been shared
        gpsLocation = "0000000000000,000000000000";
        
        // The adapter must be set before loadExistingData runs, because that method selects by
        // position; with no adapter the count is 0 and index 0 is chosen.
        ArrayAdapter<String> tradesAdapter = (new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_dropdown_item, jobList));
		spHandyman.setAdapter(tradesAdapter);

		cmdWithhold.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {
            	 if (!withholdAddress)
            	 {
            		     withholdAddress = true;
            		     cmdWithhold.setImageResource(R.drawable.checked);
                         txtWithhold.setTextColor(mActivity.getResources().getColor(R.color.reddish));
                         relLocationStatus.setVisibility(View.GONE);
                         // While withheld the broadcast ignores this field and sends its own text,
                         // so the wording shown here does not reach the saved job.
                         txtAddress.setText("Address Withheld");
            	 }
            	 else
            	 {
            		     withholdAddress = false;
            		     cmdWithhold.setImageResource(R.drawable.unchecked);
                         txtWithhold.setTextColor(mActivity.getResources().getColor(R.color.grey));
                         // Reading the location again restores a fresh gpsLocation, because the
                         // broadcast clears it while the address is withheld; the profile address
                         // then replaces whatever the job had loaded.
                         if (locationWasShared)
                         {
                         tryDetermineLocation();
                         }
                         txtAddress.setText(getAddress());
            	 }
            }
        });	
		
		wasImageTaken = false;
		imageSize = "";
		
		// Fills the profile address first; loadExistingData below overwrites it with the job's
		// saved address, so the job's value is the one that shows.
		txtAddress.setText(getAddress());
		 
        cmdCloseBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	cancelLightbox();
               
            }
        });	
                
        // Reading the intent from the arguments works both after the Intent constructor and after
        // the fragment is re-created; the jobID extra must be present, since loadExistingData
        // trims it.
        i = getArguments().getParcelable("intent");
        final String jobID = i.getStringExtra("jobID");                   
        // This runs only after all the view fields above are bound, because it writes the
        // spinners, text fields, seek bars and emergency button.
        loadExistingData(jobID);
        
        // Makes sure the folder exists where the camera output and the cropped image are written.
        File storageDir = new File(
        		Environment.getExternalStorageDirectory().getPath(),
                "Handymen/Images");
        
        if (!storageDir.exists())
        {
        	storageDir.mkdirs();
        }

        
        final ImageButton cmdBroadcast = (ImageButton) v.findViewById(R.id.cmdBroadcast);
        
        cmdBroadcast.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	// Hides the keyboard before the form is read and the lightbox slides away.
            	InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            	imm.hideSoftInputFromWindow(txtDetails.getWindowToken(), 0);
            	
            	GlobalVariables gv = new GlobalVariables();
            	                       
                // The spinner shows trade names, but the job stores the trade ID, so the name is
                // turned into a code through tblTrades.
                requiredTrade = getTradeCode(spHandyman.getSelectedItem().toString().trim());
                city = spCity.getSelectedItem().toString().trim();
                userID = getUserID();
                // When withheld, coordinates shared earlier are also dropped by resetting
                // gpsLocation to the placeholder.
                if (!withholdAddress)
                {
                physicalAddress = gv.escapeText(txtAddress.getText().toString().trim());
                }
                else
                {
                physicalAddress = "Address withheld";
                gpsLocation = "0000000000000,000000000000";
                }
                jobDetails = gv.escapeText(txtDetails.getText().toString().trim());
                
                
                // With no image, "-" is sent as the photo and the size is set to "0".
                if (wasImageTaken)
                {
                photoURL = theImageName;
                }
                else
                {
                	photoURL = "-";
                	imageSize = "0";
                }
                
                // The seek bar positions are sent as text, for example progress 4 becomes "4".
                value = String.valueOf(skValue.getProgress());
                service = String.valueOf(skService.getProgress());
                
                // The new intent replaces the incoming one, so later code reading i sees the
                // broadcast data and no longer sees jobID.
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
                // The original jobID goes out under isReBroadcast, which marks this as a re-send
                // of that job.
                i.putExtra("isReBroadcast", jobID);
                i.putExtra("city", city);
                
            	CommonFunctions cf = new CommonFunctions(mActivity);
                
                // There must be an address or a shared location: an empty address with the
                // placeholder fails, while an empty address with "12.3, 45.6" passes. A withheld
                // address is never empty, so it passes.
                if (physicalAddress.trim().isEmpty() && gpsLocation.equals("0000000000000,000000000000"))
                {
                	cf.showMainErrorLightBox(mActivity, "Please enter your address or use the Share Location button!");
                }
                else if (jobDetails.trim().isEmpty())
                {
                	cf.showMainErrorLightBox(mActivity, "Please enter the details of your project! ");
                }
                else
                {
                	// The typed address is written back to the profile only when it was not
                	// withheld, so "Address withheld" is never saved there.
                	if (!withholdAddress)
                	{
                	saveAddress();
                	}
                	closeLightbox();
                }

            }
        });
		
		cmdEmergency.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Switches between "0" and "1" and keeps the button image matching the flag.
            	if (isEmergency.equals("0"))
            	{
            		cmdEmergency.setImageResource(R.drawable.emergencybutton_pressed);
            		isEmergency = "1";
            	}
            	else
            	{
            		cmdEmergency.setImageResource(R.drawable.emergencybutton);
            		isEmergency = "0";
            	}
            
            }
        });
		
		final ImageButton cmdTakePhoto = (ImageButton) v.findViewById(R.id.cmdPhoto);
		
		 cmdTakePhoto.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	        	 				
					// The file name is chosen before the chooser opens. onActivityResult and
					// loadImage rebuild the same path from theImageName, so it must not change
					// until the crop result is back; a cancel restores the shown image's name.
					theImageName = getFilename();
					
					String path =  Environment.getExternalStorageDirectory().getAbsolutePath();
					path += "/Handymen/Images/"+ theImageName;
					File file = new File(path);
			        Uri outputFileUri = Uri.fromFile(file);
			        
					mImageCaptureUri = outputFileUri;
					
					Intent intent = new Intent();

					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);

					// Camera capture offered alongside the picker; it writes to the chosen file
					Intent takePhotoIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

					String pickTitle = "Select or take a new Picture";
					Intent chooserIntent = Intent.createChooser(intent,
							pickTitle);

					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
							new Intent[] { takePhotoIntent });

					// The chooser result comes back to this fragment's onActivityResult as PICKED.
					startActivityForResult(chooserIntent, PICKED);
	                    
	            }
	        });
	        
		ImageButton cmdShareLocation = (ImageButton) v
				.findViewById(R.id.cmdShare);

		cmdShareLocation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				tryDetermineLocation();
			}
		});

		final ImageView img = (ImageView) v.findViewById(R.id.imgSearchPicPreview);
		img.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				// The image is handed to the viewer through the static GlobalVariables field, and
				// the intent carries only the labels. The cast assumes the preview's drawable is a
				// BitmapDrawable.
				Bitmap bitmap = ((BitmapDrawable) img.getDrawable()).getBitmap();
				GlobalVariables.displayBitmap = bitmap;
				Intent i = new Intent();
				i.putExtra("name", "Image Attachment");
				i.putExtra("title", "This image will be seen by potential tradesmen.");
				
				CommonFunctions cf = new CommonFunctions(mActivity);
				cf.showTeamImageViewer(mActivity, i);

			}
		});
		
        final ImageButton cmdCloseImage = (ImageButton) v.findViewById(R.id.cmdCloseImage);
        cmdCloseImage.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Both names go back to "-", so a later broadcast sends no photo and a cancelled
            	// pick falls back to "-".
            	wasImageTaken = false;
            	RelativeLayout relSearchImages = (RelativeLayout) mActivity.findViewById(R.id.relSearchImages);
            	relSearchImages.setVisibility(View.GONE);
            	ImageView imgSearch = (ImageView) mActivity.findViewById(R.id.imgSearchPicPreview);
            	imgSearch.setImageResource(R.drawable.place_holder);
            	photoURL = "-";
            	theImageName = "-";
            }
        });
        
	return v;
    }
	
	/**
	 * Only a "user" account saves an address. The update has no where clause, so physAddress is
	 * written to every row of tblUserDetails, and getAddress reads it back from the first row.
	 */
	public void saveAddress()
	{
		CommonFunctions cf = new CommonFunctions(mActivity);
		
		if (cf.getUserType().equals("user"))
		{
     		ContentValues insertValues = new ContentValues();	 
     	    insertValues.put("physAddress", physicalAddress);
     	    
			DBHelper myDB = new DBHelper(mActivity);
			SQLiteDatabase database = myDB.getReadableDatabase();
     	    database.update("tblUserDetails", insertValues, null, null);
     	    database.close();
		}
		
        
	}

	/**
	 * mActivity is set here, and every helper and handler uses it, so none of them can run before
	 * the fragment is attached.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}
	
	/**
	 * Reads the job whose _id matches the given ID and loads it into the form. The row must exist:
	 * the result of moveToFirst is not checked, so with no match the getString calls fail.
	 */
	public void loadExistingData(String jobID)
	{
		DBHelper myDB = new DBHelper(mActivity);
		SQLiteDatabase database = myDB.getReadableDatabase();
        
        String selectQuery = "SELECT * FROM tblMyBroadcasts WHERE _id = ?";
        		
		Cursor c = database.rawQuery(selectQuery, new String[] { jobID.trim() });	       
		
		c.moveToFirst();
		String trade = c.getString(c.getColumnIndex("trade"));
		String city = c.getString(c.getColumnIndex("city"));
		String address = c.getString(c.getColumnIndex("address"));
		String location = c.getString(c.getColumnIndex("location"));
		String value = c.getString(c.getColumnIndex("value"));
		String service = c.getString(c.getColumnIndex("service"));
		String problem = c.getString(c.getColumnIndex("problem"));
		String pic = c.getString(c.getColumnIndex("pic"));
		isEmergency = c.getString(c.getColumnIndex("isEmergency"));
		c.close();
		
		database.close();
        
		// The stored trade ID is turned into a name, and that name into a spinner position.
		String tradeName = getTradeName(trade);
		   
		spHandyman.setSelection(getIndexOfSpinnerItem(tradeName));
		spCity.setSelection(getIndexOfCitySpinnerItem(city));
		// A re-broadcast keeps the saved coordinates unless the user shares the location again or
		// withholds the address.
		gpsLocation = location;
		txtAddress.setText(address);
		txtDetails.setText(problem);
		photoURL = pic;
		// Setting both names lets a cancelled pick in onActivityResult go back to the saved
		// picture.
		theImageName = pic;
		
		// A saved picture is shown from the server; the size row is hidden because there is no
		// local file to measure, and wasImageTaken makes the broadcast send the same name again.
		if (!photoURL.equals("-"))
		{
				displayJobImage(photoURL, "");
				relImgSize.setVisibility(View.GONE);
				wasImageTaken = true;
		}
		
		if (isEmergency.equals("0"))
		{
			cmdEmergency.setImageResource(R.drawable.emergencybutton);
		}
		else
		{
			cmdEmergency.setImageResource(R.drawable.emergencybutton_pressed);
		}
		
		// The values are stored as text and may be decimals, so they are rounded: "3.6" gives 4.
		// Math.round returns a long here, which is cast to int.
		skService.setProgress((int)Math.round(Double.valueOf(service)));
		skValue.setProgress((int)Math.round(Double.valueOf(value)));
		
		  // A withheld address is recognised by the exact text "Address withheld", the text the
		  // broadcast handler sends.
		  if (address.equals("Address withheld"))
	      {
	      	     withholdAddress = true;
	      }
	      else
	      {
	      	     withholdAddress = false;
	      }
	      
	        // Looked up again because the views found in onCreateView were local variables.
	        final ImageButton cmdWithhold = (ImageButton) v.findViewById(R.id.cmdWithhold);
	        final TextView txtWithhold = (TextView) v.findViewById(R.id.txtWithhold);
	        
	        if (withholdAddress)
	        {
	        	     cmdWithhold.setImageResource(R.drawable.checked);
	                 txtWithhold.setTextColor(mActivity.getResources().getColor(R.color.reddish));
	        }
	        else
	        {
	        	    cmdWithhold.setImageResource(R.drawable.unchecked);
	                txtWithhold.setTextColor(mActivity.getResources().getColor(R.color.grey));
	        }
		                      
	}
	
	/**
	 * Loads the picture from the attachment link plus its name. Picasso does this in the
	 * background, shows the loading image while waiting or on error, and scales it to 400 by 400.
	 * The size label is cleared.
	 */
	public void displayJobImage(String imageName, String imageSize)
    {
            String imgURL = GlobalVariables.attachmentPicDownloadLink + imageName;
            
            relImages.setVisibility(View.VISIBLE);
            final ImageView img = (ImageView) v.findViewById(R.id.imgSearchPicPreview);
            
            
            Picasso.with(mActivity).load(imgURL)
            .placeholder(R.drawable.loading_image)
            .error(R.drawable.loading_image)
           
            .resize(400, 400)
            .into(img);
            
            final TextView txtPicSize = (TextView) v.findViewById(R.id.txtPicSize);
            txtPicSize.setText("");
    }
	
	/**
	 * Compares each trade spinner item with the title, both trimmed, and returns the first match;
	 * when there is no match it returns 0, so an unknown trade selects the first item.
	 */
	public int getIndexOfSpinnerItem(String title)
	{
		int items = spHandyman.getCount();
		int index = 0;
		
		for (int x = 0; x < items; x ++)
		{
			String currentItem = spHandyman.getItemAtPosition(x).toString().trim();
			
			if (currentItem.equals(title.trim()))
			{
				index = x;
				break;
			}
		}
		
		return index;
	}
	
/**
 * Same search over the city spinner; an unknown city also gives position 0.
 */
public int getIndexOfCitySpinnerItem(String title)
{
	int items = spCity.getCount();
	
	int index = 0;
	
	for (int x = 0; x < items; x ++)
	{
		String currentItem = spCity.getItemAtPosition(x).toString().trim();
		
		if (currentItem.equals(title.trim()))
		{
			index = x;
			break;
		}
	}
	
	return index;
}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Returns the trimmed userID from the first row of tblUserDetails; the table must have a row.
	 */
	public String getUserID()
	{
		DBHelper myDB = new DBHelper(mActivity);
		SQLiteDatabase database = myDB.getReadableDatabase();
        
        String selectQuery = "SELECT * FROM tblUserDetails";
        		
		Cursor c = database.rawQuery(selectQuery, null);	       
		
		c.moveToFirst();
		String id = c.getString(c.getColumnIndex("userID"));
		c.close();
		
		database.close();
        
		return id.trim();
	}	
	
	/**
	 * Turns a trade name into its tradeID with a parameterised query; the name must exist in
	 * tblTrades or reading the cursor fails.
	 */
	public String getTradeCode(String tradeName)
	{
		DBHelper myDB = new DBHelper(mActivity);
		SQLiteDatabase database = myDB.getReadableDatabase();
        
        String selectQuery = "SELECT * FROM tblTrades WHERE tradeName = ?";
        
        		
		Cursor c = database.rawQuery(selectQuery, new String[] { tradeName });	       
		
		c.moveToFirst();
		String tradeCode = c.getString(c.getColumnIndex("tradeID"));
		c.close();
		
		database.close();
        
		return tradeCode;
	}
	
/**
 * Turns a trade ID into its display name; the trimmed ID is placed straight into the query text
 * and must match a row.
 */
public String getTradeName(String tradeCode)
{
	DBHelper myDB = new DBHelper(mActivity);
	SQLiteDatabase database = myDB.getReadableDatabase();
    
    String selectQuery = "SELECT * FROM tblTrades WHERE tradeID = "  +   tradeCode.trim();
    
    		
	Cursor c = database.rawQuery(selectQuery, null);	       
	
	c.moveToFirst();
	String tradeName = c.getString(c.getColumnIndex("tradeName"));
	c.close();
	
	database.close();
    
	return tradeName;
}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only successful results are handled; a cancelled pick or crop takes back the name of
		// the image shown, photoURL, so the current image state stays as it was.
		if (resultCode == mActivity.RESULT_OK) {

			switch (requestCode) {
			case CROPPED:
				// The crop result's extras are only checked for null; the image itself is read
				// from the output file named by theImageName.
				Bundle extras = data.getExtras();

				if (extras != null)
				{
					loadImage();	   
					
				} else {

					return;
				}
				


				break;

	
			case PICKED: {

				// A camera capture may return no URI, and data can even be null; the try turns
				// both cases into a null URI, which then falls back to the expected file path.
				Uri tempUri = null;

				try {

					tempUri = data.getData();
				}

				catch (Exception ex) {

				}

				String path = Environment
						.getExternalStorageDirectory().getAbsolutePath();
				path += "/Handymen/Images/" + theImageName;
				File file = new File(path);

				Uri.fromFile(file);
			
				String imagePath = null;
				
					if ( tempUri == null)
					{
						imagePath = path;
					}
					else
					{
					try {
						// A gallery pick is turned into a file path through CommonFunctions; if
						// that fails, the code falls back to the path under theImageName.
						imagePath = getRealPathFromURI(tempUri);
					}
					catch (Exception ex)
					{
						imagePath = path;
					}
				}
				
				   path = Environment.getExternalStorageDirectory().getAbsolutePath();
				   path += "/Handymen/Images/"+ theImageName;

				// CropImage gets the source under image-path and writes a square (1:1) crop to the
				// path built from theImageName, which is the file loadImage later reads.
				Intent intent = new Intent(mActivity, CropImage.class);
				
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("scale", false);
				intent.putExtra("return-data", false);
				intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, path);
				intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, path);

				intent.putExtra("image-path", imagePath);

				startActivityForResult(intent, CROPPED);

				break;
			}
			default:
				break;

			}
		} else {
			theImageName = photoURL;
		}
	}
	
	/**
	 * The name is the current time in milliseconds plus ".jpg", so picks at different times do not
	 * overwrite each other.
	 */
	public String getFilename() {

		return System.currentTimeMillis() + ".jpg";

	}

	public String getRealPathFromURI(Uri contentUri) {
		CommonFunctions cf = new CommonFunctions(mActivity);
		return cf.getRealPathFromURI(contentUri);
	}

	/**
	 * Decodes the cropped file, shows its size, and sets wasImageTaken and photoURL so that both
	 * the broadcast and a later cancel use the new name. Any exception is shown as a toast, and
	 * the flags stay as they were.
	 */
	public void loadImage() {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		path += "/Handymen/Images/" + theImageName;

		try{
			Bitmap bmp = BitmapFactory.decodeFile(path);

			File f = new File(path);
			String fileSize;
            
               fileSize = CommonFunctions.getFileSize(f);
          
            
           	            
           final TextView txtPicSize = (TextView) v.findViewById(R.id.txtPicSize);
           
           txtPicSize.setText(fileSize);
           
           imageSize = fileSize;
           
           relImgSize.setVisibility(View.VISIBLE);
           
           wasImageTaken = true;
           photoURL = theImageName;
           
           // These views are found through the activity rather than through v.
           RelativeLayout relSearchImages = (RelativeLayout) mActivity.findViewById(R.id.relSearchImages);
       	   relSearchImages.setVisibility(View.VISIBLE);
       	
       	   ImageView imgSearch = (ImageView) mActivity.findViewById(R.id.imgSearchPicPreview);
       	   imgSearch.setImageBitmap(bmp);
		}
		
		catch(Exception ex)
		{
			Toast.makeText(mActivity, ex.getMessage(), Toast.LENGTH_SHORT).show();
		}

	}
	
	/**
	 * Returns the address from the first row of tblUserDetails. A stored "0" means no address and
	 * comes back as "": " 0 " trims to "0", the zero is removed, and the rest trims to empty.
	 */
	public String getAddress()
	{
		DBHelper myDB = new DBHelper(mActivity);
		SQLiteDatabase database = myDB.getReadableDatabase();
        
        String selectQuery = "SELECT * FROM tblUserDetails";
        		
		Cursor c = database.rawQuery(selectQuery, null);	       
		
		c.moveToFirst();
		String address = c.getString(c.getColumnIndex("physAddress"));
		
		if (address.trim().equals("0"))
		{
			address = address.replace("0", "");
		}
		
		c.close();
		
		database.close();
        
		return address.trim();
	}

	@Override
    public void onConnected(@Nullable Bundle bundle) {
		
		// The coordinates are shown here but not stored in gpsLocation; only tryDetermineLocation
		// sets that. The settings check runs on every connect.
		mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                mGoogleApiClient);
		
		createLocationRequest();
		          
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();

        builder.addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);

        mLocationSettingsRequest = builder.build();
		
		checkLocationSettings();
		
		 if (mLastLocation != null) {
			 
			  mLatitude = String.valueOf(mLastLocation.getLatitude());
			  mLongitude = String.valueOf(mLastLocation.getLongitude());
			  
			  Toast.makeText(mActivity, "Latitude: " + mLatitude + "  Longitude: " + mLongitude ,
	                    Toast.LENGTH_LONG).show();
	        } else {
	           Toast.makeText(mActivity, "No last location" ,
	                    Toast.LENGTH_LONG).show();
	        }
		
    }
	
	@Override
    public void onConnectionSuspended(int i) {
		
	}
	
	@Override
    public void onStart() {
        // Connecting is asynchronous and ends in onConnected; after onStop disconnects,
        // tryDetermineLocation gets no fix.
        mGoogleApiClient.connect();
        super.onStart();
    }

    @Override
    public void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		
		
	}
	
	
	public void tryDetermineLocation() 
    {	
	  
	  // Only the last known fix is used; no updates are requested, so a null result means the user
	  // has to enable location and tap again. Before the client connects there is no fix.
	  mLastLocation = mGoogleApiClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(
              mGoogleApiClient) : null;
	  
	  // The status panel is shown for both success and failure.
	  relLocationStatus.setVisibility(View.VISIBLE);
	  
	 if (mLastLocation != null)
	 {				    
		  mLatitude = String.valueOf(mLastLocation.getLatitude());
		  mLongitude = String.valueOf(mLastLocation.getLongitude());
		  
		  // Stored as "lat, lon", for example -26.2 and 28.04 give "-26.2, 28.04".
		  gpsLocation = mLatitude + ", "+ mLongitude;
		  
		  locationWasShared = true;
		  
	        txtLocStatus.setText("Location acquired successfully");
	        relLocationStatus.setBackgroundResource(R.drawable.shape_location_found);
	        imgLocStatus.setImageResource(R.drawable.blue_location);
	        txtLocStatus.setTextColor(mActivity.getResources().getColor(R.color.locationBlueLiter));
        } 
	   else
	   {	         
	    
		   locationWasShared = false;
	        txtLocStatus.setText("Location unavailable. Please switch on the GPS Location Service and try again!");
	        relLocationStatus.setBackgroundResource(R.drawable.shape_location_failed);
	        imgLocStatus.setImageResource(R.drawable.red_location);
	        txtLocStatus.setTextColor(mActivity.getResources().getColor(R.color.locationRed));
	      
	      // On failure a settings check is started, so that once location is turned on the next
	      // tap may find a fix.
	      createLocationRequest();
	      
	      LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();

	        builder.addLocationRequest(mLocationRequest);
	        builder.setAlwaysShow(true);

	        mLocationSettingsRequest = builder.build();
			
			checkLocationSettings();
	        
	   } 
    }
	
	
	public void setLocationStatusGraphic(String status)
	{
	}
	
	/**
	 * Needs mLocationSettingsRequest to be built first; the answer arrives later in onResult,
	 * because this fragment is the callback.
	 */
	protected void checkLocationSettings() {
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(
                        mGoogleApiClient,
                        mLocationSettingsRequest
                );
        result.setResultCallback(this);
    }

	@Override
	public void onResult(@NonNull LocationSettingsResult result) {
		  final Status status = result.getStatus();
	        result.getLocationSettingsStates();
	        switch (status.getStatusCode()) {
	            case LocationSettingsStatusCodes.SUCCESS:
	            	Toast.makeText(mActivity, "SUCCESS", Toast.LENGTH_SHORT).show(); 
	                // All location settings are satisfied.
	                break;
	            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
	            	Toast.makeText(mActivity, "RESOLUTION_REQUIRED", Toast.LENGTH_SHORT).show(); 
	                // Location settings are not satisfied. But could be fixed by showing the user
	                // a dialog.
	                try {
	                    // Show the dialog by calling startResolutionForResult().
	                    status.startResolutionForResult(
	                          mActivity,
	                            REQUEST_CHECK_SETTINGS);
	                } catch (IntentSender.SendIntentException e) {
	                    // Ignore the error.
	                }
	                break;
	            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
	            	Toast.makeText(mActivity, "SETTINGS_CHANGE_UNAVAILABLE", Toast.LENGTH_SHORT).show(); 
	                // Location settings are not satisfied. However, we have no way to fix the
	                // settings so we won't show the dialog.
	                break;
	        }
	}
	


	/**
	 * The client is built only once, so calling this again keeps the same client and its
	 * callbacks.
	 */
	public void initPlayServices() {
		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API).build();

		}
	}
	
	/**
	 * Every 10 s, at most every 5 s, high accuracy. This request is used only to build the
	 * settings check.
	 */
	protected void createLocationRequest() {
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(10000);
		mLocationRequest.setFastestInterval(5000);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	}

	/**
	 * When the slide-up animation starts, adds a FragmentSearching with the outgoing intent i into
	 * relFragChild and removes this fragment. mActivity must be a MainActivity for the cast.
	 */
	public void closeLightbox() {
        final Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.slideup_off_linear);
        animation.setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

              FragmentManager fragmentManager = ((MainActivity)mActivity).getSupportFragmentManager();
      		  FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      		    
      		  FragmentSearching fragSearch = new FragmentSearching(i);
      		  
      		  fragmentTransaction.setCustomAnimations(R.anim.slideup_linear, 0,R.anim.slideup_linear, 0 );
      		  fragmentTransaction.add(R.id.relFragChild, fragSearch, "Search");
      		  fragmentTransaction.commit();

      		  getActivity().getSupportFragmentManager().beginTransaction().remove(FragmentReBroadcast.this).commit();
              
              
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        getView().startAnimation(animation);

    }
	
	/**
	 * Closes without broadcasting: the backdrop is removed when the slide-down starts, and the
	 * fragment is removed when it ends.
	 */
	public void cancelLightbox() {
        final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slidedown_info);
        animation.setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

           GlobalVariables gv = new GlobalVariables();
           gv.removeBackOfLightBox(getActivity());
                    

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                getActivity().getSupportFragmentManager().beginTransaction().
                        setCustomAnimations(R.anim.slidedown_info, 0,R.anim.slidedown_info, 0 )
                        .remove(FragmentReBroadcast.this).commit();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        getView().startAnimation(animation);
    }
	
}
