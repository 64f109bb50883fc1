/*
 * Phone number page. Continue shows the relSending overlay and starts a PreRegistrationTask with
 * the typed number. The task adds the 263 prefix, tags the account type from
 * IntroVariables.userType and calls the PreRegisterAccount SOAP method off the UI thread. When the
 * reply arrives, the overlay is hidden. A reply containing "1", or else "Already", saves page 5
 * and moves the pager there, and a reply with "3" shows a server error. The task also keeps the
 * combined number and its parts in static IntroVariables fields. Back saves and shows page 2.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class FragmentEnterPhone extends Fragment {
	
	 public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";  
	 View v;
	 Context mContext;
	 boolean isUser = true;
	 private SQLiteDatabase database;
	 String Reg_SOAP_ACTION = "http://tradesapp.example/PreRegisterAccount";
	 String METHOD_NAME = "PreRegisterAccount";
	 String PhoneCombo;
	 /**
	  * Made visible on Continue and hidden first thing in onPostExecute, so every finished call,
	  * failed or not, removes it.
	  */
	 RelativeLayout relSending;


	  public final static  FragmentEnterPhone newInstance(String message) {
		  
		  FragmentEnterPhone f = new FragmentEnterPhone();
	        Bundle bdl = new Bundle(1);
	 
	        bdl.putString(EXTRA_MESSAGE, message);
	        f.setArguments(bdl);
	 
	        return f;
	    }



	    @Override
	    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
	        
	    	mContext = getActivity();
	    	getArguments().getString(EXTRA_MESSAGE);
	    	// Kept when the activity is re-created (a rotation), so a call still running finishes on
	    	// the page that is shown.
	    	setRetainInstance(true);
	        v = inflater.inflate(R.layout.frag_enterphone, container, false);
	        
	        relSending = (RelativeLayout) v.findViewById(R.id.relSending);
	        return v;
	    }

	    @Override
	    public void onAttach(Activity activity) {
	        super.onAttach(activity);
	    }
	    

	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	        
	        ImageButton cmdAgree = (ImageButton) v.findViewById(R.id.cmdContinueEnterPhone);
	        ImageButton cmdDisagree = (ImageButton) v.findViewById(R.id.cmdBackEnterPhone);
	        
	        final TextView txtPhone = (TextView) v.findViewById(R.id.txtEnterPhone);
	        
	        cmdAgree.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
				
					// Only emptiness is checked; any other text, digits or not, is sent.
					if (txtPhone.getText().toString().trim().isEmpty()){
						Toast toast = Toast.makeText(mContext, "Please enter your phone number before proceeding", Toast.LENGTH_SHORT);
			       		toast.show();
					} 
					else {
						relSending.setVisibility(View.VISIBLE);
						ConnProperties conProp = new ConnProperties();
						PreRegistrationTask task = new PreRegistrationTask();
						 // The number is read here, on the UI thread, and handed to the task.
						 task.execute(conProp.WebResponse, txtPhone.getText().toString());
					
					}
					
				}
			
			});
	        
	        cmdDisagree.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
				
					GlobalVariables gv = new GlobalVariables();
					gv.saveRegistrationPage(mContext, 2);
					
					((IntroActivity)getActivity()).getPager().setCurrentItem(2, true);
					getActivity().overridePendingTransition(R.anim.slideup_info, R.anim.slideup_info);
				}
			
			});
		        
	       
	      
	    }
	    
	    

	    /**
	     * params[1] is the number read by the click handler; all building of the request and the
	     * network call happen in doInBackground, and the UI is touched only in onPostExecute.
	     */
	    public class PreRegistrationTask extends AsyncTask<String, String, String>{
	    	

			@Override
			protected String doInBackground(String... params) {
					
				String result = null;
				ConnProperties conProp = new ConnProperties();
		        SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME);
		        
				// The country code is fixed. For example, "0123456789" loses its leading 0 to
				// become "123456789", and the combined number is "263123456789".
				String cCode = "263";
				String phoneNum = params[1].trim();
								
										
				String userType = "-";
				// Only a single leading zero is removed.
				if(phoneNum.startsWith("0")) {
					phoneNum = phoneNum.substring(1);
				}
				
				cCode = cCode.replace("+", "");
				String phoneCombo = cCode + phoneNum;
								
				// Written from the background thread into static IntroVariables fields, so they
				// keep the values from the last attempt after the task ends.
				IntroVariables.phoneCombo = phoneCombo;
				
				// A userType other than "user" or "handy" is sent as "-".
				if (IntroVariables.userType.equals("user")) {
					userType = "U";
				} else if(IntroVariables.userType.equals("handy")) {
					userType = "H";
				}
				
				IntroVariables.phoneNoForRetry = phoneNum;
				IntroVariables.cCodeForRetry = cCode;
				
				// The country code and the stripped number are sent as separate properties; the
				// combined form is kept only in IntroVariables.
				request.addProperty("countryCode", cCode);
				request.addProperty("phoneNumber", phoneNum);
				request.addProperty("userType", userType);
				
		        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		      	envelope.setOutputSoapObject(request);
		      	envelope.dotNet = true;
		     
		      	try {
		      		// The second argument is ksoap2's timeout in milliseconds, here 100 seconds;
		      		// any exception leaves result null.
		      		HttpTransportSE androidHttpTransport = new HttpTransportSE(conProp.URL, 100000);
		      		androidHttpTransport.call(Reg_SOAP_ACTION, envelope);
		      		result = envelope.getResponse().toString();
					       		
		        	if (result == null) {
		        		Log.d("conn_error", "Result is NULL");
		        	}
		        	
		        	
		      		} catch (Exception e) {
		        				e.printStackTrace();
				}
		      	
		      	// A null result is turned into the connection-error toast by onPostExecute.
		      	return result;
	        }
			
			@Override
	        protected void onPostExecute(String result) {
	        	relSending.setVisibility(View.GONE);
	        	try{        
	        // Order matters because contains is used: any reply with a "1" moves on, even one that
	        // also holds "3" or "Already", and "Already" is checked only when neither digit
	        // appears. Success and "Already" both lead to page 5. A null reply throws on contains
	        // and reaches the catch.
	        if (result.contains("1")) {
	       		
	       		GlobalVariables gv = new GlobalVariables();
				gv.saveRegistrationPage(mContext, 5);
				// A screen closed meanwhile has no pager; it resumes at the saved page.
				if (getActivity() == null) return;
				
				((IntroActivity)getActivity()).getPager().setCurrentItem(5, true);
				getActivity().overridePendingTransition(R.anim.slideup_info, R.anim.slideup_info);
	       		
	        } else if (result.contains ("3")) {
	        	Toast toast = Toast.makeText(mContext, "An error occured at the server, please try again.", Toast.LENGTH_LONG);
	       		toast.show();
	        } else if (result.contains("Already")) {
	        	
	        	GlobalVariables gv = new GlobalVariables();
				gv.saveRegistrationPage(mContext, 5);
				// A screen closed meanwhile has no pager; it resumes at the saved page.
				if (getActivity() == null) return;
				
				((IntroActivity)getActivity()).getPager().setCurrentItem(5, true);
				getActivity().overridePendingTransition(R.anim.slideup_info, R.anim.slideup_info);
				
	        }
	       
	        	
	        	// Reached for every non-null reply except one that moved on while the activity was
	        	// gone and returned early.
	        	Log.i("Connection", result);
	        } catch (Exception e){
	        	// Also catches failures inside the branches above, such as a pager error, and
	        	// shows the same connection message for them.
	        	Toast toast = Toast.makeText(mContext, "Error connecting to the server, please try again.", Toast.LENGTH_LONG);
	       		toast.show();
	        }
	        	
	        }		
		}
	}
