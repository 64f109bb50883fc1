/*
 * Shows the contractor terms as a sliding lightbox and lets the user have them sent by email. The
 * send button reads the email address from the first row of tblUserDetails into a field, shows a
 * sending overlay and starts SendContractTask. That task calls the SendContractEmail SOAP method
 * off the main thread and reports the outcome with a toast in onPostExecute. Closing plays a
 * slide-down animation that removes the backdrop through GlobalVariables as it starts and removes
 * the fragment when it ends. onCreateAnimation keeps the view on a hardware layer only while an
 * enter or exit animation runs.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class FragmentSubContract extends Fragment {
	
	public final static String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	SQLiteDatabase database;
    Context mContext;
    View v;
    RelativeLayout relSending;
    TextView txtText;
    
	MainActivity.MyPageAdapter pageAdapter;
	
	/**
	 * Filled by the send button just before the task starts; both doInBackground and onPostExecute
	 * read it.
	 */
	String email;
	
	/**
	 * The SOAP action and method name must match the service operation; the namespace and endpoint
	 * URL come from ConnProperties.
	 */
	String Reg_SOAP_ACTION = "http://handymeninfo.com/SendContractEmail";
    String METHOD_NAME = "SendContractEmail";
	
	/**
	 * The message is stored in the arguments but this class never reads it back.
	 */
	public static final FragmentSubContract newInstance(String message)
	{
	    FragmentSubContract f = new FragmentSubContract();
	    Bundle bdl = new Bundle(1);
	    bdl.putString(EXTRA_MESSAGE, message);
	    f.setArguments(bdl);
	    return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		mContext = getActivity();
		
		v = inflater.inflate(R.layout.frag_sub_contract, container, false);
		
		txtText = (TextView) v.findViewById(R.id.textView2);
		
		String theContract = "We warrant that we have all necessary skills, equipment and resources to undertake the category of work in which we have stated whilst registering with <strong>Handymen</strong>, "
				+ "and we shall not agree to undertake any project for which we do not have the necessary skills, equipment and resources.<br/><br/>"
				+ "We agree and accept that:<br/>"
				+ "\u2022 it shall be entirely in the discretion of <strong>Handymen</strong> as to whether we are registered as a handyman on its site<br/>"
				+ "\u2022 if we are registered a fee of <strong>$10 United States Dollars</strong> will be invoiced and payable by us, and if we are in arrears with any "
				+ "payment our registration as a handyman will be suspended; and<br/>"
				+ "\u2022 that the sole purpose of <strong>Handymen</strong> is to put suitably qualified contractors in touch with clients, and that <strong>Handymen</strong> will thereafter play no part in any "
				+ "contractual arrangement which thereafter may be entered into with a client<br/>"
				+ "\u2022 in particular, <strong>Handymen</strong> has no knowledge of, and gives no warranty as to, the ability of the client to pay for any work done; this being a matter "
				+ "entirely between us and the client; and<br/>"
				+ "\u2022 we accept that <strong>Handymen</strong> may on written notice to us, and without giving any reason, "
				+ "terminate our registration with <strong>Handymen</strong>, and our liability to make payment of fees to <strong>Handymen</strong> will immediately cease.<br/><br/>"
				+
				
				"<strong>The terms and conditions set out in this form govern your registration as a <strong>Handymen</strong> contractor, and by clicking the box indicating your acceptance you signify your agreement to those terms and conditions. "
				+ "If you are entering into this agreement on behalf of a company or other legal entity, you represent that you have the authority to bind such entity to these terms and conditions, in which case the terms \u201cwe\u201d and \u201cour\u201d shall "
				+ "refer to such entity. If you do not have such authority, or if you do not agree with these terms and conditions, you must not register, or click the box indicating your acceptance.</strong>"
				+ "<br/>";
		
		txtText.setText(Html.fromHtml(theContract));
		
		ImageButton cmdCloseBox = (ImageButton) v.findViewById(R.id.ImageButton10);
		
		cmdCloseBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				closeLightbox();
			}
		});
		
        ImageButton cmdSendContract = (ImageButton) v.findViewById(R.id.cmdSendContract);
        relSending = (RelativeLayout) v.findViewById(R.id.relSending);
        
        cmdSendContract.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	DBHelper profileInfo = new DBHelper(getActivity());
                database = profileInfo.getReadableDatabase();
                
                Cursor c = database.rawQuery("SELECT * FROM tblUserDetails", null);
               
        		// Only the first row is used; on an empty table moveToFirst returns false and
        		// getString then throws, so the task is never started.
        		c.moveToFirst();
        		
        		email = c.getString(c.getColumnIndex("email"));
        		
        		c.close();
        		database.close();
        		
        		// Stays visible until onPostExecute hides it; a result that matches neither check
        		// there leaves it shown.
        		relSending.setVisibility(View.VISIBLE);
        		
  							// A new task object is made for each click, since an AsyncTask
  							// instance can execute only once.
  							SendContractTask emailTsk = new SendContractTask();
  							emailTsk.execute();
  
			}
        });
        
		return v;
	}

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
	}

	/**
	 * When the default gives no animation, this loads nextAnim itself. On API 11 and up the view
	 * uses a hardware layer while the animation runs and goes back to no layer at its end; below
	 * API 11 the default result is returned unchanged.
	 */
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim){
	    Animation anim = super.onCreateAnimation(transit, enter, nextAnim);

	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        if (anim == null && nextAnim != 0) {
	            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
	        }

	        if (anim != null) {
	            getView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
	            anim.setAnimationListener(new Animation.AnimationListener()
	            {
	                public void onAnimationEnd(Animation animation) {
	                    getView().setLayerType(View.LAYER_TYPE_NONE, null);
	                }

	                public void onAnimationRepeat(Animation animation) {
	                }

	                public void onAnimationStart(Animation animation) {
	                }
	            });
	        }
	    }

	    return anim;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * The backdrop is removed as the slide-down starts and the fragment only when it ends, so the
	 * content stays on screen while it slides away.
	 */
	public void closeLightbox() {
		Animation slideDown = AnimationUtils.loadAnimation(mContext, R.anim.slidedown_info);

         slideDown.setAnimationListener(new Animation.AnimationListener() {
		  public void onAnimationStart(Animation animation) {
    		  
			 
    		  GlobalVariables gv = new GlobalVariables();
      		  gv.removeBackOfLightBox(getActivity());
    	  }
		  
		  public void onAnimationRepeat(Animation animation) {}
          
		  public void onAnimationEnd(Animation animation) {
              getActivity().getSupportFragmentManager().beginTransaction()
              .setCustomAnimations(R.anim.slidedown_info, 0, R.anim.slidedown_info, 0).remove(FragmentSubContract.this).commit();  
              
          }

      });

         getView().startAnimation(slideDown);
	     
	}
	
	public class SendContractTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {

			
			String result = null;
			ConnProperties conProp = new ConnProperties();
			
			SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME);
			
			
			request.addProperty("emailAd",email);
			
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			 
			envelope.setOutputSoapObject(request);
			// Sets the envelope to the encoding style that .NET web services expect.
			envelope.dotNet = true;
			
			try {
				 
				HttpTransportSE androidHttpTransport = new HttpTransportSE(conProp.URL,100000);
					
				androidHttpTransport.call(Reg_SOAP_ACTION, envelope);
				
				result = envelope.getResponse().toString();
				
				
				if (result == null) {
					Log.d("conn_error", "Result is NULL");
				}
			 
			}  catch (Exception e) {
				e.printStackTrace();
			}
			 
			 return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			 
			 try {
				 
				 
			 
				 // A null result throws here and lands in the catch, which reports a connection
				 // error. Matching is by substring and "1" is tested first, so "10" or "31" both
				 // count as success, and "3" alone counts as a server error.
				 if (result.contains("1") || result.contains("Success")) {
					
					 Toast toast = Toast.makeText(getActivity(), "Email sent, please check your " + email + " mailbox.", Toast.LENGTH_LONG);
					 toast.show();
					 
					 relSending.setVisibility(View.GONE);
				 }
				 
				
				 
				 else if (result.contains("3")) {
					 
					 Toast toast = Toast.makeText(mContext, "An error occured at the server, please try again.", Toast.LENGTH_LONG);
					 toast.show();
					 
					 relSending.setVisibility(View.GONE);
				 }
				 
				 Log.i("Connection", result);
				 
				 
				
			}
			
			 catch (Exception e) {
				 
				 Toast toast = Toast.makeText(mContext, "Error connecting to the server, please try again.", Toast.LENGTH_LONG);
				 toast.show();
				 
				 relSending.setVisibility(View.GONE);
			 }
				
		}		
	}
}
