/*
 * Lightbox for sending a feedback comment to a SOAP service. Send escapes the comment and rejects
 * it when blank. Otherwise it shows the relSending overlay and starts PostFeedbackTask. That task
 * reads the user ID from the local database off the UI thread, posts both values and returns the
 * response text to onPostExecute. A response containing "1" closes the lightbox with the slide-up
 * animation, and one containing "3" or a failed call shows an error toast. Cancel clears the
 * comment and slides the box down. The comment field is set on the UI thread before the task
 * starts and read by doInBackground.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class FragmentFeedback extends Fragment {

	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	MainActivity.MyPageAdapter pageAdapter;
	RelativeLayout relSending;
	
	Activity mActivity;
	EditText txtComment;
	/**
	 * Holds the escaped comment between the click handler and doInBackground.
	 */
	String comment;
	
	/**
	 * SOAP action sent with the call; METHOD_NAME below names the request element.
	 */
	String Reg_SOAP_ACTION = "http://service.example/PostFeedback";
	String METHOD_NAME = "PostFeedback";
	
	public static final FragmentFeedback newInstance(String message) {
		FragmentFeedback f = new FragmentFeedback();
		Bundle bdl = new Bundle(1);
		bdl.putString(EXTRA_MESSAGE, message);
		f.setArguments(bdl);
		return f;
	}
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_feedback, container, false);	
		
		mActivity = getActivity();
		getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		relSending = (RelativeLayout) v.findViewById(R.id.relSending);
		
		ImageButton cmdPostFeedback = (ImageButton) v
				.findViewById(R.id.cmdSendComment);
		ImageButton cmdCancelSend = (ImageButton)v
				.findViewById(R.id.cmdCancelFeedbackSend);
		

		cmdPostFeedback.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				// The view is found through the activity, not the fragment's own view, so it
				// resolves the first txtComment in the activity's hierarchy.
				txtComment = (EditText) mActivity.findViewById(R.id.txtComment);
				GlobalVariables gv = new GlobalVariables(mActivity);
				// Escaping happens before the blank check, which trims the escaped text, so a
				// comment of only spaces is still rejected.
				comment = gv.escapeText(txtComment.getText().toString());

				
				
				if (comment.trim().equals("")) {
					// Empty
					Toast.makeText(
							mActivity,
							"Please enter the comment before trying to send!",
							Toast.LENGTH_SHORT).show();

				} else {
					// The overlay stays up until onPostExecute hides it, on every path except a
					// response string with neither "1" nor "3".
					relSending.setVisibility(View.VISIBLE);
					
					ConnProperties conProp = new ConnProperties();
					PostFeedbackTask task = new PostFeedbackTask();
					task.execute(conProp.WebResponse);
					
					
				}
			}
		});

		cmdCancelSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText txtComment = (EditText) mActivity.findViewById(R.id.txtComment);
				txtComment.setText("");
				// Clears the text first so the comment is empty when this lightbox is opened
				// again.
				closeLightbox();
				
			}
		});
		
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Returns the usual animation but, from API 11, falls back to loading nextAnim itself. It also
	 * draws the view on a hardware layer while the animation runs and drops the layer when it
	 * ends.
	 */
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
		// setLayerType and the layer constants exist only from Honeycomb on, so older devices get
		// the plain animation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (animation == null && nextAnim != 0) {
				animation = AnimationUtils.loadAnimation(getActivity(),
						nextAnim);
			}
			if (animation != null) {
				getView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						getView().setLayerType(View.LAYER_TYPE_NONE, null);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
			}
		}
		return animation;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Slides the view down, calls removeBackOfLightBox when the animation starts, and removes the
	 * fragment once it ends. Removing it only after the end keeps the slide visible.
	 */
	public void closeLightbox() {
		Animation animation = AnimationUtils.loadAnimation(mActivity,
				R.anim.slidedown_info);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				
				FragmentManager fm2 = getActivity()
						.getSupportFragmentManager();
				
				fm2.beginTransaction()
						.setCustomAnimations(R.anim.slidedown_info, 0,
								R.anim.slidedown_info, 0)
						.remove(FragmentFeedback.this)
						.commit();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				GlobalVariables gv = new GlobalVariables();
				gv.removeBackOfLightBox(getActivity());
			}
		});
		getView().startAnimation(animation);

	}
	
	/**
	 * Same sequence as closeLightbox but with slideup_off_linear; the success path in
	 * onPostExecute uses it to move the box off upward.
	 */
	public void cancelLightbox() {
		Animation animation = AnimationUtils.loadAnimation(mActivity,
				R.anim.slideup_off_linear);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				FragmentManager fm2 = getActivity()
						.getSupportFragmentManager();

				fm2.beginTransaction()
						.setCustomAnimations(R.anim.slidedown_info, 0,
								R.anim.slidedown_info, 0)
						.remove(FragmentFeedback.this).commit();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				GlobalVariables gv = new GlobalVariables();
				gv.removeBackOfLightBox(getActivity());
			}
		});
		getView().startAnimation(animation);
	}
	
	/**
	 * Returns the trimmed userID from the first row of tblUserDetails. Needs at least one row with
	 * a non-null userID, because reading from an empty cursor throws and a null value fails at
	 * trim.
	 */
	public String getUserID(){
		DBHelper helper = new DBHelper(mActivity);
		SQLiteDatabase database = helper.getReadableDatabase();
		Cursor c = database.rawQuery("SELECT * FROM tblUserDetails",
				null);
		c.moveToFirst();
		String id = c.getString(c.getColumnIndex("userID"));
		c.close();
		database.close();
		
		return(id.trim());
	}
	
	
	public class PostFeedbackTask extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			
			ConnProperties conProp = new ConnProperties();
			SoapObject request = new SoapObject(conProp.NAMESPACE,METHOD_NAME);
			// getUserID runs here on the background thread, outside the try block below.
			request.addProperty("userID", getUserID());
			request.addProperty("comment", comment);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);
			// The dotNet flag makes ksoap2 encode the request for a .NET-style service.
			envelope.dotNet = true;

			try {
				HttpTransportSE androidHttpTransport = new HttpTransportSE(
						conProp.URL, 100000);
				androidHttpTransport.call(Reg_SOAP_ACTION, envelope);

				// If the call or getResponse throws, the catch below leaves result null.
				result = envelope.getResponse().toString();

				if (result == null) {
					Log.d("conn_error", "Result is NULL");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			try {

				// contains tests for a substring, so "1" is checked first: a reply such as "13"
				// counts as success. A null result throws here and lands in the catch, which shows
				// the connection error.
				if (result.contains("1")) {
					Toast toast = Toast.makeText(mActivity,
							"Your comment has been posted", Toast.LENGTH_LONG);
					toast.show();
					relSending.setVisibility(View.GONE);
					cancelLightbox();

				} else if (result.contains("3")){

					relSending.setVisibility(View.GONE);
					Toast toast = Toast.makeText(mActivity,
							"An error occured at the server, please try again.",
							Toast.LENGTH_LONG);
					toast.show();
				}

				// Reached only for a non-null result; a string with neither digit gets no toast
				// and only this log line.
				Log.i("Connection", result);
			} catch (Exception e) {

				relSending.setVisibility(View.GONE);
				Toast toast = Toast.makeText(mActivity,
						"Error connecting to the server, please try again.",
						Toast.LENGTH_LONG);
				toast.show();
			}

		}
	}
}
