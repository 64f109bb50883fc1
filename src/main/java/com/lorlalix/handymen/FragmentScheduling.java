/*
 * Runs one scheduling request for a job inside a lightbox fragment. It reads the job details from
 * its arguments, waits 1.5 seconds, then sends them to the SOAP web service through one of two
 * AsyncTasks chosen by schedType. On a success reply, the task copies the job into the local
 * confirmed-jobs table and deletes the local broadcast. It then starts two more tasks: one fetches
 * the handyman and stores them as a contact unless already stored, and one cancels the broadcast
 * on the server. The lightbox then slides away and a success or failure fragment is added in its
 * place, with the string fields carrying data between the background and UI threads.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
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

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class FragmentScheduling extends Fragment {
	
	public static final FragmentScheduling newInstance(String message)
	{
		return null;
	}
	
	//Web Service Declarations
	String Reg_SOAP_ACTION = "http://handymeninfo.com/AddScheduledJob";
	/**
	 * Each action URI is paired with the method name next to it: AddScheduledJob serves the normal
	 * path, GetHandymanContactDetails the contact fetch, StopBroadcast the server cancel, and
	 * ScheduleUnbroadcastJob the other scheduling path.
	 */
	String METHOD_NAME = "AddScheduledJob";
	String Reg_SOAP_ACTION2 = "http://handymeninfo.com/GetHandymanContactDetails";
	String METHOD_NAME2 = "GetHandymanContactDetails";
	String Reg_SOAP_ACTION3 = "http://handymeninfo.com/StopBroadcast";
	String METHOD_NAME3 = "StopBroadcast";
	String Reg_SOAP_ACTION4 = "http://handymeninfo.com/ScheduleUnbroadcastJob";
	String METHOD_NAME4 = "ScheduleUnbroadcastJob";
	/**
	 * Raw reply of GetHandymanContactDetails. It is written on SaveContactTask's background thread
	 * and split on the UI thread in its onPostExecute.
	 */
	String resultValue;
	/**
	 * Id that SaveContactTask sends. saveContact starts a task that reads this field rather than
	 * its argument, so the field must hold the right id before saveContact is called.
	 */
	String theHandymanID;
	String jobID;
	String eventName;
	String address;
	String gpsLocation;
	String note;
	String theDate;
	String theTime;
	/**
	 * Handyman id from the arguments. SaveContactTask.onPostExecute overwrites it with
	 * theHandymanID, which the schedule tasks set from this same field just before.
	 */
	String handymanID;
	String handymanName;
	String userID;
	String userName;
	String phone;
	String javaTime;
	/**
	 * Copy of jobID. It names the row that deleteBroadcast removes locally and the job that
	 * CancelBroadcastTask stops on the server.
	 */
	String theJobID;
	String schedType;
	String company;
	
	//DB components
	SQLiteDatabase database;
	
	/**
	 * Activity captured in onCreateView. Every DBHelper in this class opens on it, and
	 * deleteBroadcast casts it to MainActivity.
	 */
	Context mContext;
	
	Intent intent;
	
	/**
	 * Kept so the failure lightbox can be given exactly the arguments this fragment received.
	 */
	Bundle bundle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mContext = getActivity();
		
		final View v = inflater.inflate(R.layout.frag_scheduling, container, false);
		
		// getArguments() must return a Bundle, or the next line throws. A key that is absent
		// leaves its field null, and a null schedType makes the delayed Runnable throw on the UI
		// thread.
		bundle = getArguments();
		
		jobID = bundle.getString("jobID");
		eventName = bundle.getString("eventName");
		address = bundle.getString("address");
		gpsLocation = bundle.getString("gpsLocation");
		note = bundle.getString("note");
		theDate = bundle.getString("theDate");
		theTime = bundle.getString("theTime");
		handymanID = bundle.getString("handymanID");
		handymanName = bundle.getString("handymanName");
		userID = bundle.getString("userID");
		userName = bundle.getString("userName");
		phone = bundle.getString("phone");
		javaTime = bundle.getString("javaTime"); 
		schedType = bundle.getString("schedType");
		
		theJobID = jobID;
		
		// The Handler belongs to the UI thread, so the Runnable runs there 1500 ms later and
		// AsyncTask.execute is called from the main thread, as AsyncTask requires.
		Handler handler = new Handler(); 
	    handler.postDelayed(new Runnable() { 
	         public void run() { 
	        	 
	        	 // Only the exact text "normal" selects AddScheduledJob. Any other non-null value,
	        	 // for example "unbroadcast", selects ScheduleUnbroadcastJob.
	        	 if (schedType.equals("normal"))
					{
	        		 	ConnProperties conProp = new ConnProperties();
				  		ScheduleJobTask task = new ScheduleJobTask();
				  		task.execute(conProp.WebResponse);
					}
					else
					{
						ConnProperties conProp = new ConnProperties();
				  		ScheduleUnbroadcastJobTask task = new ScheduleUnbroadcastJobTask();
				  		task.execute(conProp.WebResponse);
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
	
	/**
	 * Returns true only when tblContacts has no row whose _id is the trimmed id and none whose _id
	 * is that id with a trailing "*". For example, " 42 " is looked up as "42" and then as "42*",
	 * and a row under either key blocks the save. A null id throws at trim. The method opens and
	 * closes its own handle, stored in the shared database field.
	 */
	public boolean allowSaveContact(String handymanID)
	{
		boolean result = false;
		
		DBHelper mHelper = new DBHelper(mContext);
		database = mHelper.getReadableDatabase();
		Cursor cur = database.rawQuery("SELECT * FROM tblContacts WHERE _id = ? ORDER BY _id DESC", new String[] {handymanID.trim()});
		cur.moveToFirst();
		int numRowsLoc = cur.getCount();
		
		// The starred lookup runs only when the plain id is missing. If the plain id is found,
		// result stays false.
		if (numRowsLoc == 0)
		{
			cur.close();
			cur = database.rawQuery("SELECT * FROM tblContacts WHERE _id = ? ORDER BY _id DESC", new String[] {handymanID.trim() + "*"});
			cur.moveToFirst();
			numRowsLoc = cur.getCount();
			
			if (numRowsLoc == 0)
			{
				result = true;
			}
		}
		cur.close();
		database.close();
		
		return result;
	}
	
	/**
	 * Deletes the tblMyBroadcasts row whose _id equals jobID; if no row matches, nothing is
	 * deleted. It then asks page 3 of MainActivity, cast to FragmentBroadcasts, to reload its
	 * list. Any failure in that reload, such as a failed cast or a null page, is swallowed, and
	 * the delete stands.
	 */
	public void deleteBroadcast(String jobID)
	{
		//Remove the broadcast from the local broadcasts table
		DBHelper mHelper = new DBHelper(mContext);
		SQLiteDatabase database = mHelper.getReadableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put("_id", "0");
				
		database.delete("tblMyBroadcasts", "_id=?", new String[] {jobID});
		database.close();
		
		try
		{
			//Refresh the broadcast list
			FragmentBroadcasts frag = (FragmentBroadcasts)((MainActivity)mContext).getSpecificFragment(3);
			frag.loadList(getActivity());
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Starts SaveContactTask, which sends the theHandymanID field rather than this parameter. Both
	 * schedule tasks set that field first.
	 */
	public void saveContact(String handymanID)
	{
		ConnProperties conProp = new ConnProperties();
	  	SaveContactTask task = new SaveContactTask();
	  	task.execute(conProp.WebResponse);
	}
	
	/**
	 * Slides this fragment's view out with slideup_info_again and removes the fragment only when
	 * the animation ends. getView() must still be non-null at the call, so the view must not have
	 * been destroyed yet.
	 */
	public void closeLightbox()
	{
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slideup_info_again);

		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				
				// Runs after the animation, so the fragment must still be attached or
				// getActivity() is null here. The screen may be stopped by then (the user left
				// while the request ran), so the swap is made even after its state is saved.
				getActivity().getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.slidedown_info, 0,
						R.anim.slidedown_info, 0).
				remove(FragmentScheduling.this)
				.commitAllowingStateLoss();
			}
		});

		View frag = getView();

		frag.startAnimation(animation);
	}
	
	/**
	 * Fetches the handyman's details by theHandymanID and adds them to tblContacts, unless
	 * allowSaveContact finds the id or its starred form already there.
	 */
	public class SaveContactTask extends AsyncTask<String, String, String>
	{

		@Override
		protected String doInBackground(String... strings) {
			String result = null;
			
			ConnProperties conProp = new ConnProperties();

			SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME2);
			request.addProperty("handymanID", theHandymanID);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);

			// dotNet makes ksoap2 write the body in the form a .NET web service expects. Every
			// task here sets it.
			envelope.dotNet = true;
			try {
					// The timeout is 100000 ms, that is 100 seconds. The other tasks use the same
					// value.
					HttpTransportSE androidHttpTransport = new HttpTransportSE(conProp.URL, 100000);
					androidHttpTransport.call(Reg_SOAP_ACTION2, envelope);

					resultValue = envelope.getResponse().toString();
					
					// "1" marks a completed call. Any exception leaves result null, and resultValue
					// keeps its previous value.
					result = "1";
										
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		protected void onPostExecute(final String result) {
			try {

				// A failed call leaves result null, so contains throws here and the catch runs,
				// and nothing is stored.
				if (result.contains("1")) {
					
					// The reply must hold at least nine ";"-separated fields in the order read
					// below. For example, "a;b;c;d;e;4;0;1;f" gives name a, surname b, rating 4
					// and trade f. Fewer fields throw ArrayIndexOutOfBoundsException, which is
					// caught below, and no row is written.
					String[] handyman = resultValue.toString().split(";");
					
					handymanID = theHandymanID;
					String name = handyman[0];
					String surname = handyman[1];
					String company = handyman[2];
					String imageURL = handyman[3];
					String cellNo = handyman[4];
					String rating = handyman[5];
					String isEmergency = handyman[6];
					String isNew = handyman[7];
					String trade = handyman[8];
					
					//Now store the handyman as a contact if they're not already registered as one
					boolean allowSave = allowSaveContact(handymanID.trim());
					
					// The row's _id is the handyman id, the same key that allowSaveContact checks,
					// so the same handyman is not inserted twice.
					if (allowSave == true)
					{
						ContentValues insertValues = new ContentValues();
						
						insertValues.put("_id", handymanID);
						insertValues.put("name", name);
						insertValues.put("surname", surname);
						insertValues.put("company", company);
						insertValues.put("imageURL", imageURL);
						insertValues.put("phoneNo", cellNo);
						insertValues.put("rating", rating);
						insertValues.put("isEmergency", isEmergency);
						insertValues.put("isNew", isNew);
						insertValues.put("trade", trade);
						
						DBHelper mHelper = new DBHelper(mContext);
						database = mHelper.getReadableDatabase();
						database.insert("tblContacts", null, insertValues);
						database.close();
					}
									
				} else if (result.contains("3")) {
				
				}

				Log.i("Connection", result);

			} catch (Exception ex) {
				  ex.printStackTrace();
			}

		}
	}
	
	/**
	 * Asks the server to stop the broadcast for theJobID. On a reply containing "1", it removes
	 * the local row through deleteBroadcast. Every failure, including a null reply, is swallowed
	 * with no trace.
	 */
	public class CancelBroadcastTask extends AsyncTask<String, String, String>
	{

		@Override
		protected String doInBackground(String... strings) {
			String result = null;
			
			ConnProperties conProp = new ConnProperties();

			SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME3);
			request.addProperty("jobID", theJobID);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);

			envelope.dotNet = true;
			try {
					HttpTransportSE androidHttpTransport = new HttpTransportSE(conProp.URL, 100000);
					androidHttpTransport.call(Reg_SOAP_ACTION3, envelope);

					result = envelope.getResponse().toString();
					
					
					if (result == null) {
						Log.d("conn_error", "Result is NULL");
					}
										
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		protected void onPostExecute(final String result) {
			try {

				// contains finds the digit anywhere in the reply, and "1" is tested first. A reply
				// such as "13" therefore counts as success.
				if (result.contains("1")) {
					
					//Now remove this broadcast from the local broadcasts database
					deleteBroadcast(theJobID);
				
				} else if (result.contains("3")) {

				}

				Log.i("Connection", result);

			} catch (Exception ex) {
			}

		}
	}
	
	/**
	 * Sends the full job, jobID included, to AddScheduledJob and then swaps the lightbox for a
	 * result screen.
	 */
	public class ScheduleJobTask extends AsyncTask<String, String, String>
	{

		@Override
		protected String doInBackground(String... strings) {
			String result = null;
			
			ConnProperties conProp = new ConnProperties();

			SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME);
			request.addProperty("jobID", jobID);
			request.addProperty("eventName", eventName);
			request.addProperty("address", address);
			request.addProperty("gpsLocation", gpsLocation);
			request.addProperty("note", note);
			request.addProperty("theDate", theDate);
			request.addProperty("theTime", theTime);
			request.addProperty("handymanID", handymanID);
			request.addProperty("handymanName", handymanName);
			request.addProperty("userID", userID);
			request.addProperty("userName", userName);
			request.addProperty("phone", phone);
			request.addProperty("javaTime", javaTime);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);

			envelope.dotNet = true;
			try {
					HttpTransportSE androidHttpTransport = new HttpTransportSE(conProp.URL, 100000);
					androidHttpTransport.call(Reg_SOAP_ACTION, envelope);

					// The response text becomes the status read by onPostExecute. An exception
					// before this line leaves result null.
					result = envelope.getResponse().toString();
					
					if (result == null) {
						Log.d("conn_error", "Result is NULL");
					}
										
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		protected void onPostExecute(final String result) {
			try {

				// The checks run in order: any reply containing "1" is success, a reply containing
				// "3" but no "1" is failure, and a reply with neither digit is only logged, which
				// leaves the lightbox showing. A null result throws and reaches the catch, which
				// shows the failure screen.
				if (result.contains("1")) {
					
					//Now add the entry to the confirmed jobs database
					ContentValues insertValues = new ContentValues();
					
					insertValues.put("_id", jobID);
					insertValues.put("eventName", eventName);
					insertValues.put("address", address);
					insertValues.put("gpsLocation", gpsLocation);
					insertValues.put("note", note);
					insertValues.put("theDate", theDate);
					insertValues.put("theTime", theTime);
					insertValues.put("handymanID", handymanID);
					insertValues.put("handymanName", handymanName);
					insertValues.put("userID", userID);
					insertValues.put("userName", userName);
					insertValues.put("phone", phone);
					insertValues.put("javaTime", javaTime);
					
					//Now remove this broadcast from the local broadcasts database
					deleteBroadcast(theJobID);
					
					//Insert the new details into the confirmed jobs table
					DBHelper mHelper = new DBHelper(mContext);
					// The row keeps jobID from the arguments as _id. The broadcast was already
					// removed from the local table just above, so the job now sits only in
					// tblConfirmedJobs here.
					database = mHelper.getReadableDatabase();
					database.insert("tblConfirmedJobs", null, insertValues);
					database.close();
					
					// Must precede saveContact, because SaveContactTask reads theHandymanID when
					// it builds its request.
					theHandymanID = handymanID;
					
					//Clear the rated tag of the accepted handyman
					CommonFunctions cf = new CommonFunctions(mContext);
					cf.untagHandymanAsRated(handymanID);
					
					//Now store the handyman as a contact if they're not already registered as one
					saveContact(handymanID);
					
					//Cancel the broadcast on the server
					CancelBroadcastTask task = new CancelBroadcastTask();
				  	// Executed with no parameters. The task takes the job from theJobID.
				  	task.execute();
					
					// closeLightbox only starts the slide-out animation. The result fragment below
					// is added to relSecondChild at once, while this one is still animating away.
					closeLightbox();
					
					//Show the lightbox with positive results
					FragmentManager fragmentManager = ((MainActivity)getActivity()).getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					
					FragmentScheduleSet fragSearch = new FragmentScheduleSet(intent);
					
					fragmentTransaction.setCustomAnimations(R.anim.slideup_info, 0);
					fragmentTransaction.add(R.id.relSecondChild, fragSearch, "Search");
					fragmentTransaction.commitAllowingStateLoss();
				
				} else if (result.contains("3")) {
					
					closeLightbox();
					
					//Show the lightbox with negative results
					FragmentManager fragmentManager = ((MainActivity)getActivity()).getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					
					FragmentScheduleFailed fragSearch = new FragmentScheduleFailed();
					// The failure screen receives this fragment's own arguments, so it shows the
					// same job details.
					fragSearch.setArguments(bundle);
					
					fragmentTransaction.setCustomAnimations(R.anim.slideup_info, 0);
					fragmentTransaction.add(R.id.relSecondChild, fragSearch, "Search");
					fragmentTransaction.commitAllowingStateLoss();
					
				}

				Log.i("Connection", result);

			} catch (Exception ex) {
				ex.printStackTrace();
				// The user left the screen while the request ran (a success lands here then too, its
				// rows already saved): there is no lightbox left to swap.
				if (getActivity() == null) return;
				
				closeLightbox();
				
				//Show the lightbox with negative results
				FragmentManager fragmentManager = ((MainActivity)getActivity()).getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				
				FragmentScheduleFailed fragSearch = new FragmentScheduleFailed();
				fragSearch.setArguments(bundle);
				
				fragmentTransaction.setCustomAnimations(R.anim.slideup_info, 0);
				fragmentTransaction.add(R.id.relSecondChild, fragSearch, "Search");
				fragmentTransaction.commitAllowingStateLoss();
			}

		}
	}
	
	/**
	 * Same flow as ScheduleJobTask, but it calls ScheduleUnbroadcastJob with twelve properties and
	 * leaves out jobID. The local confirmed row still takes jobID from the arguments as its _id.
	 */
	public class ScheduleUnbroadcastJobTask extends AsyncTask<String, String, String>
	{

		@Override
		protected String doInBackground(String... strings) {
			String result = null;
			
			ConnProperties conProp = new ConnProperties();

			// METHOD_NAME4 must pair with Reg_SOAP_ACTION4 in the call below, or the service
			// receives a mismatched action.
			SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME4);
			request.addProperty("eventName", eventName);
			request.addProperty("address", address);
			request.addProperty("gpsLocation", gpsLocation);
			request.addProperty("note", note);
			request.addProperty("theDate", theDate);
			request.addProperty("theTime", theTime);
			request.addProperty("handymanID", handymanID);
			request.addProperty("handymanName", handymanName);
			request.addProperty("userID", userID);
			request.addProperty("userName", userName);
			request.addProperty("phone", phone);
			request.addProperty("javaTime", javaTime);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);

			envelope.dotNet = true;
			try {
					HttpTransportSE androidHttpTransport = new HttpTransportSE(conProp.URL, 100000);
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
		
		protected void onPostExecute(final String result) {
			try {

				// From here to the end, the reply handling matches ScheduleJobTask.onPostExecute
				// step for step, including the order of the delete, insert, contact save and
				// server cancel.
				if (result.contains("1")) {
					
					//Now add the entry to the confirmed jobs database
					ContentValues insertValues = new ContentValues();
					
					insertValues.put("_id", jobID);
					insertValues.put("eventName", eventName);
					insertValues.put("address", address);
					insertValues.put("gpsLocation", gpsLocation);
					insertValues.put("note", note);
					insertValues.put("theDate", theDate);
					insertValues.put("theTime", theTime);
					insertValues.put("handymanID", handymanID);
					insertValues.put("handymanName", handymanName);
					insertValues.put("userID", userID);
					insertValues.put("userName", userName);
					insertValues.put("phone", phone);
					insertValues.put("javaTime", javaTime);
					
					//Now remove this broadcast from the local broadcasts database
					deleteBroadcast(theJobID);
					
					//Insert the new details into the confirmed jobs table
					DBHelper mHelper = new DBHelper(mContext);
					database = mHelper.getReadableDatabase();
					database.insert("tblConfirmedJobs", null, insertValues);
					database.close();
					
					theHandymanID = handymanID;
					
					//Clear the rated tag of the accepted handyman
					CommonFunctions cf = new CommonFunctions(mContext);
					cf.untagHandymanAsRated(handymanID);
					
					//Now store the handyman as a contact if they're not already registered as one
					saveContact(handymanID);
					
					//Cancel the broadcast on the server
					CancelBroadcastTask task = new CancelBroadcastTask();
				  	task.execute();
					
					closeLightbox();
					
					//Show the lightbox with positive results
					FragmentManager fragmentManager = ((MainActivity)getActivity()).getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					
					FragmentScheduleSet fragSearch = new FragmentScheduleSet(intent);
					
					fragmentTransaction.setCustomAnimations(R.anim.slideup_info, 0);
					fragmentTransaction.add(R.id.relSecondChild, fragSearch, "Search");
					fragmentTransaction.commitAllowingStateLoss();
				
				} else if (result.contains("3")) {
					
					closeLightbox();
					
					//Show the lightbox with negative results
					FragmentManager fragmentManager = ((MainActivity)getActivity()).getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					
					FragmentScheduleFailed fragSearch = new FragmentScheduleFailed();
					fragSearch.setArguments(bundle);
					
					fragmentTransaction.setCustomAnimations(R.anim.slideup_info, 0);
					fragmentTransaction.add(R.id.relSecondChild, fragSearch, "Search");
					fragmentTransaction.commitAllowingStateLoss();
				
				}

				Log.i("Connection", result);

			} catch (Exception ex) {
				ex.printStackTrace();
				// Left the screen while the request ran, as in ScheduleJobTask.
				if (getActivity() == null) return;
				
				closeLightbox();
				
				//Show the lightbox with negative results
				FragmentManager fragmentManager = ((MainActivity)getActivity()).getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				
				FragmentScheduleFailed fragSearch = new FragmentScheduleFailed();
				fragSearch.setArguments(bundle);
				
				fragmentTransaction.setCustomAnimations(R.anim.slideup_info, 0);
				fragmentTransaction.add(R.id.relSecondChild, fragSearch, "Search");
				fragmentTransaction.commitAllowingStateLoss();
			}

		}
	}

}
