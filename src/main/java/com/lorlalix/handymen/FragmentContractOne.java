/*
 * A registration page that emails a contract to the address stored on the device. The send button
 * reads the email column from the first row of tblUserDetails, shows the sending panel, and runs
 * SendContractTask against the SendContractEmail SOAP method. onPostExecute sorts the reply into
 * success, server error, other failure, or exception. Each of these shows a toast and hides the
 * panel, and only success records page 15 and moves the pager to item 15. The continue and back
 * buttons also record a page and move the IntroActivity pager, to items 15 and 13.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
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
import android.widget.Toast;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class FragmentContractOne extends Fragment {
	boolean isUser = true;
	SQLiteDatabase database;
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	Context mContext;
	View v;
	RelativeLayout relSending;
	String email;
	
	public static final FragmentContractOne newInstance(String message)
	{
		FragmentContractOne f = new FragmentContractOne();
	    Bundle bdl = new Bundle(1);
	    bdl.putString(EXTRA_MESSAGE, message);
	    f.setArguments(bdl);
	    return f;
	}
	
	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
		mContext = getActivity();
 	    getArguments().getString(EXTRA_MESSAGE);
 	    // Kept when the activity is re-created (a rotation), so a call still running finishes on
 	    // the page that is shown.
 	    setRetainInstance(true);
        // The local view is copied to the field because onActivityCreated looks up the continue
        // and back buttons in it.
        View v = inflater.inflate(R.layout.frag_contractone, container, false);
 	    this.v = v;

 	    ImageButton cmdSendContract = (ImageButton)v.findViewById(R.id.cmdSendContract);
 	    relSending = (RelativeLayout)v.findViewById(R.id.relSending);
 	    
    	cmdSendContract.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
			
        	DBHelper helper = new DBHelper(getActivity());
			database = helper.getReadableDatabase();	
			// Select All Query
			Cursor c = database.rawQuery("SELECT * FROM tblUserDetails", null);
			c.moveToFirst();
			email = c.getString(c.getColumnIndex("email"));
			
			c.close();
			database.close();
			
			// The sending panel is shown before the task starts; every branch of onPostExecute,
			// including its catch, hides it again.
			relSending.setVisibility(View.VISIBLE);
			
			// Each tap starts a new task. The background thread reads the email field that this
			// handler has just set.
			SendContractTask task = new SendContractTask();	
        	task.execute();
			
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
     
     ImageButton cmdAgree = (ImageButton)v.findViewById(R.id.cmdContinueContractOne);
     ImageButton cmdDisagree = (ImageButton)v.findViewById(R.id.cmdBackContractOne);
     
     
     
    	// Continue records page 15 before showing that pager item, the same page a successful send
    	// moves to.
    	cmdAgree.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
  
			GlobalVariables gv = new GlobalVariables();
        	gv.saveRegistrationPage(mContext, 15);
			
			((IntroActivity)getActivity()).getPager().setCurrentItem(15, true);
		    getActivity().overridePendingTransition(R.anim.slideup_info, R.anim.slideup_info);
			
        }
       });
       
      cmdDisagree.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
      	
        	GlobalVariables gv = new GlobalVariables();
        	gv.saveRegistrationPage(mContext, 13);
        	
        	((IntroActivity)getActivity()).getPager().setCurrentItem(13, true);
            getActivity().overridePendingTransition(R.anim.slideup_info, R.anim.slideup_info);
       }
     });

    }
    
    String Reg_SOAP_ACTION = "http://handymeninfo.com/SendContractEmail";
    String METHOD_NAME = "SendContractEmail";
    
    public class SendContractTask extends AsyncTask<String, String, String> 
    {	
        /**
         * The request goes out as SOAP 1.1 with .NET encoding and a 100000 ms timeout, and the
         * reply is turned into a String with toString. Any exception from the call or from the
         * response leaves result null.
         */
        protected String doInBackground(String... params) 
        {
        	String result = null;
	        
	        ConnProperties conProp = new ConnProperties();	
		    // Create request
		    SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME);
		    
		    //Property which holds input parameters

		    request.addProperty("emailAd", email);
		    //Soap Envelope
		    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		    
		    envelope.setOutputSoapObject(request);
		    envelope.dotNet = true;
		    
	        try
	        {
	            //Create an HTTP call object
		    	HttpTransportSE androidHttpTransport = new HttpTransportSE(conProp.URL, 100000); 

		    	//Invole web service
		    	 androidHttpTransport.call(Reg_SOAP_ACTION, envelope);
	    		
	    		 
	    		//Get Soap result
		    	result = envelope.getResponse().toString();
	    		if(result == null)
	    		{
	    			Log.d("conn_error", "Result is NULL");
	    		}             
	        }
	        catch(Exception ex)
	        {
	        	ex.printStackTrace();
	        }
        	return result;
        }

        @Override    
        protected void onPostExecute(String result) 
        {    
        	// A null result makes result.contains throw, so the catch block shows the connection
        	// error toast and hides the sending panel.
        	try
            {
            	// Success is tested before "3", so a reply holding both characters, such as "13",
            	// is treated as a sent email.
            	if (result.contains("1") || result.contains("Success"))
            	{
            		Toast toast = Toast.makeText(mContext, "Email sent, please check your " + email + " mailbox.", Toast.LENGTH_LONG);
        			toast.show();
        			
        			relSending.setVisibility(View.GONE);
        			
        			GlobalVariables gv = new GlobalVariables();
        	    	gv.saveRegistrationPage(mContext, 15);
        	    	// A screen closed meanwhile has no pager; it resumes at the saved page.
        	    	if (getActivity() == null) return;
        	    	
        	    	((IntroActivity)getActivity()).getPager().setCurrentItem(15, true);
        	        getActivity().overridePendingTransition(R.anim.slideup_info, R.anim.slideup_info);

            	}
            	else if(result.contains("3"))
            	{
            		Toast toast = Toast.makeText(mContext, "An error occured at the server, please try again.", Toast.LENGTH_LONG);
        			toast.show();
        			
        			relSending.setVisibility(View.GONE);
            	}
            	else
            	{
            		// Any other reply: the email was not sent, and the page is given back.
            		Toast toast = Toast.makeText(mContext, "The email could not be sent, please try again.", Toast.LENGTH_LONG);
        			toast.show();
        			
        			relSending.setVisibility(View.GONE);
            	}
            	
            	// The reply is logged only when no branch above has thrown.
            	Log.i("Connection", result);
            }
            catch(Exception ex)
            {
    			// This handles a failed or unreadable call, including the null result passed on
    			// from doInBackground.
    			Toast toast = Toast.makeText(mContext, "Error connecting to the server, please try again.", Toast.LENGTH_LONG);
    			toast.show();
    			
    			relSending.setVisibility(View.GONE);
            }
        }
    }

	}
