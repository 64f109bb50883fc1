/*
 * Shows a lightbox for adding a team member: the user picks a photo or takes one, crops it, and
 * enters a name, surname and position. The gallery and camera buttons both return under PICKED.
 * onActivityResult then sends the chosen image to CropImage, which writes memberprofile.jpg and
 * comes back under CROPPED; only that step sets photoAdded. Save checks the photo and name, copies
 * the fields into the the* strings and starts SaveMemberTask. A positive SOAP reply uploads the
 * photo and inserts the row into tblMyTeam. The member ID is always getUserID() plus "_" plus the
 * lowercased, trimmed name and surname, and it names both the uploaded and the copied image.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorlalix.handymen.crop.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class FragmentNewMember extends Fragment {
	
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	
	/**
	 * Packs the message into a one-entry argument bundle under EXTRA_MESSAGE; this class does not
	 * read it back.
	 */
	public static final FragmentNewMember newInstance(String message)
	{
	    FragmentNewMember f = new FragmentNewMember();
	    Bundle bdl = new Bundle(1);
	    bdl.putString(EXTRA_MESSAGE, message);
	    f.setArguments(bdl);
	    return f;
	}
	
	View v;
	Context mContext;
	MainActivity.MyPageAdapter pageAdapter;
	EditText txtName, txtSurname, txtPosition;
	SQLiteDatabase database;
	String buttonERState;
	boolean isER;

	/**
	 * SOAP action and method name sent by SaveMemberTask; the request's method name must match the
	 * action the service expects.
	 */
	String Reg_SOAP_ACTION = "http://service.example/SaveTeamMember";
	String METHOD_NAME = "SaveTeamMember";
	
	/**
	 * Copies of the form taken when Save is clicked, so the background SOAP call reads plain
	 * strings rather than the EditTexts.
	 */
	String thePersonID, theFirstName, theSurname, thePosition; 
	/**
	 * Overlay shown while saving; it is hidden by SaveMemberTask.onPostExecute or by
	 * ftpImages.onPostExecute.
	 */
	RelativeLayout relAdding;
	
	ImageButton cmdGallery, cmdPhoto,cmdSave,cmdCancel, cmdER;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.frag_newmember, container,
				false);
		v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		v.invalidate();
		// The hosting activity, used as the context for dialogs, toasts and DBHelper by every
		// listener and task below.
		mContext = this.getActivity(); 
		ImageButton cmdCloseBox = (ImageButton) v.findViewById(R.id.ImageButton10);
		
		txtName=(EditText) v.findViewById(R.id.editText1);
		txtSurname=(EditText) v.findViewById(R.id.EditText01);
		txtPosition=(EditText) v.findViewById(R.id.EditText02);
		
		cmdGallery = (ImageButton) v.findViewById(R.id.cmdFromGallery);
		cmdPhoto = (ImageButton) v.findViewById(R.id.cmdTakePhoto);
		cmdCancel = (ImageButton) v.findViewById(R.id.cmdCancel);
		cmdSave = (ImageButton) v.findViewById(R.id.cmdSave);
		relAdding = (RelativeLayout) v.findViewById(R.id.relAddingLightBox);
		
		cmdGallery.setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View view)
		      {
		    	  // Clearing the flag means a cancelled pick leaves Save blocked until a later
		    	  // crop succeeds.
		    	  photoAdded = false;
		          Intent galleryIntent = new Intent();
		          galleryIntent.setType("image/*");
		          galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
		          startActivityForResult(galleryIntent,PICKED);
		      }

		});
		
		cmdPhoto.setOnClickListener(new View.OnClickListener() {

		      @Override
		      public void onClick(View view)
		      {
		    	  photoAdded = false;
		    	  // The camera writes the full-size shot to the fixed raw file. It reuses request
		    	  // code PICKED, so onActivityResult handles camera and gallery results through
		    	  // the same branch.
		    	  String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		  		 path += "/Handymen/Images/memberprofile_raw.jpg";
		  		 

		         File file = new File(path);
		         Uri tmpUri = Uri.fromFile(file);
		         mImageCaptureUri=tmpUri;
		         Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		         intent.putExtra( MediaStore.EXTRA_OUTPUT, tmpUri);
		         startActivityForResult(intent, PICKED);
		      }

		      
		});
		
		cmdSave.setOnClickListener(new View.OnClickListener() {

		      @Override
		      public void onClick(View view)
		      {
		    	// Hide keyboard on button click
					InputMethodManager imm = (InputMethodManager) mContext
							.getSystemService(mContext.INPUT_METHOD_SERVICE);
					// Each field may hold focus, so the keyboard is dismissed against all three
					// window tokens.
					imm.hideSoftInputFromWindow(txtPosition
							.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(txtName
							.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(txtSurname
							.getWindowToken(), 0);  
		    	  CommonFunctions cf = new CommonFunctions(mContext);
		    	  // Photo is checked before name; surname and position may be empty.
		    	  if(!photoAdded){
		    		  cf.showMainErrorLightBox(mContext, "Please select or take a photo of this team member!");
		    	  } else if(txtName.getText().toString().equals(""))
		          {
		    		  cf.showMainErrorLightBox(mContext, "Please enter the name of this team member!");
		          } else
		          {
		        	  // Example: user ID "u7", name " Ann ", surname "Lee" gives "u7_annlee".
		        	  thePersonID = getUserID() +"_" + txtName.getText().toString().toLowerCase(Locale.ENGLISH).trim()+txtSurname.getText().toString().toLowerCase(Locale.ENGLISH).trim();
		        	  thePersonID.replace(" ", "");
		        	  theFirstName = txtName.getText().toString();
		        	  theSurname = txtSurname.getText().toString();
		        	  thePosition = txtPosition.getText().toString();
		        	  // The overlay appears first. The SOAP task runs in the background while
		        	  // uploadImage runs at once on the UI thread, before the server has answered.
		        	  relAdding.setVisibility(View.VISIBLE);
		        	  SaveMemberTask task = new SaveMemberTask();
		        	  task.execute();
		        	  uploadImage();
		          }
		      }

		      
		});
		
		cmdCancel.setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View view)
		      {
		    	  // Cancel slides the box up and off; the close box uses closeLightbox, which
		    	  // slides it down. Both remove this fragment.
		    	  cancelLightbox();
		      }

		});
		
		cmdCloseBox.setOnClickListener(new View.OnClickListener() {

		      @Override
		      public void onClick(View view)
		      {
		    	  closeLightbox();
		      }

		});

		return v;
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	Uri mImageCaptureUri;
	/**
	 * Distinct request codes let onActivityResult tell a crop result (3) from a pick or capture
	 * (4).
	 */
	final int CROPPED = 3;
	final int PICKED = 4;
	boolean photoAdded = false;
	
	@Override
  	public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
         super.onActivityResult( requestCode, resultCode, data );
         Activity activity = getActivity();
         // Results that are not RESULT_OK, such as a cancelled picker, are ignored, so photoAdded
         // stays false.
         if ( resultCode == Activity.RESULT_OK ) {
        	 Uri selectedImage = null;
              switch ( requestCode )
              {
                   case CROPPED:
          	        	// The crop counts as done only when the result carries extras; the image
          	        	// itself is read from disk by loadImage.
          	        	Bundle extras = data.getExtras();
          	        	if (extras != null) {
          	        		photoAdded = true;
	                       	loadImage();
          	        	}
          	        	break;
                   case PICKED:
                       try
                       {                    	   
                       // A camera result may carry no data Intent; the exception is swallowed and
                       // selectedImage stays null.
                       selectedImage = data.getData();	                     
                       } catch(Exception e){
                  		
                       }
  	                  String picPath = Environment.getExternalStorageDirectory().getAbsolutePath();
  	     	 		 picPath += "/Handymen/Images/memberprofile_raw.jpg";
  	     	 		File oldPicturePath = new File(picPath);
  	                 Uri outputFileUri = Uri.fromFile( oldPicturePath );
  	                 String theAbsPath = "";
                       // With no URI (camera case) the raw camera file is cropped. Otherwise the
                       // URI is resolved to a file path, and a failed lookup also falls back to
                       // the raw file.
                       if (selectedImage == null){
               			theAbsPath = picPath;
               		} else {
               			try {
               				theAbsPath = getRealPathFromURI(selectedImage);
               			} catch (Exception e){
               				theAbsPath = picPath;
               			}
               		}
               		
                       
                      String returnImage = Environment
                        .getExternalStorageDirectory().getAbsolutePath();
              		returnImage += "/Handymen/Images/memberprofile.jpg";
              		// Crops to a 1:1 square without scaling and writes to memberprofile.jpg
              		// instead of returning pixels. The output path goes under both EXTRA_OUTPUT
              		// and "output", and the result returns as CROPPED.
              		Intent intent = new Intent(mContext,
                      CropImage.class);
                      intent.putExtra("aspectX", 1);
                      intent.putExtra("aspectY", 1);
                      intent.putExtra("scale",  false);
                      intent.putExtra("return-data", false);
                      intent.putExtra(MediaStore.EXTRA_OUTPUT, returnImage);
                      intent.putExtra("output", returnImage);
                      intent.putExtra("image-path", theAbsPath);
              		startActivityForResult(intent, CROPPED);
                       break;
              }
         }
    }
	
    /**
     * Delegates to CommonFunctions, which turns a content URI into a file-system path.
     */
    public String getRealPathFromURI(Uri contentUri) {
		CommonFunctions cf = new CommonFunctions(mContext);
		return cf.getRealPathFromURI(contentUri);
	 }
    
	/**
	 * Shows the cropped file in the round image view. If decoding yields null (missing or
	 * unreadable file), the default avatar is shown instead; exceptions are ignored.
	 */
	public void loadImage(){
		 String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		String imagePath = path +"/Handymen/Images/memberprofile.jpg";

		try {
			
      
			Bitmap bmp = BitmapFactory.decodeFile(imagePath);
			
		
			if (bmp != null) {
	    		RoundedImageView img = (RoundedImageView) v.findViewById(R.id.imgMemPic);
				img.setImageBitmap(bmp);
			} else {
				RoundedImageView img = (RoundedImageView) v.findViewById(R.id.imgMemPic);
				 img.setImageResource(R.drawable.avatar);
			}
			
		}catch (Exception e){
			
		}
	}
	
	/**
	 * Builds personID the same way as thePersonID, but from the EditTexts as they are now. Inserts
	 * the row into tblMyTeam, then refreshes the team list on GlobalVariables.editProfile, which
	 * must already be set. Finally it closes the lightbox.
	 */
	public void saveMemberDetails(){
		ContentValues insertValues = new ContentValues();
		insertValues.put("personID", (getUserID() +"_" + txtName.getText().toString().toLowerCase(Locale.ENGLISH).trim() 
				+ txtSurname.getText().toString().toLowerCase(Locale.ENGLISH).trim()));
		insertValues
				.put("name", txtName.getText().toString());
		insertValues.put("surname", txtSurname.getText().toString());
		insertValues.put("position", txtPosition.getText().toString());
		
		DBHelper helper = new DBHelper(mContext);
		SQLiteDatabase database = helper.getReadableDatabase();
		database.insert("tblMyTeam", null, insertValues);
		database.close();
		Toast.makeText(mContext, "New member successfully saved!", Toast.LENGTH_SHORT).show();
		FragmentEditHProfile frag =  GlobalVariables.editProfile;
		frag.getTeamDetails();
		cancelLightbox();
		}
	
	/**
	 * Runs the FTP upload of the cropped photo on a background thread through ftpImages.
	 */
	public void sendFile(){
		ftpImages task = new ftpImages();
		task.execute();
	}
	
	/**
	 * Uploads memberprofile.jpg through AWSTransfer under the key "<memberID>.png" in
	 * "profile_picture". It then copies the file into the Images folder under that same name, so
	 * the picture can be found locally by member ID; copy errors are ignored.
	 */
	public void uploadImage(){
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		path = path +"/Handymen/Images/memberprofile.jpg";
		String imagesFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
		imagesFolder = imagesFolder +"/Handymen/Images/";
		CommonFunctions cf = new CommonFunctions(getActivity());
		AWSTransfer awsTransfer = new AWSTransfer(getActivity());
		awsTransfer.uploadImage(path, getUserID() +"_" + txtName.getText().toString().trim().toLowerCase(Locale.ENGLISH) +txtSurname.getText().toString().trim().toLowerCase(Locale.ENGLISH) +".png", "profile_picture");
		try {
			File oldFile = new File(path);
			File newFile = new File(imagesFolder +  getUserID() +"_" + txtName.getText().toString().trim().toLowerCase(Locale.ENGLISH) 
					+txtSurname.getText().toString().trim().toLowerCase(Locale.ENGLISH) +".png");
			FileUtils.copyFile(oldFile, newFile);
		}  catch (Exception e) {
			
		}
	}

	/**
	 * The host is the part of ConnProperties.LOCAL before the first colon ("host:8080" gives
	 * "host"), or a fixed address when LOCAL is null. The success message is returned only if
	 * connect, login and storeFile all succeed; any exception leaves the error text.
	 */
	public String ftpFile(String filesource ){

	   String SERVER = ConnProperties.LOCAL != null ? ConnProperties.LOCAL.split(":")[0] : "203.0.113.10";
	    
	    String outCome = "Error occured uploading pic!";

	    //used when logging into your ftp server
	    String USERNAME = "YOUR_FTP_USERNAME";
	    String PASSWORD = "YOUR_FTP_PASSWORD";

		FTPClient mFTP = new FTPClient();
	    try {
	        //this will connect to the ftp server
	        mFTP.connect(SERVER);
	        // A refused login is turned into an IOException, so it reaches the catch blocks and
	        // the error text is returned.
	        if (!mFTP.login(USERNAME, PASSWORD)) throw new IOException("FTP login refused");
	        
	        // Binary mode keeps the JPEG bytes unaltered, and passive mode is set before any data
	        // transfer.
	        mFTP.setFileType(FTP.BINARY_FILE_TYPE );
	        mFTP.enterLocalPassiveMode();
	        
	   mFTP.changeWorkingDirectory("/www.teamsite.example/profile_pictures");

        File file = new File( filesource );

	        //Upload the file
	        try (FileInputStream ifile = new FileInputStream( file )) {
	        	if (!mFTP.storeFile(getUserID() +"_" + txtName.getText().toString().trim().toLowerCase(Locale.ENGLISH) +txtSurname.getText().toString().trim().toLowerCase(Locale.ENGLISH) +".png", ifile)) throw new IOException("FTP store refused");
	        }

	        //Once finished uploading/downloading you need to disconnect
	        mFTP.disconnect();
	        outCome = "File Uploaded successfully!";
	    } catch (SocketException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return outCome;

	}
	

	/**
	 * Background FTP upload of the cropped photo. onPostExecute ignores the outcome string,
	 * refreshes the team list and hides the overlay.
	 */
	public class ftpImages extends AsyncTask<String, String, String> {

		

		@Override
		protected String doInBackground(String... params) {
			String path = Environment.getExternalStorageDirectory().getAbsolutePath();
			path += "/Handymen/Images/memberprofile.jpg";
			return ftpFile(path);
		}

		@Override
		protected void onPostExecute(String result) {
			FragmentEditHProfile frag =  GlobalVariables.editProfile;
			frag.getTeamDetails();
			relAdding.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Reads userID from the first row of tblUserDetails and trims it. An empty table leaves the
	 * cursor before the first row, and the read throws. Each call opens and closes the database.
	 */
	public String getUserID(){
		DBHelper helper = new DBHelper(mContext);
		SQLiteDatabase database = helper.getReadableDatabase();
		Cursor c = database.rawQuery("SELECT * FROM tblUserDetails", null);
		c.moveToFirst();
		String id = c.getString(c.getColumnIndex("userID"));
		c.close();
		database.close();
		return id.trim();
	}
	
	/**
	 * Slides the box down. On start, the extra backdrop is removed through GlobalVariables; on
	 * end, this fragment is removed. getActivity() must still be non-null at that point.
	 */
	public void closeLightbox(){
		Animation animation = AnimationUtils.loadAnimation(mContext,
				R.anim.slidedown_info);

		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				GlobalVariables gv = new GlobalVariables();
				gv.removeSecondBackOfLightBox(mContext);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				getActivity().getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slidedown_info, 0, R.anim.slidedown_info, 0)
				.remove(FragmentNewMember.this)
				.commit();
			}
		});
		getView().startAnimation(animation);
	}
	
	/**
	 * Same as closeLightbox, but the exit animation slides the box up, as used after a successful
	 * save or a cancel.
	 */
	public void cancelLightbox(){
		Animation animation = AnimationUtils.loadAnimation(mContext,
				R.anim.slideup_off_linear);

		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				GlobalVariables gv = new GlobalVariables();
				gv.removeSecondBackOfLightBox(mContext);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				getActivity().getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slidedown_info, 0, R.anim.slidedown_info, 0)
				.remove(FragmentNewMember.this)
				.commit();
			}
		});
		getView().startAnimation(animation);
	}
	
	/**
	 * Sends the member to the SaveTeamMember SOAP 1.1 method in .NET style with a 100000 ms
	 * timeout. Any exception yields a null result.
	 */
	public class SaveMemberTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = null;

			ConnProperties conProp = new ConnProperties();
			SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME);
		    //set the parameters for method
			request.addProperty("handymanID", getUserID());
			request.addProperty("memberID", thePersonID);
		    request.addProperty("firstName", theFirstName);
		    request.addProperty("surname", theSurname);
		    request.addProperty("position", thePosition);
		    
		    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope
		      (SoapEnvelope.VER11);
		    envelope.setOutputSoapObject(request);
		    envelope.dotNet =true;
		    try {
		      HttpTransportSE androidHttpTransport = new HttpTransportSE(conProp.URL, 100000);
		      androidHttpTransport.call(Reg_SOAP_ACTION, envelope);
		      
		      result = envelope.getResponse().toString();
		      if(result == null){
		    	  Log.d("conn_error","Result is NULL");
		    	  
		      }

		 
		   } catch (Exception e) {
		      e.printStackTrace();
		   }

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
			// A null result throws here and shows the connection error toast. A result containing
			// "1" or "AlreadyRegistered" is treated as success, and "1" is tested before "3", so a
			// reply with both counts as success. Any other reply is only logged.
			if ((result.contains("1")) || (result.contains("AlreadyRegistered"))){
				
						
								uploadImage();
								saveMemberDetails();
								relAdding.setVisibility(View.GONE);
								
							
				
				
			} else if (result.contains("3")){

				Toast toast = Toast.makeText(mContext,
						"An error occured at the server, please try again.",
						Toast.LENGTH_LONG);
				toast.show();
				relAdding.setVisibility(View.GONE);
			}
			Log.i("Connection", result);
			
			} catch(Exception err){
				Toast toast = Toast.makeText(mContext,
						"Error connecting to the server, please try again.",
						Toast.LENGTH_LONG);
				toast.show();
				relAdding.setVisibility(View.GONE);
			}
		}
	}


}
