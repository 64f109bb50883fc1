/*
 * Runs the phone confirmation step of registration. The typed code goes to VerifyPhoneNumberTask,
 * which sends it over SOAP with the phone combo held in IntroVariables. A reply of "1" writes the
 * phone combo into tblUserDetails, saves the next page and moves the IntroActivity pager to page 6
 * for users or 7 otherwise. A resend link unlocks two minutes after each resume and runs
 * PreRegistrationTask, which repeats pre-registration with the values kept in IntroVariables for
 * retry. Each task returns the reply text from doInBackground, or null when the call throws; a
 * null reply makes onPostExecute throw, which shows the connection-error toast.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class FragmentPhoneConf extends Fragment {
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	View v; 

	Context mContext;
	boolean isUser=true;
	String PhoneCombo;
	/**
	 * SOAP action and method for checking a typed code; the pair ending in 2 below serves the
	 * resend request.
	 */
	String Reg_SOAP_ACTION="http://handymen.example/VerifyPhoneNumber"; 
	String METHOD_NAME="VerifyPhoneNumber";
	
	String Reg_SOAP_ACTION2="http://handymen.example/PreRegisterAccount"; 
	String METHOD_NAME2="PreRegisterAccount";
	
	/**
	 * Progress overlays, looked up in onCreateView and each hidden by its task's onPostExecute.
	 */
	RelativeLayout relValidate, relResending;
	private SQLiteDatabase database;
	/**
	 * False until two minutes after the latest resume; set by a Runnable on the UI thread and read
	 * by the resend link on the same thread.
	 */
	boolean enableResend=false;
	Handler handler;

	public static final FragmentPhoneConf newInstance(String message){
		FragmentPhoneConf f = new FragmentPhoneConf();
		Bundle bdl = new Bundle(1);
		bdl.putString(EXTRA_MESSAGE, message);
		f.setArguments(bdl);
		return f;
	}




	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext=getActivity();
		getArguments().getString(EXTRA_MESSAGE);
		// Kept when the activity is re-created (a rotation), so a call still running finishes on
		// the page that is shown.
		setRetainInstance(true);

		v = inflater.inflate(R.layout.frag_phoneconf, container, false);
		relValidate=(RelativeLayout) v.findViewById(R.id.relValidating);
		relResending=(RelativeLayout) v.findViewById(R.id.relResending);

		return v;
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		enableResend=false;
		// A wait still pending from an earlier resume is dropped, so only the latest one counts.
		if (handler != null) handler.removeCallbacksAndMessages(null);
		handler = new Handler(); 
		// 120000 ms is the two minutes named in the resend toast; leaving the page and coming back
		// restarts the whole wait, because the flag is reset first.
		handler.postDelayed(new Runnable() { 
			public void run() { 
				enableResend=true; 
			} 
		}, 120000); 
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final ImageButton cmdAgree=(ImageButton) v.findViewById(R.id.cmdContinuePhoneConf);
		final ImageButton cmdDisagree=(ImageButton) v.findViewById(R.id.cmdBackPhoneConf);
		final TextView txtConfCode=(TextView) v.findViewById(R.id.txtConfCode);
		
		cmdAgree.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Blank or whitespace-only input sends no request; for example "  " trims to ""
				// and only shows the toast.
				if (txtConfCode.getText().toString().trim().isEmpty()){
					Toast.makeText(mContext, "Please enter confirmation code before proceeding.", Toast.LENGTH_SHORT).show();
				}
				
				else{
					// Shown before the task starts and hidden by its onPostExecute, so it covers
					// the call for as long as the 100000 ms transport timeout allows.
					relValidate.setVisibility(View.VISIBLE);
					
	
					ConnProperties conProp= new ConnProperties();
					VerifyPhoneNumberTask task=new VerifyPhoneNumberTask();
					// The code is read here, on the UI thread, and handed to the task.
					task.execute(conProp.WebResponse, txtConfCode.getText().toString());
				}
			}
		});

		
		// Back shows pager page 4 without saving a registration page, unlike a successful
		// confirmation.
		cmdDisagree.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				((IntroActivity) getActivity()).getPager().setCurrentItem(4, true);
				getActivity().overridePendingTransition(R.anim.slideup_info,R.anim.slideup_info);
			}
		});
		
		TextView txtResend=(TextView) v.findViewById(R.id.txtRetry); 
		txtResend.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Until two minutes have passed since the latest resume, a tap shows only the
				// toast.
				if(enableResend){
					relResending.setVisibility(View.VISIBLE);
					ConnProperties conProp= new ConnProperties();
					PreRegistrationTask task=new PreRegistrationTask();
					// The task takes its country code, phone number and user type from the
					// IntroVariables retry fields, not from its parameters.
					task.execute(conProp.WebResponse);	
				}
				else{
					Toast.makeText(mContext, "Please wait for the two minutes to elapse before trying again.", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
	}
	
	/**
	 * Asks the PreRegisterAccount method again with the saved retry values; the result is the
	 * reply text, or null when the call throws.
	 */
	public class PreRegistrationTask extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... params) {
			String result=null;
			ConnProperties conProp= new ConnProperties();
			SoapObject request=new SoapObject(conProp.NAMESPACE,METHOD_NAME2);
			
			request.addProperty("countryCode",IntroVariables.cCodeForRetry);
			request.addProperty("phoneNumber",IntroVariables.phoneNoForRetry);
			request.addProperty("userType",IntroVariables.userTypeForRetry);

			SoapSerializationEnvelope envelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);
			// Switches ksoap2 to its .NET-style encoding of the request.
			envelope.dotNet=true;

			try{
				// The second argument is the timeout in milliseconds, 100000 ms here; a timeout or
				// SOAP fault is caught below and leaves result null.
				HttpTransportSE androidHttpTransport=new HttpTransportSE(conProp.URL,100000);
				androidHttpTransport.call(Reg_SOAP_ACTION2, envelope);
				result=envelope.getResponse().toString();

				if (result == null) { 
					Log.d("conn_error", "Result is NULL");
				} 
			}
			catch (Exception e) { 
				e.printStackTrace(); 
			} 


			return result;
		}
		
		@Override
		protected void onPostExecute(String result)
		{	
			try{
				// Checks run in this order on substrings, so any reply containing "1" counts as
				// success even if it also holds "3"; "13" saves page 5. Success saves page 5 but
				// does not move the pager; a null result throws here and reaches the
				// connection-error toast.
				if(result.contains("1")){
					GlobalVariables gv=new GlobalVariables();
					gv.saveRegistrationPage(mContext, 5);
				}
				else if(result.contains("3")){
					Toast toast = Toast.makeText(mContext, "An error occured at the server, please try again.", Toast.LENGTH_LONG);
					toast.show();
				}
				else if(result.contains("Already")){
						GlobalVariables gv=new GlobalVariables();
						gv.saveRegistrationPage(mContext, 5);
					}
				// Any other reply is only logged.
				Log.i("Connection", result);
			}
			catch(Exception e){
				Toast toast = Toast.makeText(mContext, "Error connecting to the server, please try again.", Toast.LENGTH_LONG);
				toast.show();
			}
			
			// Runs after both the handled and the caught cases, so the resending overlay always
			// closes.
			relResending.setVisibility(View.GONE);
		}
	}

	/**
	 * Checks the typed code against the phone combo through the VerifyPhoneNumber method,
	 * returning the reply text or null.
	 */
	public class VerifyPhoneNumberTask extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... params) {
			String result=null;

			ConnProperties conProp= new ConnProperties();
			SoapObject request=new SoapObject(conProp.NAMESPACE,METHOD_NAME);
			// The code as typed when Continue was pressed.
			String confCode=params[1].trim();
			
			request.addProperty("phoneCombo",IntroVariables.phoneCombo.trim());
			request.addProperty("confCode",confCode.trim());

			SoapSerializationEnvelope envelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);
			envelope.dotNet=true;

			try{
				HttpTransportSE androidHttpTransport=new HttpTransportSE(conProp.URL,100000);
				androidHttpTransport.call(Reg_SOAP_ACTION, envelope);
				result=envelope.getResponse().toString();

				if (result == null) { 
					Log.d("conn_error", "Result is NULL");
				} 
			}
			catch (Exception e) { 
				e.printStackTrace(); 
			} 


			return result;


		}

		@Override
		protected void onPostExecute(String result)
		{	
			try{
				// Unlike the resend task, these are exact matches: "1" confirms and "0" fails, and
				// only then does a "3" anywhere mean a server error. A reply such as " 1" with a
				// space matches none of them and is only logged.
				if(result.equals("1")){
					Toast toast = Toast.makeText(mContext, "Phone Confirmed", Toast.LENGTH_LONG);
					toast.show();
					// The user type is read from stored values here because it picks the next page
					// below; a null value would throw at the equals check and show the
					// connection-error toast.
					IntroVariables.userType=IntroVariables.getAnItem(mContext, "userType");
					
					ContentValues insertValues = new ContentValues();
				    insertValues.put("userID", IntroVariables.phoneCombo);
				    insertValues.put("cellNo", IntroVariables.phoneCombo);
						
					DBHelper helper=new DBHelper(mContext);
					database=helper.getReadableDatabase();
					// A null where clause updates every row of tblUserDetails, setting both userID
					// and cellNo to the phone combo.
					database.update("tblUserDetails", insertValues, null, null);
					database.close();
					
					// Exactly "user" leads to page 6; any other user type leads to page 7.
					if(IntroVariables.userType.equals("user")){
						GlobalVariables gv=new GlobalVariables();
						gv.saveRegistrationPage(mContext, 6);
						// A screen closed meanwhile has no pager; it resumes at the saved page.
						if (getActivity() == null) return;
						((IntroActivity) getActivity()).getPager().setCurrentItem(6, true);
					}
					else{
						GlobalVariables gv=new GlobalVariables();
						gv.saveRegistrationPage(mContext, 7);
						// A screen closed meanwhile has no pager; it resumes at the saved page.
						if (getActivity() == null) return;
						((IntroActivity) getActivity()).getPager().setCurrentItem(7, true);
					}
					// Reached only when the activity was still present in the branch above.
					getActivity().overridePendingTransition(R.anim.slideup_info,R.anim.slideup_info);
				}
				else if(result.equals("0")){
					Toast toast = Toast.makeText(mContext, "Verification failed.", Toast.LENGTH_LONG);
					toast.show();
				}
				else if(result.contains("3")){
					Toast toast = Toast.makeText(mContext, "An error occured at the server, please try again.", Toast.LENGTH_LONG);
					toast.show();
				}
				Log.i("Connection", result);
			}
			catch(Exception e){
				Toast toast = Toast.makeText(mContext, "Error connecting to the server, please try again.", Toast.LENGTH_LONG);
				toast.show();
			}

			// Closes the validating overlay once the reply has been handled.
			relValidate.setVisibility(View.GONE);
		}
	}
	

}
