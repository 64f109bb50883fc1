/*
 * Shows a "searching" screen while a new or rebroadcast job is posted, then hands over to a
 * success or failure fragment. onCreateView reads the job fields from the Intent kept in the
 * arguments into shared fields. After a 1.5 second delay it either uploads the photo and then
 * posts, or posts directly when there is no photo. PostNewJobTask sends those fields as a SOAP
 * PostNewJob call; on success it records the returned job in the local tables tblLastJobID and
 * tblMyBroadcasts. Both outcomes end by adding a result fragment and sliding this one away through
 * closeLightbox.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTPClient;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class FragmentSearching extends Fragment{
	
	/**
	 * Set once in onCreateView and read later by PostNewJobTask and the upload methods.
	 * isRebroadcast is "false" for a new job; otherwise it holds the _id of the tblMyBroadcasts
	 * row to replace.
	 */
	String requiredTrade, userID, gpsLocation, physicalAddress, jobDetails, photoURL, isEmergency, value, service, city, isRebroadcast,
	 imageSize;
	SQLiteDatabase database;
	MainActivity.MyPageAdapter pageAdapter;
	/**
	 * Remote image name sent as photoURL and stored in the local row: a freshly generated name for
	 * a new job, the existing photoURL for a rebroadcast, or "-" when there is no photo.
	 */
	String  savePicName;
	Intent intent;	
	public final static String EXTRA_MESSAGE = "EXTRA_MESSAGE";	
	
	    public static final FragmentSearching newInstance(String message) {
	        
	        return null;
	    }
    
    /**
     * Every job field is read from this Intent in onCreateView, so it must carry all the extras
     * read there. It is also kept in the arguments, so a fragment re-created through the empty
     * constructor gets it back.
     */
    public FragmentSearching(Intent i) {
    	this.intent = i;
    	Bundle args = new Bundle();
    	args.putParcelable("intent", i);
    	setArguments(args);
	}
    
    public FragmentSearching() { }
    
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
		final View v = inflater.inflate(R.layout.activity_searching,container, false);
		
		// Every extra read below becomes a field that the later network and database steps depend
		// on.
		intent = getArguments().getParcelable("intent");
		requiredTrade = intent.getStringExtra("requiredTrade");
		userID = intent.getStringExtra("userID");
		gpsLocation = intent.getStringExtra("gpsLocation");
		physicalAddress = intent.getStringExtra("physicalAddress");
		jobDetails = intent.getStringExtra("jobDetails");
		photoURL = intent.getStringExtra("photoURL");
		isEmergency = intent.getStringExtra("isEmergency");
		value = intent.getStringExtra("value");
		service = intent.getStringExtra("service");
		isRebroadcast = intent.getStringExtra("isReBroadcast");
		city = intent.getStringExtra("city");
		imageSize = intent.getStringExtra("imageSize");
		
		// Only the exact string "false" counts as a new job, so any other value, such as a row id
		// "17", reuses photoURL as the remote name instead of making a new one.
		if(isRebroadcast.equals("false"))
		{
			savePicName = getFilename();
		}
		else
		{
			savePicName = photoURL;
		}
		
		
			
		// The Handler is created on the main thread, so the delayed runnable also runs there; each
		// branch ends by starting PostNewJobTask, directly or after the upload call.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// "-" marks a job without a photo, and savePicName is overwritten so both the
				// request and the stored row carry "-".
				if(photoURL.equals("-"))
				{
					savePicName = "-";
					ConnProperties conProp = new ConnProperties();
					PostNewJobTask task = new PostNewJobTask();
					// The argument is passed to execute, but doInBackground ignores its parameters
					// and builds its own ConnProperties.
					task.execute(conProp.WebResponse);
				}
				else
				{
					uploadImage();				
				}
					
			}   
		}, 1500);
		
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
	
	public void closeLightbox() 
	{
		// The fragment is removed only in onAnimationEnd, so the slide-out animation finishes
		// first; getActivity() and getView() must still be non-null when this runs.
		Animation bottomDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slideup_info_again);  
      
		bottomDown.setAnimationListener(new Animation.AnimationListener() 
        {

            @Override
            public void onAnimationEnd(Animation arg0) 
            {
            	
        		
        		getActivity().getSupportFragmentManager().beginTransaction()
         			   .setCustomAnimations(R.anim.slidedown_info, 0,R.anim.slidedown_info, 0)
         			   .remove(FragmentSearching.this)
         			   .commit();
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationStart(Animation arg0) {

            }
        });
      
      getView().startAnimation(bottomDown);  
    }
	
	public void uploadImage()
    {
    		// For photoURL "a.jpg" the local path is the external storage root followed by
    		// "/Handymen/Images/a.jpg"; it is uploaded under savePicName, not under its local
    		// name.
    		String filePath =  Environment.getExternalStorageDirectory().getAbsolutePath();
    		filePath = filePath + "/Handymen/Images/" + photoURL;
    		
    		
    		CommonFunctions cf = new CommonFunctions(getActivity());    		
    		AWSTransfer awsTransfer = new AWSTransfer(getActivity());
    		awsTransfer.uploadImage(filePath, savePicName, "job_attachment");
    		
    		// The job is posted as soon as awsTransfer.uploadImage returns; this method waits for
    		// no completion signal.
    		ConnProperties conProp = new ConnProperties();
			PostNewJobTask task = new PostNewJobTask();
			task.execute(conProp.WebResponse);
    		
    }

	/**
	 * Runs ftpFile off the main thread; errors are only logged, and doInBackground always returns
	 * "", so onPostExecute always shows the toast and posts the job.
	 */
	public class ftpImages extends AsyncTask<String,String,String > 
	{
		
		@Override
		protected String doInBackground(String... f_url) 
		{
			try 
			{
	    		
				String filePath =  Environment.getExternalStorageDirectory().getAbsolutePath();
	    		filePath = filePath + "/Handymen/Images/" + photoURL;
	    		
	    		ftpFile(filePath);
	    		
			} 
			catch (Exception e) 
			{
	            Log.e("FTP ERROR", e.getStackTrace().toString());
	        }
			return "";
			
		}
		 protected void onPostExecute(String w) 
		 {
		    	
		    	Toast.makeText(getActivity(), "File upload complete", Toast.LENGTH_LONG).show();
		    	ConnProperties conProp = new ConnProperties();
				PostNewJobTask task = new PostNewJobTask();
				task.execute(conProp.WebResponse);
		 }
	}
    
	public void ftpFile(String filePath)
    {
    	// Only the part before the first ':' of ConnProperties.LOCAL is used as the host, so
    	// "host:8080" connects to "host".
    	String SERVER = ConnProperties.LOCAL != null ? ConnProperties.LOCAL.split(":")[0] : "203.0.113.10";
    	String USERNAME  = "FTP_USERNAME";
    	String PASSWORD  = "FTP_PASSWORD"; 

    	FTPClient mFTP = new FTPClient();

    	try {
    		mFTP.connect(SERVER);
    		mFTP.login(USERNAME, PASSWORD);
    		// Binary mode keeps the image bytes unchanged, and passive mode makes the client open
    		// the data connection to the server.
    		mFTP.setFileType(FTPClient.BINARY_FILE_TYPE);
    		mFTP.enterLocalPassiveMode();
    		mFTP.changeWorkingDirectory("/www.jobfiles.example/job_attachments"); 

    		File file = new File(filePath);
    		FileInputStream inputStream = new FileInputStream(file);
    		
    		// The file lands in the remote working directory under savePicName, the same name
    		// later sent in the PostNewJob request.
    		mFTP.storeFile(savePicName, inputStream);
    		mFTP.disconnect();


    	} catch (SocketException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	} 
    }
	
	/**
	 * Returns the text after the last '/', for example "c.jpg" for "/a/b/c.jpg"; a path with no
	 * '/' comes back whole, and since split drops trailing empty strings, "a/b/" yields "b".
	 */
	public String getImageFileName(String path) 
	{
    	
    	String[] fileParts = path.split("/");    	
    	return fileParts[fileParts.length-1];
    	
    	
    }
	
	/**
	 * Builds user id, underscore, current milliseconds and ".jpg", for example "42_123456789.jpg",
	 * so repeat posts by one user get distinct names.
	 */
	public String getFilename() 
	{
	    CommonFunctions cf = new CommonFunctions(getActivity());
	    return cf.getUserID() + "_" + System.currentTimeMillis() + ".jpg";
	   
	}
    
	String Reg_SOAP_ACTION = "http://jobservice.example/PostNewJob";
	String METHOD_NAME = "PostNewJob";

	public class PostNewJobTask extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... f_url) 
		{
			String Result = null;
			ConnProperties conProp = new ConnProperties();
		      
			// The photoURL property below carries savePicName rather than the raw photoURL field.
			SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME);
			 
			//Property which holds input parameters
			 
			request.addProperty("requiredTrade", requiredTrade);
			request.addProperty("userID", userID);
			request.addProperty("gpsLocation", gpsLocation);
			request.addProperty("physicalAddress", physicalAddress);
			request.addProperty("jobDetails", jobDetails);
			request.addProperty("photoURL", savePicName);
			request.addProperty("isEmergency", isEmergency);
			request.addProperty("value", value);
			request.addProperty("service", service);	
			request.addProperty("city", city);
			request.addProperty("isRebroadcast", isRebroadcast);
			request.addProperty("imageSize", imageSize);		
	
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					 
			envelope.setOutputSoapObject(request);
	
			// Marks the envelope for .NET-style SOAP serialization.
			envelope.dotNet = true;
	
			//Web method call
			try 
			{
				// Uses a 100000 ms timeout; any exception during the call leaves Result null, and
				// that null is what onPostExecute receives.
				HttpTransportSE androidHttpTransport = new HttpTransportSE(conProp.URL,100000);
				androidHttpTransport.call(Reg_SOAP_ACTION, envelope);
				
				Result = envelope.getResponse().toString();
				
				if(Result == null)
				{
					Log.d("conn_error", "Result is NULL");
				}
				
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			return Result;
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			try 
			{
				
				
				
				// A null result throws at contains and lands in the catch below, which shows the
				// failure fragment; any response containing an uppercase "E" is treated as an
				// error.
				if(result.contains("E"))
				{
					closeLightbox();
					//insert search failed fragment
					FragmentManager fragmentManager = ((MainActivity) getActivity()).getSupportFragmentManager();
					
					FragmentTransaction fragmentTransaction = fragmentManager
							.beginTransaction();
					
					// The failure fragment receives the original Intent with all the job extras.
					FragmentSearchFailed fragSearch = new FragmentSearchFailed(intent);
					fragmentTransaction.setCustomAnimations(R.anim.slideup_info, 0);
					fragmentTransaction.add(R.id.relFragChild, fragSearch, "Search");
					fragmentTransaction.commit();
				}
				else
				{
					if(isRebroadcast.equals("false"))
					{
						//do nothing ---its a new job
					}
					else
					{
						//delete job from tblMyBroadcasts
						DBHelper helper = new DBHelper(getActivity());
						SQLiteDatabase database = helper.getReadableDatabase();
						ContentValues cv = new ContentValues();
						cv.put("_id", "0");
						// Removes the old broadcast row whose _id equals isRebroadcast before the
						// new row is inserted under the new job id.
						database.delete("tblMyBroadcasts", "_id="+ "?", new String[] { isRebroadcast }); 
						database.close();
						
						
						
						
						
					}
					
					
					String[] responseBundle;
					// The response must hold at least four ';'-separated fields: job id, total,
					// accepted and rejected counts. For "105;12;3;1", jID is "105" and totalCount
					// is "12"; fewer fields throw here and go to the catch.
					responseBundle = result.trim().split(";");
					
					String jID, totalCount, acceptedCount, rejectedCount;
					
					jID  = responseBundle[0];
					totalCount = responseBundle[1];
					acceptedCount = responseBundle[2];
					rejectedCount = responseBundle [3];
					
					ContentValues insertValues = new ContentValues();
							
					insertValues.put("lastjobID", jID.trim());
					insertValues.put("cntr", "1");

					
					DBHelper helper = new DBHelper(getActivity());
					SQLiteDatabase database = helper.getReadableDatabase();
					// A null where clause updates every row of tblLastJobID.
					database.update("tblLastJobID",insertValues, null, null);
					database.close();
					
					insertValues = new ContentValues();
					
					insertValues.put("_id", jID.trim());
					insertValues.put("trade",requiredTrade);
					insertValues.put("city", city);
					insertValues.put("address", physicalAddress);
					insertValues.put("location",gpsLocation);
					insertValues.put("value",value);
					insertValues.put("service", service);
					insertValues.put("problem",jobDetails);
					insertValues.put("pic", savePicName);
					insertValues.put("isEmergency",isEmergency);
					insertValues.put("issue", "-");
					insertValues.put("broadcastDate", new CommonFunctions(getActivity()).getCurrentDate());
					insertValues.put("isPaused", "0");
					
					insertValues.put("totalCount", totalCount.trim());
					insertValues.put("acceptedCount", acceptedCount.trim());
					insertValues.put("rejectedCount", rejectedCount.trim());
					
					
					 helper = new DBHelper(getActivity());
					 database = helper.getReadableDatabase();
					
					// The new local broadcast is keyed by the server job id, with the trimmed
					// counts and "0" for isPaused.
					database.insert("tblMyBroadcasts",null, insertValues);
					database.close();
					
			
				
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					
					FragmentTransaction fragmentTransaction = fragmentManager
							.beginTransaction();
					
					FragmentSearchSuccess fragSearch = new FragmentSearchSuccess();
					fragmentTransaction.setCustomAnimations(R.anim.slideup_info, 0);
					// The result fragment is added under the tag "Search" in relFragChild before
					// this fragment slides away.
					fragmentTransaction.add(R.id.relFragChild, fragSearch, "Search");
					fragmentTransaction.commit();
					
					closeLightbox();
					
				}
				
				// Logged only when no exception occurred above.
				Log.i("Connection",result);
				
			} catch (Exception e) {
				//insert search failed fragment
				FragmentManager fragmentManager = ((MainActivity) getActivity()).getSupportFragmentManager();
				
				// Any exception in onPostExecute, including a null or malformed response, ends
				// here with the same failure fragment and the slide-out.
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				
				FragmentSearchFailed fragSearch = new FragmentSearchFailed(intent);
				
				fragmentTransaction.setCustomAnimations(R.anim.slideup_info, 0);
				fragmentTransaction.add(R.id.relFragChild, fragSearch, "Search");
				fragmentTransaction.commit();
				closeLightbox();
			}
		}
	}
}
