/*
 * National ID page of the registration pager. Continue reads the trimmed ID and, if it is not
 * empty, starts a VerifyIDTask that sends it to the VerifyID SOAP method off the UI thread. The
 * task's onPostExecute turns the reply into a toast. On the reply "1" it also writes the ID into
 * tblUserDetails, saves page 14 and moves the pager there. Back saves and shows page 12.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class FragmentEnterID extends Fragment {
	
	 public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";  
	 View v;
	 Context mContext;
	 boolean isUser = true;
	 SQLiteDatabase database;
	 String Reg_SOAP_ACTION = "http://tradesapp.example/VerifyID";
  	 String METHOD_NAME = "VerifyID";
  	 EditText txtID;
  	 String nationalID;
	 


	  public final static  FragmentEnterID newInstance(String message) {
		  
		  FragmentEnterID f = new FragmentEnterID();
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
	        v = inflater.inflate(R.layout.frag_enterid, container, false);
	        txtID = (EditText) v.findViewById(R.id.txtNatID);
	        
	        return v;
	    }

	    @Override
	    public void onAttach(Activity activity) {
	        super.onAttach(activity);
	    }
	    

	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	        
	        ImageButton cmdAgree = (ImageButton) v.findViewById(R.id.cmdContinueEnterID);
	        ImageButton cmdDisagree = (ImageButton) v.findViewById(R.id.cmdBackEnterID);
	        
	        
	        cmdAgree.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
				
					nationalID = txtID.getText().toString().trim();
					
					// Only emptiness is checked before the network call; whether the ID is valid
					// is decided by the server's reply.
					if (nationalID.equals("")){
						Toast toast = Toast.makeText(mContext, "Please enter your National ID to proceed", Toast.LENGTH_LONG);
				       	toast.show();
					} else {
						VerifyIDTask task = new VerifyIDTask();
					     // The task takes the nationalID field when it is made, so it must be
					     // assigned above.
					     task.execute();
					}
					
				}
			
			});
	        
	        cmdDisagree.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
				
					GlobalVariables gv = new GlobalVariables();
					gv.saveRegistrationPage(mContext, 12);
					
					((IntroActivity)getActivity()).getPager().setCurrentItem(12, true);
					getActivity().overridePendingTransition(R.anim.slideup_info, R.anim.slideup_info);
				}
			
			});
		       
	      
	    }
	    
	    
	    /**
	     * Makes the SOAP call in doInBackground and handles the reply on the UI thread in
	     * onPostExecute. It takes no execute arguments and uses its own idNumber plus the
	     * fragment's METHOD_NAME and Reg_SOAP_ACTION.
	     */
	    public class VerifyIDTask extends AsyncTask<String, String, String>{
	    	
	    	// The ID as it was when Continue was pressed; a later edit does not change it.
	    	String idNumber = nationalID;

			@Override
			protected String doInBackground(String... params) {
					
				String result = null;
				ConnProperties conProp = new ConnProperties();
		        SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME);
		        
		        
		        request.addProperty("idNumber", idNumber);
		        
		        
		        // A SOAP 1.1 envelope with ksoap2's .NET mode turned on, which changes how the
		        // request is encoded.
		        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		      	envelope.setOutputSoapObject(request);
		      	envelope.dotNet = true;
		     
		      	try {
		      		// The second argument is ksoap2's timeout in milliseconds, here 100 seconds.
		      		HttpTransportSE androidHttpTransport = new HttpTransportSE(conProp.URL, 100000);
		      		androidHttpTransport.call(Reg_SOAP_ACTION, envelope);
		      		// Any transport, parse or timeout exception skips this line and leaves result
		      		// null.
		      		result = envelope.getResponse().toString();
					       		
		        	if (result == null) {
		        		Log.d("conn_error", "Result is NULL");
		        	}
		        	
		        
		      		} catch (Exception e) {
		        				e.printStackTrace();
				}
		      	
		      	// A null result is not handled here; onPostExecute turns it into the
		      	// connection-error toast.
		      	return result;
	        }
			
			@Override
	        protected void onPostExecute(String result) {
	        	try{        
	        // Replies are matched in order: exactly "1" is success, exactly "4" is a rejected ID,
	        // and then any reply containing "3" is a server error, so "34" gives the server-error
	        // toast. Any other reply shows nothing and is only logged. A null reply throws on
	        // equals and lands in the catch below.
	        if (result.equals("1")) {
	        		        	
	        	Toast toast = Toast.makeText(mContext, "National ID Confirmed", Toast.LENGTH_LONG);
	       		toast.show();
	       		
	       		ContentValues insertValues = new ContentValues();
				// Stores idNumber rather than the field's current text, so the saved ID is the one
				// the server confirmed.
				insertValues.put("nationalID", idNumber);
				
				DBHelper helper = new DBHelper(mContext);
		        database = helper.getReadableDatabase();				
		        database.update("tblUserDetails", insertValues, null, null);
		        database.close();
	       		
	       		
	       		GlobalVariables gv = new GlobalVariables();
				gv.saveRegistrationPage(mContext, 14);
				// A screen closed meanwhile has no pager; it resumes at the saved page.
				if (getActivity() == null) return;
				
				((IntroActivity)getActivity()).getPager().setCurrentItem(14, true);
				getActivity().overridePendingTransition(R.anim.slideup_info, R.anim.slideup_info);
		        		
	        } else if (result.equals("4")) {
	        	Toast toast = Toast.makeText(mContext, "ID Verification failed. Please check it and try again.", Toast.LENGTH_LONG);
	       		toast.show();
	        } else if (result.contains ("3")) {
	        	Toast toast = Toast.makeText(mContext, "An error occured at the server, please try again.", Toast.LENGTH_LONG);
	       		toast.show();
	        } 
	        	      
	        	// Reached for every non-null reply except a success where the activity is gone,
	        	// which returns early.
	        	Log.i("Connection", result);
	        } catch (Exception e){
	        	// Also catches failures inside the branches above, such as a database or pager
	        	// error, and shows the same connection message for them.
	        	Toast toast = Toast.makeText(mContext, "Error connecting to the server, please try again.", Toast.LENGTH_LONG);
	       		toast.show();
	        }
	        	
	        }		
		}

}
