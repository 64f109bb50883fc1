package com.lorlalix.handymen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Yes/No lightbox. The Intent extras give the action, the jobID it applies to, theEditor and the
 * layer: "1" sits in relFragChild over the first backdrop, "2" in relSecondChild over the second.
 * "No" closes it with its backdrop; "Yes" carries out the action and refreshes the screen that
 * opened it. stop_broadcast and delete_schedule go through the list adapter whose row opened the
 * dialog, so those callers pass it in.
 */
public class FragmentYesNoDialog extends Fragment {

	Context mContext;
	Bundle bundle;
	String action, jobID, theEditor, layer;
	ArrayAdapter<String> adapter;

	public FragmentYesNoDialog(){
	}

	/**
	 * The extras are kept as the arguments, so they are still there if the fragment is re-created.
	 */
	public FragmentYesNoDialog(Intent intent){
		setArguments(intent.getExtras());
	}

	public FragmentYesNoDialog(Intent intent, ArrayAdapter<String> adapter){
		setArguments(intent.getExtras());
		this.adapter = adapter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.diag_yesno, container, false);
		mContext = getActivity();

		bundle = getArguments();
		action = bundle.getString("action");
		jobID = bundle.getString("jobID");
		theEditor = bundle.getString("theEditor");
		layer = bundle.getString("layer");

		TextView txtQuestion = (TextView) v.findViewById(R.id.txtText);
		txtQuestion.setText(getQuestion());

		Button cmdNo = (Button) v.findViewById(R.id.cmdNo);
		cmdNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelLightbox();
			}
		});

		Button cmdYes = (Button) v.findViewById(R.id.cmdYes);
		cmdYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doAction();
			}
		});

		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	public String getQuestion(){
		String question = "Are you sure?";

		if (action.equals("schedule_job")) {
			question = "Would you like to schedule a job with " + GlobalVariables.calledHandymanName + "?";
		} else if (action.equals("stop_broadcast")) {
			question = "Stop this broadcast? Tradesmen will no longer see the job.";
		} else if (action.equals("delete_schedule")) {
			question = "Cancel this scheduled job? The other party will be notified.";
		} else if (action.equals("delete_contact")) {
			question = "Erase this contact?";
		} else if (action.equals("decline_job")) {
			question = "Decline this job? It will be removed from your list.";
		}
		return question;
	}

	public void doAction(){
		if (action.equals("schedule_job")) {
			// The second backdrop stays behind FragmentScheduleJob, which removes it when it
			// closes. The job and handyman come from GlobalVariables.called*.
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			FragmentScheduleJob fragSchedule = new FragmentScheduleJob();
			fragmentTransaction.setCustomAnimations(R.anim.slideup_info, 0);
			fragmentTransaction.add(R.id.relSecondChild, fragSchedule, "ScheduleJob");
			fragmentTransaction.commit();

			closeLightbox();
			return;
		}

		if (action.equals("stop_broadcast")) {
			ConnProperties conProp = new ConnProperties();
			StopBroadcastTask task = new StopBroadcastTask();
			task.execute(conProp.WebResponse);
		} else if (action.equals("delete_schedule")) {
			// The adapter's CancelJobTask sends the jobID and editor it stored when its delete
			// button was tapped and removes the local row on success; the list is then reloaded.
			if (adapter instanceof SpecialAdapterTimeline) {
				((SpecialAdapterTimeline) adapter).new CancelJobTask() {
					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						try {
							GlobalVariables.timeline.loadList(true, false);
						}
						catch (Exception e) {}
					}
				}.execute();
			} else {
				((SpecialAdapterHTimeline) adapter).new CancelJobTask() {
					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						try {
							GlobalVariables.htimeline.loadList(true, false);
						}
						catch (Exception e) {}
					}
				}.execute();
			}
		} else if (action.equals("delete_contact")) {
			// jobID carries the handyman's id; a rated contact is stored with a "*" suffix.
			DBHelper helper = new DBHelper(mContext);
			SQLiteDatabase database = helper.getReadableDatabase();
			database.delete("tblContacts", "_id=? OR _id=?", new String[] {jobID.trim(), jobID.trim() + "*"});
			database.close();

			try {
				GlobalVariables.contactsFrag.loadList(mContext);
			}
			catch (Exception e) {}
			// The person view goes too, with the first backdrop.
			try {
				GlobalVariables.personView.cancelLightbox();
			}
			catch (Exception e) {}
		} else if (action.equals("decline_job")) {
			try {
				FragmentHNotifications frag = GlobalVariables.hNotifications;
				frag.deleteNewJob(jobID);
				frag.refreshServerData();
				frag.loadList(mContext);
			}
			catch (Exception e) {}
		}

		cancelLightbox();
	}

	/**
	 * Slides down and drops the backdrop of this dialog's layer as the animation starts. The
	 * fragment is removed when the animation ends.
	 */
	public void cancelLightbox(){
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slidedown_info);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				GlobalVariables gv = new GlobalVariables();

				if (layer.equals("2")) {
					gv.removeSecondBackOfLightBox(getActivity());
				}
				else gv.removeBackOfLightBox(getActivity());
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				getActivity().getSupportFragmentManager().beginTransaction().remove(FragmentYesNoDialog.this).commit();
			}
		});

		getView().startAnimation(animation);
	}

	/**
	 * Slides up and leaves the backdrop, for when another lightbox takes this one's place.
	 */
	public void closeLightbox(){
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slideup_off_linear);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				getActivity().getSupportFragmentManager().beginTransaction().remove(FragmentYesNoDialog.this).commit();
			}
		});

		getView().startAnimation(animation);
	}

	/**
	 * Stops the broadcast on the server with the broadcasts adapter's StopBroadcast call. On a "1"
	 * the adapter removes the local row and the broadcast list is reloaded.
	 */
	public class StopBroadcastTask extends AsyncTask<String, String, String>
	{
		SpecialAdapterBroadcasts broadcasts = (SpecialAdapterBroadcasts) adapter;

		@Override
		protected String doInBackground(String... strings) {
			String result = null;

			ConnProperties conProp = new ConnProperties();

			SoapObject request = new SoapObject(conProp.NAMESPACE, broadcasts.METHOD_NAME);
			request.addProperty("jobID", jobID);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);

			envelope.dotNet = true;
			try {
					HttpTransportSE androidHttpTransport = new HttpTransportSE(conProp.URL, 100000);
					androidHttpTransport.call(broadcasts.Reg_SOAP_ACTION, envelope);

					result = envelope.getResponse().toString();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void onPostExecute(final String result) {
			try {

				if (result.contains("1")) {

					broadcasts.deleteBroadcast(jobID);

					try {
						((FragmentBroadcasts) ((MainActivity) mContext).getSpecificFragment(3)).loadList(mContext);
					}
					catch (Exception e) {}

				} else if (result.contains("3")) {

					Toast toast = Toast.makeText(mContext, "An error occured at the server, please try again.", Toast.LENGTH_LONG);
					toast.show();
				}

				Log.i("Connection", result);

			} catch (Exception ex) {
				Toast toast = Toast.makeText(mContext, "Error connecting to the server, please try again.", Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}

}
