/*
 * Runs a sliding lightbox where a home user edits their name, surname, email, phone number and
 * profile picture. On creation it fills the fields from the local table tblUserDetails and shows
 * the stored profile image from external storage. Saving sends the names and email through a SOAP
 * call and, when the reply contains "1", writes them to the local table; it also queues an FTP
 * upload of profile.jpg. A phone change takes two calls: pre-registration sends the new number and
 * keeps the combined code and number in IntroVariables.phoneCombo, then verification sends the
 * typed code with that combo and, on "1", stores it locally. A new picture goes from gallery or
 * camera to the crop activity, then to an upload and a preview reload.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Views are bound in onCreateView, and getUserDetails, loadImage and the tasks read those fields,
 * so they depend on that method having run first.
 */
public class FragmentEditUProfile extends Fragment {
	
	/**
	 * Set in onAttach and used as the Context for toasts, DBHelper and CommonFunctions.
	 */
	Activity mActivity;
	EditText txtName;
	EditText txtSurname;
	EditText txtEmail;
	EditText txtPhoneNo;
	EditText txtConfCode;
	ImageButton cmdGallery;
	ImageButton cmdPhoto;
	ImageButton cmdCancel;
	ImageButton cmdSave;
	ImageButton cmdSendSMS;
	ImageButton cmdConfCode;
	RelativeLayout relEditing;
	
	String oldPhone;
	SQLiteDatabase database;
	Uri mImageCaptureUri;
	MainActivity.MyPageAdapter pageAdapter;
	
	/**
	 * Root view of the inflated layout, kept so later callbacks such as loadImage,
	 * VerifyPhoneNumberTask and the confirmation click can look up views.
	 */
	View v;
	
	  /**
	   * Sends the user ID under the name phoneCombo, together with the edited names and email, to
	   * EditHomeUserDetails, and returns the reply text.
	   */
	  public class EditDetailsTask extends AsyncTask<String, String, String> {
			
			protected String doInBackground(String... params) {
	    		// Stays null if the call throws; onPostExecute then fails on result.contains and
	    		// lands in its catch, which shows the connection error toast.
	    		String result = null; 

	    		ConnProperties conProp = new ConnProperties();
	    		SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME);
	    		
	    		CommonFunctions cf = new CommonFunctions(mActivity);
	    		
	    		request.addProperty("phoneCombo", cf.getUserID());
	    		request.addProperty("firstName", txtName.getText().toString());
	    		request.addProperty("surname", txtSurname.getText().toString());
	    		request.addProperty("email", txtEmail.getText().toString());

	    		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    		envelope.setOutputSoapObject(request);
	    		// Makes ksoap2 serialise the request in the form a .NET-style SOAP service
	    		// expects.
	    		envelope.dotNet = true;

	    		try {
	    			// The timeout is in milliseconds, so 100000 allows 100 seconds.
	    			HttpTransportSE androidHttpTransport = new HttpTransportSE(conProp.URL,100000);
	    			androidHttpTransport.call(Reg_SOAP_ACTION, envelope);
	    			result = envelope.getResponse().toString();
	    			if(result == null){
	    				Log.d("conn_error", "Result is NULL");
	    	    	}
	    		} catch(Exception e) {
	    			e.printStackTrace();
	    		} 
	    	return result;
	    	}

			protected void onPostExecute(String result) {
				// Hides the progress overlay shown by the save button before any branch runs, so
				// it is cleared on success, on a server error and on a connection failure alike.
				relEditing.setVisibility(RelativeLayout.GONE);
		  		try{
			  		// Matching uses contains, so any reply holding a "1" counts as success; for
			  		// example "13" takes this branch and not the "3" one. Replies matching neither
			  		// branch are only logged.
			  		if(result.contains("1")){
			  			// Writes the same values to the local row, reloads the fields and slides
			  			// the box away.
			  			updateUserDetails();
			  			Toast.makeText(mActivity, "Details saved successfully!", Toast.LENGTH_SHORT).show();
			  		} else if(result.contains("3")){
			  			Toast toast = Toast.makeText(mActivity, "An error occured at the server, please try again.", Toast.LENGTH_LONG);
			  		    toast.show();
			  		}
			  		Log.i("Connection", result);
		  		} catch(Exception e){
		  			Toast toast = Toast.makeText(mActivity, "Error connecting to the server, please try again.", Toast.LENGTH_LONG);
		  		    toast.show();
		  		}
			}
			
	    }
	  
	  
	  /**
	   * Sends the new phone number to PreRegisterAccount, split into country code and local
	   * number, with the user type.
	   */
	  public class PreRegistrationTask extends AsyncTask<String, String, String> {
			
			protected String doInBackground(String... params) {
	    		String result = null; 

	    		ConnProperties conProp = new ConnProperties();
	    		SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME2);
	    		
	    		// The country code is fixed; the replace strips a leading plus if that value ever
	    		// holds one.
	    		String cCode = "263";
	    		String phoneNum = txtPhoneNo.getText().toString().trim();
	    		
	    		// Only one leading zero is dropped. For example "0771234567" becomes "771234567",
	    		// and the combo below becomes "263771234567".
	    		if (phoneNum.startsWith("0")){
	    			phoneNum = phoneNum.substring(1);
	    		}
	    		
	    		cCode = cCode.replace("+", "");
	    		String phoneCombo = cCode + phoneNum;
	    		// Kept in a static so it outlives this task; VerifyPhoneNumberTask sends it and,
	    		// on success, saves it as userID and cellNo.
	    		IntroVariables.phoneCombo = phoneCombo;
	    		
	    		String userType = "H";
	    		
	    		request.addProperty("countryCode", cCode);
	    		request.addProperty("phoneNumber", phoneNum);
	    		request.addProperty("userType", userType);

	    		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    		envelope.setOutputSoapObject(request);
	    		envelope.dotNet = true;

	    		try {
	    			HttpTransportSE androidHttpTransport = new HttpTransportSE(conProp.URL,100000);
	    			androidHttpTransport.call(Reg_SOAP_ACTION2, envelope);
	    			result = envelope.getResponse().toString();
	    			if(result == null){
	    				Log.d("conn_error", "Result is NULL");
	    	    	}
	    		} catch(Exception e) {
	    			e.printStackTrace();
	    		} 
	    	return result;
	    	}

			protected void onPostExecute(String result) {
		  		try{
			  		// The tests run in order, so a reply containing both "1" and "Already" is
			  		// reported as success. Each matched branch removes the Sending overlay added
			  		// by the send-SMS click.
			  		if(result.contains("1")){
			  			Toast toast = Toast.makeText(mActivity, "Number posted successfully", Toast.LENGTH_LONG);
			  		    toast.show();
			  		  // commitAllowingStateLoss lets the removal go through even after the
			  		  // activity has saved its state, where commit would throw.
			  		  getActivity().getSupportFragmentManager().beginTransaction().remove(sendingFrag).commitAllowingStateLoss(); 
			  		}else if(result.contains("3")){
			  			getActivity().getSupportFragmentManager().beginTransaction().remove(sendingFrag).commitAllowingStateLoss(); 
			  			Toast toast = Toast.makeText(mActivity, "An error occured at the server, please try again.", Toast.LENGTH_LONG);
			  		    toast.show();
			  		}else if(result.contains("Already")){
			  			getActivity().getSupportFragmentManager().beginTransaction().remove(sendingFrag).commitAllowingStateLoss(); 
			  			Toast toast = Toast.makeText(mActivity, "Number already registered", Toast.LENGTH_LONG);
			  		    toast.show();
			  		}
			  		Log.i("Connection", result);
		  		} catch(Exception e){
		  			// Left the app while the request ran: the box went with it
		  			if (getActivity() == null) return;
		  			getActivity().getSupportFragmentManager().beginTransaction().remove(sendingFrag).commitAllowingStateLoss(); 
		  			Toast toast = Toast.makeText(mActivity, "Error connecting to the server, please try again.", Toast.LENGTH_LONG);
		  		    toast.show();
		  		}
			}
			
	    }
	  
	  
	  
	  
/**
 * Each action and method pair belongs to one task: EditDetailsTask, PreRegistrationTask and
 * VerifyPhoneNumberTask, in that order.
 */
String Reg_SOAP_ACTION = "http://soap-service.example/EditHomeUserDetails";
	  String METHOD_NAME = "EditHomeUserDetails";
	  
	  String Reg_SOAP_ACTION2 = "http://soap-service.example/PreRegisterAccount";
	  String METHOD_NAME2 = "PreRegisterAccount";
	  
	  String Reg_SOAP_ACTION3 = "http://soap-service.example/VerifyPhoneNumberForEdit";
	  String METHOD_NAME3 = "VerifyPhoneNumberForEdit";
	  
	  /**
	   * Overlay fragments added to relFragChild while a request runs; the matching task removes
	   * them through these references.
	   */
	  FragmentSending sendingFrag;
	  FragmentValidating validatingFrag;
	  
	  /**
	   * Request codes for startActivityForResult: PICKED is shared by the gallery and camera
	   * flows, and CROPPED comes back from the crop activity.
	   */
	  final int CROPPED = 3;
	  final int PICKED = 4;
	  
	  ImageButton cmdER;
	  boolean isER;
	  String buttonERState;
	  
	  public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	  
	  /**
	   * Puts the message in the arguments Bundle, which the framework keeps when it re-creates the
	   * fragment.
	   */
	  public static final FragmentEditUProfile newInstance(String message){
	        FragmentEditUProfile f = new FragmentEditUProfile();
	        Bundle bdl = new Bundle(1);
	        bdl.putString(EXTRA_MESSAGE, message);
	        f.setArguments(bdl);
	        return f;
	    }
	  
	  /**
	   * Sends the user ID, the phone combo from pre-registration, the typed confirmation code and
	   * the user type to VerifyPhoneNumberForEdit.
	   */
	  public class VerifyPhoneNumberTask extends AsyncTask<String, String, String> {
			
			protected String doInBackground(String... params) {
	    		String result = null; 

	    		ConnProperties conProp = new ConnProperties();
	    		SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME3);
	    		
	    		// Found through the activity's view tree, which holds this fragment's layout once
	    		// attached; this local hides the field of the same name.
	    		TextView txtConfCode = (TextView) mActivity.findViewById(R.id.txtConfCode);
	    		
	    		String confCode = txtConfCode.getText().toString().trim();

	    		request.addProperty("userID", new CommonFunctions(mActivity).getUserID());
	    		// The combo the code was sent to, as PreRegistrationTask built it
	    		request.addProperty("phoneCombo", IntroVariables.phoneCombo);
	    		request.addProperty("confCode", confCode.trim());
	    		request.addProperty("userType", "H");

	    		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    		envelope.setOutputSoapObject(request);
	    		envelope.dotNet = true;

	    		try {
	    			HttpTransportSE androidHttpTransport = new HttpTransportSE(conProp.URL,100000);
	    			androidHttpTransport.call(Reg_SOAP_ACTION3, envelope);
	    			result = envelope.getResponse().toString();
	    			if(result == null){
	    				Log.d("conn_error", "Result is NULL");
	    	    	}
	    		} catch(Exception e) {
	    			e.printStackTrace();
	    		} 
	    	return result;
	    	}

			protected void onPostExecute(String result) {
		  		try{
			  		// Unlike the other tasks this compares exactly: "1" confirms and "0" fails,
			  		// and only then is any reply containing "3" treated as a server error. A reply
			  		// such as " 1" matches none of these and is only logged.
			  		if(result.equals("1")){
			  			Toast toast = Toast.makeText(mActivity, "Phone Confirmed" , Toast.LENGTH_LONG);
				    		toast.show();
				    	
				    	ContentValues insertValues = new ContentValues();
				    	// The null where clause updates every row of tblUserDetails, so both
				    	// columns take the new combo.
				    	insertValues.put("userID", IntroVariables.phoneCombo);
				    	insertValues.put("cellNo", IntroVariables.phoneCombo);
			    		
			    		DBHelper helper = new DBHelper(mActivity);
			    		database = helper.getReadableDatabase();
			    		database.update("tblUserDetails", insertValues, null, null);
			    		database.close();
				    	
				      	// Clears the code box after a successful confirmation so the old code is
				      	// not sent again.
				      	EditText txtConfCode = (EditText) v.findViewById(R.id.txtConfCode);
				      	txtConfCode.setText("");
				      	
				      	getActivity().getSupportFragmentManager().beginTransaction().remove(validatingFrag).commitAllowingStateLoss();
			  		}else if(result.equals("0")){
			  			getActivity().getSupportFragmentManager().beginTransaction().remove(validatingFrag).commitAllowingStateLoss();
		  				Toast toast = Toast.makeText(mActivity, "Verification failed." , Toast.LENGTH_LONG);
			    		toast.show();
			  		}else if(result.contains("3")){
			  			getActivity().getSupportFragmentManager().beginTransaction().remove(validatingFrag).commitAllowingStateLoss();
		  				Toast toast = Toast.makeText(mActivity, "An error occured at the server, please try again." , Toast.LENGTH_LONG);
			    		toast.show();
			  		}
			  		Log.i("Connection", result);
		  		} catch(Exception e) {
		  			// Left the app while the request ran (a confirmed number is saved by then): the box went with it
		  			if (getActivity() == null) return;
		  			getActivity().getSupportFragmentManager().beginTransaction().remove(validatingFrag).commitAllowingStateLoss();
		  			Toast toast = Toast.makeText(mActivity, "Error connecting to the server, please try again." , Toast.LENGTH_LONG);
		    		toast.show();
		  		}
			}
			
	    }
	  
	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		
      // Inflate the xml file for the fragment
      v = inflater.inflate(R.layout.activity_edit_user_profile, container,false);
      
      // The close button slides the box down through closeLightbox, while cmdCancel uses
      // cancelLightbox.
      ImageButton cmdCloseBox = (ImageButton) v.findViewById(R.id.ImageButton10);
      
      txtName = (EditText) v.findViewById(R.id.editText1);
      txtSurname = (EditText) v.findViewById(R.id.EditText01);
      txtEmail = (EditText) v.findViewById(R.id.EditText02);
      txtPhoneNo = (EditText) v.findViewById(R.id.txtPhoneNo);
      txtConfCode = (EditText) v.findViewById(R.id.txtConfCode);
      
      cmdGallery = (ImageButton) v.findViewById(R.id.cmdFromGallery);
      cmdPhoto = (ImageButton) v.findViewById(R.id.cmdTakePhoto);
      cmdCancel = (ImageButton) v.findViewById(R.id.cmdCancel);
      cmdSave = (ImageButton) v.findViewById(R.id.cmdSave);
      cmdSendSMS = (ImageButton) v.findViewById(R.id.cmdSendSMS);
      cmdConfCode = (ImageButton) v.findViewById(R.id.cmdPhoneConf);
      
      relEditing = (RelativeLayout) v.findViewById(R.id.relEditing);
      
      // Order matters: getUserDetails needs the EditTexts bound above, and loadImage needs v.
      getUserDetails();
      loadImage();
      
      // Asks for any image through ACTION_GET_CONTENT; the chosen item comes back as a data URI
      // under PICKED.
      cmdGallery.setOnClickListener(new View.OnClickListener(){
    	  public void onClick(View v){
    		  Intent galleryIntent = new Intent();
              galleryIntent.setType("image/*");
              galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
              startActivityForResult(galleryIntent,PICKED);
    	  }
      });
      
      cmdPhoto.setOnClickListener(new View.OnClickListener(){
    	  public void onClick(View v){
    		  // The folder is created first so the camera can write profile_raw.jpg into it.
    		  File folder = new File(Environment.getExternalStorageDirectory().getPath(), "Handymen/Images");
          	  if (!folder.exists()) {
          		 folder.mkdirs();
          	  } 

          	  String path = Environment.getExternalStorageDirectory().getAbsolutePath(); 
          	  String fileName = "profile_raw.jpg";
          	  path += "/Handymen/Images/" + fileName;
          	  File file = new File(path);
          	  Uri outFileUri = Uri.fromFile(file);
      		  mImageCaptureUri = outFileUri;
          	  
      		  Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                          
              // With EXTRA_OUTPUT the camera saves the full image to that file, and the returned
              // intent may carry no data URI; onActivityResult then falls back to this path.
              takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, outFileUri);
              
              
              // Uses the same request code as the gallery; onActivityResult tells the two apart by
              // whether the result has a data URI.
              startActivityForResult(takePhotoIntent, PICKED);
	  	  }
      });
      
      cmdSave.setOnClickListener(new View.OnClickListener(){
    	  public void onClick(View v){
    		  // The first empty trimmed field shows its toast and stops; the request starts only
    		  // when all three are filled.
    		  if (txtName.getText().toString().trim().equals("")){
    			  Toast.makeText(mActivity, "Please enter a name.", Toast.LENGTH_SHORT).show();
    		  }else if(txtSurname.getText().toString().trim().equals("")){
    			  Toast.makeText(mActivity, "Please enter a surname.", Toast.LENGTH_SHORT).show();
    		  }else if(txtEmail.getText().toString().trim().equals("")){
    			  Toast.makeText(mActivity, "Please enter your email address.", Toast.LENGTH_SHORT).show();
    		  }else{
    			  // The overlay stays up until EditDetailsTask's onPostExecute hides it.
    			  relEditing.setVisibility(RelativeLayout.VISIBLE);
    			  EditDetailsTask task = new EditDetailsTask();
        		  task.execute(new String[] {  });
        		  
        		  // The FTP upload is queued right after the edit call and does not wait for or
        		  // depend on its reply.
        		  sendFile();
    		  }
    	  }
      });
      
      cmdCancel.setOnClickListener(new View.OnClickListener(){
    	  public void onClick(View v){
    		  cancelLightbox();
	  }
    });
      
      cmdCloseBox.setOnClickListener(new View.OnClickListener(){
    	  public void onClick(View v){
    		  closeLightbox();
	  }
      });
      
      cmdSendSMS.setOnClickListener(new View.OnClickListener(){
    	  public void onClick(View v){
    		  // A number equal to the stored one, ignoring surrounding spaces, does nothing; only
    		  // a changed number starts pre-registration.
    		  if(oldPhone.trim().equals((txtPhoneNo.getText().toString().trim()))){
    			  
    			  
    		  }else{
    			  FragmentManager fm = ((MainActivity) mActivity).getSupportFragmentManager();
                  FragmentTransaction ft = fm.beginTransaction();

                  // The Sending overlay is added before the task starts and is removed in
                  // PreRegistrationTask's onPostExecute.
                  FragmentSending fragSending = new FragmentSending();
                  ft.add(R.id.relFragChild, fragSending, "Sending");
                  sendingFrag = fragSending;
                  ft.commit();

                  ConnProperties conProp = new ConnProperties();

                  PreRegistrationTask task = new PreRegistrationTask();
                  task.execute(new String[] { conProp.WebResponse });
    		  }
    	  }
      });
      
      cmdConfCode.setOnClickListener(new View.OnClickListener(){
    	  public void onClick(final View v){
    		  	// The qualified FragmentEditUProfile.this.v is needed because the click parameter
    		  	// v hides the field.
    		  	EditText txtConfCode = (EditText) FragmentEditUProfile.this.v.findViewById(R.id.txtConfCode);
    		  	
    		  // An empty code does nothing: no overlay is shown and no request is sent.
    		  if(!txtConfCode.getText().toString().trim().isEmpty()){
    			  
    			  FragmentManager fm = ((MainActivity) mActivity).getSupportFragmentManager();
	              FragmentTransaction ft = fm.beginTransaction();

	              FragmentValidating fragValidating = new FragmentValidating();
	              ft.add(R.id.relFragChild, fragValidating, "Validating");
	              validatingFrag = fragValidating;
	              ft.commit();

	              ConnProperties conProp = new ConnProperties();


	              VerifyPhoneNumberTask task = new VerifyPhoneNumberTask();
	              task.execute(new String[] { conProp.WebResponse });
    		  
    		  }
    	  }
      });
      
      return v;
    }
	
	@Override
    public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // onAttach runs before onCreateView, so mActivity is set by the time getUserDetails builds
	    // its DBHelper.
	    mActivity = activity;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	   super.onActivityCreated(savedInstanceState);
	   
	   
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; a cancelled pick, photo or crop leaves the current picture
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
         
            switch (requestCode) {
                case CROPPED:

                	// The crop activity has already written profile.jpg; that file is uploaded
                	// through AWSTransfer as the user ID plus ".png" under "profile_picture", and
                	// the preview is reloaded from it.
                	Bundle extras = data.getExtras();
                  	if (extras != null) {
                  		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                  		
                      	path += "/Handymen/Images/profile.jpg";
                  		
                  	CommonFunctions cf = new CommonFunctions(mActivity);
        	  		AWSTransfer awsTransfer = new AWSTransfer(mActivity);
        	  		awsTransfer.uploadImage(path, cf.getUserID() + ".png", "profile_picture");
                  	loadImage();
                  		
                  	}
                 	
                    break;
                case PICKED:
                	
                	// A camera result may come back with null data, in which case getData throws;
                	// the exception is swallowed and tempUri stays null.
                	Uri tempUri = null;
                	try {
	              		tempUri = data.getData();
                	} catch(Exception e){
                		
                	}
              	
              	  	String imagePath = "";
              	  	
              	  	String p = Environment.getExternalStorageDirectory().getAbsolutePath(); 
              	  	String fName = "profile_raw.jpg";
              	  	p += "/Handymen/Images/" + fName;
              	  	File f = new File(p);
              	  	Uri outFileUri = Uri.fromFile(f);
              	  	
              	  	if(tempUri == null){
              	  		// Testing if null for native camera
             	  		// Permanently set data to the output file uri when it is null(native camera)
              	  		
              	  		imagePath = p;
              	  	} else {
              	  		// A gallery URI is turned into a file path by OpenFilesPath; if that
              	  		// throws, the camera file path is used.
              	  		try {
                  	  		OpenFilesPath openPath = new OpenFilesPath();
                  	  		
                 			imagePath = openPath.getPath(mActivity, tempUri);
                 			
              	  		} catch (Exception e) {
              	  			imagePath = p;
              	  		}
              	  	}
              	  	
            	  	String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            	  	String fileName = "Handymen/Images/profile.jpg";
            	  	
            	  	path += "/" + fileName;
            	  	// Asks for a 300 by 300 square, scaled crop written to profile.jpg rather than
            	  	// returned in the intent; image-path names the source file. The result comes
            	  	// back under CROPPED.
            	  	Intent editProf = new Intent(mActivity, CropImage.class);
        			
            	  	editProf.putExtra("outputX", 300);
            		editProf.putExtra("outputY", 300);
            		editProf.putExtra("aspectX", 1);
            		editProf.putExtra("aspectY", 1);
            		editProf.putExtra("scale", true);
            		editProf.putExtra("return-data", false);
            		
            		editProf.putExtra("output", path);
            		editProf.putExtra("output", path);
            		
            		editProf.putExtra("image-path", imagePath);
            		
            		startActivityForResult(editProf, CROPPED);
            		break;
                
            }

            
        }
	}
	
	public String getRealPathFromURI(Uri contentUri) {
		CommonFunctions cf = new CommonFunctions(mActivity);
		// Delegates the lookup to CommonFunctions with this fragment's activity as context.
		return cf.getRealPathFromURI(contentUri);
	}
	
	public void loadImage(){
		String path = Environment.getExternalStorageDirectory().getAbsolutePath(); // This path represents the root of the SD card
        String fileName = "Handymen/Images/profile.jpg";
        
        String s = path + "/" + fileName;
        
        try {
        	// decodeFile returns null when the file is missing or cannot be decoded, and the
        	// default avatar is shown in that case.
        	Bitmap bmp = BitmapFactory.decodeFile(s);
        	
        	if(bmp == null){
        		RoundedImageView img = (RoundedImageView) v.findViewById(R.id.imgNewPic);
           	 	img.setImageResource(R.drawable.avatar);
        	} else {
        		RoundedImageView img = (RoundedImageView) v.findViewById(R.id.imgNewPic);
        	 	img.setImageBitmap(bmp);
        	}
		} catch(Exception e) {}
        
	}
	
	/**
	 * Reads only the first row of tblUserDetails and depends on the table holding at least one
	 * row. It also refreshes oldPhone, so a reload resets the baseline for the send-SMS check.
	 */
	public void getUserDetails(){
		DBHelper helper = new DBHelper(mActivity);
		SQLiteDatabase database = helper.getReadableDatabase();
		Cursor c = database.rawQuery("SELECT * FROM tblUserDetails", null);
		c.moveToFirst();
		
		txtName.setText(c.getString(c.getColumnIndex("firstName")));
		txtSurname.setText(c.getString(c.getColumnIndex("surname")));
		txtEmail.setText(c.getString(c.getColumnIndex("email")));
		txtPhoneNo.setText(c.getString(c.getColumnIndex("cellNo")));
		// Remember the stored number so an unchanged number is not sent again
		oldPhone = txtPhoneNo.getText().toString();
		
		c.close();
		database.close();
	}
	
	/**
	 * The null where clause writes the names and email to every row; the fields are then re-read,
	 * a toast is shown and the box slides away.
	 */
	public void updateUserDetails(){
		
		ContentValues insertValues = new ContentValues();
    	insertValues.put("firstName", txtName.getText().toString());
    	insertValues.put("surname", txtSurname.getText().toString());
    	insertValues.put("email", txtEmail.getText().toString());
		
		DBHelper helper = new DBHelper(mActivity);
		SQLiteDatabase database = helper.getReadableDatabase();
		database.update("tblUserDetails", insertValues, null, null);
		database.close();
		
		getUserDetails();
		Toast.makeText(mActivity, "Settings successfully updated!", Toast.LENGTH_SHORT).show();
		cancelLightbox();
	}
	
	public void sendFile(){
		// Runs ftpImages, which uploads profile.jpg off the main thread and toasts the outcome
		// text.
		ftpImages task = new ftpImages();
		task.execute(new String[] { });
	}
	
	/**
	 * Builds the profile.jpg path under external storage, hands it to ftpFile in the background
	 * and shows the returned message.
	 */
	public class ftpImages extends AsyncTask<String, String, String> {
		protected String doInBackground(String... strings) {

			String fileName;
			String path = Environment.getExternalStorageDirectory().getAbsolutePath(); // This path represents the root of the SD card
			fileName = "Handymen/Images/profile.jpg";

			fileName = path + "/" + fileName;

			return ftpFile(fileName);
		}

		protected void onPostExecute(String result) {
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();

		}
	}
	
	/**
	 * Returns the error text unless every step from connect to storeFile completes; only then is
	 * the success message set.
	 */
	public String ftpFile(String fileName){
		// Takes the host part before the first colon of ConnProperties.LOCAL, so "host:8080" gives
		// "host"; when LOCAL is null a fixed address is used.
		String SERVER = ConnProperties.LOCAL != null ? ConnProperties.LOCAL.split(":")[0] : "203.0.113.10";
		String USERNAME = "ftp_user";
		String PASSWORD = "FTP_PASSWORD";
		String outCome = "Error occured uploading pic!";
		
		FTPClient mFTP = new FTPClient();
		try{
			
			mFTP.connect(SERVER);
			// A refused login, and below a refused store, is turned into an IOException so it
			// reaches the catch and keeps the error outcome.
			if (!mFTP.login(USERNAME, PASSWORD)) throw new IOException("FTP login refused");
			// Binary mode keeps the image bytes unaltered; passive mode has the client open the
			// data connection.
			mFTP.setFileType(FTP.BINARY_FILE_TYPE);
			mFTP.enterLocalPassiveMode();
			mFTP.changeWorkingDirectory("/www.app-files.example/profile_pictures");
			
			File file = new File(fileName);
			FileInputStream ifile = new FileInputStream(file);
			
			CommonFunctions cf = new CommonFunctions(mActivity);
			
			// The file is stored under the user ID plus ".png" in the directory selected above.
			if (!mFTP.storeFile(cf.getUserID() + ".png",ifile)) throw new IOException("FTP store refused");
			
			mFTP.disconnect();
			outCome =  "File Uploaded successfully!";
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception ex){
			ex.printStackTrace();
		}
		
		return outCome;
	}
	
	public void closeLightbox(){
    	
        // Animation
        Animation animation1 = AnimationUtils.loadAnimation(mActivity,
                R.anim.slidedown_info);
       // On start the dim backdrop is removed through GlobalVariables; on end this fragment is
       // removed. getView() must be non-null when this is called.
       animation1.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            	GlobalVariables gv = new GlobalVariables();
            	gv.removeBackOfLightBox(getActivity());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.slidedown_info, 0, R.anim.slidedown_info, 0)
                        .remove(FragmentEditUProfile.this).commit();
            }
        });
       getView().startAnimation(animation1);
    }
	
	public void cancelLightbox(){
    	
        // Animation
        Animation animation1 = AnimationUtils.loadAnimation(mActivity,
                R.anim.slideup_info_again);
       // Same flow as closeLightbox, but it plays slideup_info_again; updateUserDetails calls this
       // to dismiss the box after a save.
       animation1.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            	GlobalVariables gv = new GlobalVariables();
            	gv.removeBackOfLightBox(getActivity());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.slidedown_info, 0, R.anim.slidedown_info, 0)
                        .remove(FragmentEditUProfile.this).commit();
            }
        });
       getView().startAnimation(animation1);
    }
}
