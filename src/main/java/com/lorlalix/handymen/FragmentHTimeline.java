/*
 * Shows a handyman's upcoming and past scheduled jobs in a pull-to-refresh list, or a home panel
 * in user mode, and lets the person switch mode or online status; each switch restarts the app. A
 * refresh runs two chains: LoopThruConfirmedJobs sends the stored job IDs and saves the returned
 * edits into tblEdits (GetJobEditsTask then DBSaveEditTask), while GetMyHandymanScheduledJobsTask
 * fetches jobs over SOAP and DBSaveTask inserts them into tblConfirmedJobs. Each network task
 * hands its response to its save task through a field, resultValue or editResultValue, and each
 * save task ends by calling loadList, which rebuilds the adapter from tblConfirmedJobs. Mode,
 * online status and user ID live in small local tables read and written by the helper methods at
 * the bottom. mActivity must be set by onAttach before onCreateView runs, because the image loads
 * and database helpers use it.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lorlalix.handymen.refreshablehelper.RefreshableHelper;
import com.lorlalix.handymen.refreshableview.RefreshableListView;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Kept across configuration changes by setRetainInstance in onCreate, so fields such as the panel
 * flags and the response objects outlive a recreated activity; onAttach and onResume rebind
 * mActivity to the new host.
 */
public class FragmentHTimeline extends Fragment {

	/**
	 * Reused by LoopThruConfirmedJobs and the status and user-type helpers; each of them opens it,
	 * uses it and closes it again before returning, so it is never left open between calls.
	 */
	private SQLiteDatabase database;
	/**
	 * Written by GetMyHandymanScheduledJobsTask on its worker thread and read by DBSaveTask; its
	 * contents are used only when the result string passed along is "1".
	 */
	SoapObject resultValue;
	/**
	 * Written by GetJobEditsTask and read by DBSaveEditTask, following the same "1" rule as
	 * resultValue.
	 */
	SoapObject editResultValue;
	Activity mActivity;
	String Reg_SOAP_ACTION;
	String METHOD_NAME;
	RefreshableListView lv;
	View vw;
	RelativeLayout relNoHSchedule, relNoData, relContentHolder, relUserFunctions, relStatusBar, relLoading, relNewNotif;
	ImageButton cmdNewNotif;
	/**
	 * Height in pixels of the refresh header content, derived from 38dp in onCreateView and used
	 * both as the refreshing height and as the header holder height.
	 */
	int pixels;
	/**
	 * Built by LoopThruConfirmedJobs on the calling thread before GetJobEditsTask starts, so the
	 * background thread reads a finished string; it holds semicolon-terminated job IDs, newest row
	 * first.
	 */
	String onlineStatus, jobIDList;
	TextView txtMarquee, txtStatusBarText, txtPageTitle, txtPageDesc;
	ImageView gif1, gif2, imgShadow;
	/**
	 * Set by changeListView and passed to loadList after each refresh; loadList chooses rows by
	 * the first flag alone, so false means the history view.
	 */
	boolean showingPresent, showingPast;
	String Reg_SOAP_ACTION2;
	String METHOD_NAME2;
	RefHelper helper;
	/**
	 * Mirrors the mode stored in tblCurrentUserType: onResume sets it from the table, and the two
	 * mode images use it to ignore a tap on the mode that is already active.
	 */
	boolean isUser;
	/**
	 * Track which drop-down panel is open; each panel's button hides the other panel and clears
	 * its flag first, so at most one flag is set after a tap.
	 */
	boolean isAvailabilityShown, isChangeTypeShown;
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	/**
	 * Use this to create the fragment: onCreateView reads getArguments(), and a fragment built
	 * with the bare constructor has no arguments bundle, so that call would throw.
	 */
	public static final FragmentHTimeline newInstance(String message) {
		FragmentHTimeline f = new FragmentHTimeline();
		Bundle bdl = new Bundle(1);
		bdl.putString(EXTRA_MESSAGE, message);
		f.setArguments(bdl);
		return f;
	}

	/**
	 * Sets the action and method name pairs for the two SOAP calls and starts in handyman mode
	 * with both panels closed; onResume later corrects isUser from the stored mode.
	 */
	public FragmentHTimeline(){
		Reg_SOAP_ACTION = "http://service.example/GetMyHandymanScheduledJobs";
		METHOD_NAME = "GetMyHandymanScheduledJobs";
		Reg_SOAP_ACTION2 = "http://service.example/GetJobEdits";
		METHOD_NAME2 = "GetJobEdits";
		isUser = false;
		isAvailabilityShown = false; 
		isChangeTypeShown = false; 
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getArguments().getString(EXTRA_MESSAGE);
		View v = inflater.inflate(R.layout.frag_htimeline, container, false);
		vw = v;

		txtMarquee = (TextView) v.findViewById(R.id.txtMarquee);
		// A TextView with marquee ellipsizing only scrolls while it is selected, which is why this
		// is done again in onResume.
		txtMarquee.setSelected(true);

		gif1 = (ImageView) v.findViewById(R.id.imgRefresh1);
		gif2 = (ImageView) v.findViewById(R.id.imgRefresh2);
		Glide.with(mActivity).load(R.drawable.loading3).crossFade().into(gif1);
        Glide.with(mActivity).load(R.drawable.loading3).crossFade().into(gif2);
        
        relNewNotif = (RelativeLayout) v.findViewById(R.id.relNewNotif);
        cmdNewNotif = (ImageButton) v.findViewById(R.id.cmdNewNotif);
        // Clears the pending-notification flag, flips the stored mode ("user" becomes "handy", any
        // other value becomes "user"), adds the switch overlay, and calls restartApp 2500 ms later
        // so the new mode takes effect on a fresh start.
        cmdNewNotif.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				relNewNotif.setVisibility(View.GONE);
				GlobalVariables gv = new GlobalVariables(mActivity);
				gv.setIsNotification(mActivity, false);
				if(getCurrentUserType().equals("user")){
					setCurrentUserType("handy");
				}
				else{
					setCurrentUserType("user");
				}
				showInterfaceChange();
				Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() { 
					public void run() { 
						restartApp(); 
					}
				}, 2500);
			}
        });
        
        // Needs relNewNotif found above, and reads the stored mode from the database on the UI
        // thread.
        showNewNotifOnLoad();
        
		relNoData = (RelativeLayout) v.findViewById(R.id.relNoData);

		showingPresent = true;
		showingPast = false;

		// Converts 38dp to pixels, rounding to nearest with the added 0.5: at density 2.0 this
		// gives 76.5, truncated to 76; at density 1.5 it gives 57.5, truncated to 57.
		final float scale = getContext().getResources().getDisplayMetrics().density;
		pixels = (int) (38 * scale + 0.5f);

		helper = new RefHelper();

		lv = (RefreshableListView) v.findViewById(R.id.lstHTimeline);
		lv.setRefreshableHelper(helper);

		// The count is only raised while it is 10 or less, so it stops growing once the stored
		// value passes 10.
		GlobalVariables gv = new GlobalVariables();
		int openedCount = gv.getOpenedCount(mActivity);
		if(openedCount <= 10){
			gv.incOpenedCount(mActivity);
		}

		final ImageButton cmdOnlineStatus = (ImageButton) v.findViewById(R.id.cmdOnlineStatus);
		final ImageButton cmdChangeType = (ImageButton) v.findViewById(R.id.cmdChangeType);
		final RelativeLayout relOnlineStatus = (RelativeLayout) v.findViewById(R.id.relAvailability);
		final RelativeLayout relChangeType = (RelativeLayout) v.findViewById(R.id.relCharSelect);

		relStatusBar = (RelativeLayout) v.findViewById(R.id.relStatusBar);
		txtStatusBarText = (TextView) v.findViewById(R.id.txtStatusText);

		relUserFunctions = (RelativeLayout) v.findViewById(R.id.relUserFunctions);
		relLoading = (RelativeLayout) v.findViewById(R.id.relRefreshingHTimeline);

		txtPageTitle = (TextView) v.findViewById(R.id.TextView03);
		txtPageDesc = (TextView) v.findViewById(R.id.txtMarquee);

		imgShadow = (ImageView) v.findViewById(R.id.imageView3);

		// Opening closes the change-type panel, darkens this button and plays scale_up; closing
		// plays scale_down. isAvailabilityShown only changes in onAnimationEnd, so a second tap
		// during the animation still sees the old value and repeats the same branch.
		cmdOnlineStatus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				relChangeType.setVisibility(View.GONE);
				isChangeTypeShown = false;

				if(isAvailabilityShown == false){
					cmdOnlineStatus.setBackgroundResource(R.drawable.blackroundedborderdarkgreyinside);
					cmdChangeType.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
					relOnlineStatus.setVisibility(View.VISIBLE);
					Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.scale_up);
					anim.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation){}
						@Override
						public void onAnimationRepeat(Animation animation){}
						@Override
						public void onAnimationEnd(Animation animation) {
							isAvailabilityShown = true;
							imgShadow.setVisibility(View.INVISIBLE);
							// The offline status bar is hidden while a panel covers it and shown
							// again when the panel closes; when online it is already GONE from
							// initUpperIcons, so it is left alone.
							if(!GlobalVariables.onlineStatus.equals("Online")){
								relStatusBar.setVisibility(View.INVISIBLE);
							}
						}
					});
					relOnlineStatus.setAnimation(anim);
				}
				else{
					cmdOnlineStatus.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
					cmdChangeType.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
					relOnlineStatus.setVisibility(View.GONE);
					Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.scale_down);
					anim.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation){}
						@Override
						public void onAnimationRepeat(Animation animation){}
						@Override
						public void onAnimationEnd(Animation animation) {
							isAvailabilityShown = false;
							imgShadow.setVisibility(View.VISIBLE);
							if(!GlobalVariables.onlineStatus.equals("Online")){
								relStatusBar.setVisibility(View.VISIBLE);
							}
						}
					});
					relOnlineStatus.setAnimation(anim);
				}
			}
		});

		// Opening sets isChangeTypeShown at once with no animation listener, while closing clears
		// it only when scale_down ends. Every tap also clears the notification flag and hides the
		// availability panel.
		cmdChangeType.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				GlobalVariables gv = new GlobalVariables(mActivity);
				gv.setIsNotification(mActivity, false);
				relNewNotif.setVisibility(View.GONE);
				
				relOnlineStatus.setVisibility(View.GONE);
				isAvailabilityShown = false;

				if(isChangeTypeShown == false){
					cmdChangeType.setBackgroundResource(R.drawable.blackroundedborderdarkgreyinside);
					cmdOnlineStatus.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
					relChangeType.setVisibility(View.VISIBLE);
					relChangeType.setAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.scale_up));
					imgShadow.setVisibility(View.INVISIBLE);
					isChangeTypeShown = true;
					if(!GlobalVariables.onlineStatus.equals("Online")){
						relStatusBar.setVisibility(View.INVISIBLE);
					}
				}
				else{
					cmdChangeType.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
					cmdOnlineStatus.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
					relChangeType.setVisibility(View.GONE);
					Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.scale_down);
					anim.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation){}
						@Override
						public void onAnimationRepeat(Animation animation){}
						@Override
						public void onAnimationEnd(Animation animation) {
							isChangeTypeShown = false;
							imgShadow.setVisibility(View.VISIBLE);
							if(!GlobalVariables.onlineStatus.equals("Online")){
								relStatusBar.setVisibility(View.VISIBLE);
							}
						}
					});
					relChangeType.setAnimation(anim);
				}
			}
		});

		final TextView txtReason = (TextView) v.findViewById(R.id.txtReason);
		final TextView txtOnlineStatus = (TextView) v.findViewById(R.id.txtOnlineStatus);
		final ImageButton cmdSetStatus = (ImageButton) v.findViewById(R.id.cmdOnlinStatus);
		// Flips GlobalVariables.onlineStatus and the stored status together, tagging the stored
		// row with reason "user_action", updates the icons and texts, then shows
		// FragmentSwitchAvailability with the previous state in "fromState" and restarts the app
		// 2500 ms later.
		cmdSetStatus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String fromState;

				if(GlobalVariables.onlineStatus.equals("Online")){
					GlobalVariables.onlineStatus = "Offline";
					fromState = "Online";
					setOnlineStatus("Offline", "user_action");
					cmdSetStatus.setImageResource(R.drawable.offline_gray);
					txtOnlineStatus.setText("Offline");
					txtReason.setText("Your account is currently offline. This means you are unavailable to receive potential jobs");
					relStatusBar.setVisibility(View.VISIBLE);
					relStatusBar.setBackgroundResource(R.drawable.offline_back);
					txtStatusBarText.setText("Your account is Offline!");
					cmdOnlineStatus.setImageResource(R.drawable.h_gray);
				}
				else{
					GlobalVariables.onlineStatus = "Online";
					fromState = "Offline";
					setOnlineStatus("Online", "user_action");
					cmdSetStatus.setImageResource(R.drawable.online);
					txtOnlineStatus.setText("Online");
					txtReason.setText("Your account is currently online. This means you are available to receive potential jobs.");
					relStatusBar.setVisibility(View.GONE);
					// Both branches set the offline background and text; in the online branch the
					// bar is hidden, so these only show if the bar becomes visible again.
					relStatusBar.setBackgroundResource(R.drawable.offline_back);
					txtStatusBarText.setText("Your account is Offline!");
					cmdOnlineStatus.setImageResource(R.drawable.h_online);
				}

				Intent intent = new Intent();
				intent.putExtra("fromState", fromState);
				// The host must be MainActivity; any other host makes this cast throw
				// ClassCastException.
				FragmentManager fragmentManager = ((MainActivity)mActivity).getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				FragmentSwitchAvailability fragSwitch = new FragmentSwitchAvailability(intent);
				fragmentTransaction.add(R.id.relFragChild, fragSwitch, "Search");
				fragmentTransaction.commit();

				Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() { 
					public void run() { 
						restartApp(); 
					}
				}, 2500);
			}
		});

		final ImageView imghUser = (ImageView) v.findViewById(R.id.imghUser);
		final ImageView imghHandyman = (ImageView) v.findViewById(R.id.imghHandyman);
		// Acts only in handyman mode (and the handyman image below only in user mode): it stores
		// the new mode, swaps the images, shows the switch overlay and restarts after 2500 ms.
		imghUser.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isUser == false){
					imghUser.setImageResource(R.drawable.user_enabled);
					imghHandyman.setImageResource(R.drawable.handyman_disabled);
					isUser = true;
					setCurrentUserType("user");
					cmdChangeType.setImageResource(R.drawable.h_user);
					showInterfaceChange();
					Handler handler = new Handler(); 
					handler.postDelayed(new Runnable() { 
						public void run() { 
							restartApp(); 
						}
					}, 2500);
				}
			}
		});

		imghHandyman.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isUser == true){
					imghUser.setImageResource(R.drawable.user_disabled);
					imghHandyman.setImageResource(R.drawable.handyman_enabled);
					isUser = false;
					setCurrentUserType("handy");
					cmdChangeType.setImageResource(R.drawable.h_handy);
					showInterfaceChange();
					Handler handler = new Handler(); 
					handler.postDelayed(new Runnable() { 
						public void run() { 
							restartApp(); 
						}
					}, 2500);
				}
			}
		});

		ImageView cmdSearch = (ImageView) v.findViewById(R.id.cmdSearch);
		ImageView cmdRate = (ImageView) v.findViewById(R.id.cmdRate);
		// Shows the lightbox backdrop, then adds FragmentNewBroadcast on top of relFragChild with
		// slide animations; cmdRate below opens the QR code reader activity.
		cmdSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GlobalVariables gv = new GlobalVariables();
				gv.showBackOfLightBox(mActivity);
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				FragmentNewBroadcast fragBroadcast = new FragmentNewBroadcast();
				fragmentTransaction.setCustomAnimations(R.anim.slideup_info, R.anim.slidedown_info,R.anim.slideup_info, R.anim.slidedown_info);
				fragmentTransaction.add(R.id.relFragChild, fragBroadcast, "Broadcast");
				fragmentTransaction.commit();
			}
		});

		cmdRate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mActivity, QRCodeReaderActivity.class));
			}
		});

		return v;
	}

	/**
	 * Runs before onCreateView, so every use of mActivity in view setup sees this host.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;	
	}

	@Override
	public void onResume() {
		super.onResume();

		// Any exception is ignored and the previous host reference is kept.
		try{
			mActivity = getActivity();
		}
		catch(Exception ex){}
		
		txtMarquee.setSelected(true);
		// Publishes this instance so other code can call doExternalSourceRefresh on it.
		GlobalVariables.htimeline = this;

		// User mode shows the user functions panel and hides the job list; handyman mode does the
		// reverse.
		if(getCurrentUserType().equals("user") == true){
			relUserFunctions.setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
		}
		else{
			relUserFunctions.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);
		}

		// Must run before initUpperIcons, which reads GlobalVariables.onlineStatus to choose the
		// status icons and texts.
		GlobalVariables.onlineStatus = getOnlineStatus();

		if(getCurrentUserType().equals("user") == true){
			txtPageTitle.setText("Home:");
			txtPageDesc.setText("Create jobs and rate tradesmen.");
			isUser = true;
		}
		else{
			isUser = false;
			txtPageTitle.setText("Scheduler:");
			txtPageDesc.setText("View, edit and manage upcoming jobs.");
		}

		initUpperIcons();
		
		// The loading overlay stays up until DBSaveTask.onPostExecute hides it; loadList then
		// shows the stored rows at once while the network calls run.
		relLoading.setVisibility(View.VISIBLE);
		refreshServerData();
		loadList(showingPresent, showingPast);
	}

	/**
	 * Finds the list again from the saved root view and shows the present view; onResume loads the
	 * list again afterwards.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		lv = (RefreshableListView) vw.findViewById(R.id.lstHTimeline);

		loadList(true, false);
	}

	/**
	 * refreshServerData calls LoopThruConfirmedJobs itself as well, so each call here starts two
	 * job-edit requests.
	 */
	public void doExternalSourceRefresh(){
		relLoading.setVisibility(View.VISIBLE);
		LoopThruConfirmedJobs();
		refreshServerData();
	}

	/**
	 * Supplies the pull-to-refresh header and its heights; entering STATE_REFRESHING starts
	 * refreshServerData, and DBSaveTask.onPostExecute ends the refresh through
	 * lv.onCompleteRefresh.
	 */
	private class RefHelper implements RefreshableHelper {
		@Override
		public View onInitRefreshHeaderView() {
			return LayoutInflater.from(mActivity).inflate(R.layout.refresh_head_new, null);
		}

		@Override
		public boolean onInitRefreshHeight(int originRefreshHeight) {
			// With an original header height of 150 px the normal height becomes 50 px and the
			// arrived height 150 px, while the refreshing height is the 38dp value in pixels.
			lv.setRefreshNormalHeight(lv.getOriginRefreshHeight() / 3);
			lv.setRefreshingHeight(pixels);
			lv.setRefreshArrivedStateHeight(lv.getOriginRefreshHeight());
			return false;
		}

		@Override
		public void onRefreshStateChanged(View v, int state) {
			// Each state change looks up the header's views again and restarts both image loads,
			// replacing gif1 and gif2 with the header's images.
			RelativeLayout relPull = (RelativeLayout) v.findViewById(R.id.relPull);
			RelativeLayout relRefreshing = (RelativeLayout) v.findViewById(R.id.relRefreshing);
			relContentHolder = (RelativeLayout) v.findViewById(R.id.relContentHolder);
			gif1 = (ImageView) v.findViewById(R.id.gifImageView);
			gif2 = (ImageView) v.findViewById(R.id.gifImageView2);

			Glide.with(mActivity).load(R.drawable.loading3).crossFade().into(gif1);
			Glide.with(mActivity).load(R.drawable.loading3).crossFade().into(gif2);

			switch (state) {
			case RefreshableListView.STATE_REFRESH_NORMAL:
				// A 1 px holder collapses the header at rest; the not-arrived and arrived states
				// lay it out the same way, full refresh height with the pull prompt showing.
				relContentHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
				relPull.setVisibility(View.GONE);
				relRefreshing.setVisibility(View.GONE);
				break;

			case RefreshableListView.STATE_REFRESH_NOT_ARRIVED:
				relContentHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixels));
				relPull.setVisibility(View.VISIBLE);
				relRefreshing.setVisibility(View.GONE);
				break;

			case RefreshableListView.STATE_REFRESH_ARRIVED:
				relContentHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixels));
				relPull.setVisibility(View.VISIBLE);
				relRefreshing.setVisibility(View.GONE);
				break;

			case RefreshableListView.STATE_REFRESHING:
				relContentHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixels));
				relPull.setVisibility(View.GONE);
				relRefreshing.setVisibility(View.VISIBLE);
				refreshServerData();
				break;
			}
		}
	}

	/**
	 * Starts the edit chain first and then the job chain; the two run independently and both end
	 * in loadList.
	 */
	public void refreshServerData(){
		LoopThruConfirmedJobs();

		ConnProperties conProp = new ConnProperties();
		GetMyHandymanScheduledJobsTask task = new GetMyHandymanScheduledJobsTask();
		task.execute(conProp.WebResponse);
	}

	/**
	 * Sends the stored user ID with a 100000 ms timeout. On success the response is kept in
	 * resultValue and "1" is returned; any exception leaves the result null.
	 */
	public class GetMyHandymanScheduledJobsTask extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			ConnProperties conProp = new ConnProperties();
			SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME);

			String userID = getUserID();
			request.addProperty("userID", userID);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);
			// Makes ksoap2 encode the request in the form .NET web services expect.
			envelope.dotNet = true;

			try {
				HttpTransportSE androidHttpTransport = new HttpTransportSE(conProp.URL, 100000);
				androidHttpTransport.call(Reg_SOAP_ACTION, envelope);
				resultValue = (SoapObject) envelope.getResponse();
				result = "1";
			} 
			catch (Exception e) {
				e.printStackTrace();
			} 
			return result;
		}

		@Override
		protected void onPostExecute(String result){
			// DBSaveTask runs even after a failed call, so the list reload, the refresh completion
			// and the hiding of the overlay still happen.
			DBSaveTask task = new DBSaveTask();
			task.execute(result);
		}
	}

	/**
	 * Its fields are set when the task is created on the UI thread, so the database is opened
	 * there and closed in the finally block of doInBackground.
	 */
	private class DBSaveTask extends AsyncTask<String, String, String>{

		DBHelper helper = new DBHelper(mActivity);
		SQLiteDatabase database = helper.getReadableDatabase();
		String[] handymenList;

		protected String doInBackground(String...result){
			try{
				// A null result from a failed call throws NullPointerException here, which the
				// catch below prints; a "3" result stores nothing.
				if(result[0].contains("1")){
					handymenList = new String[resultValue.getPropertyCount()];
					for (int i = 0; i < resultValue.getPropertyCount(); i++) {
						handymenList[i] = resultValue.getPropertyAsString(i);

						// Each record needs at least 17 semicolon-separated fields; String.split
						// drops trailing empty fields, so an empty last field also ends the loop
						// with an index exception, after the rows already inserted have been
						// stored.
						String[] handyman = handymenList[i].split(";");

						String jobID = handyman[0];
						String eventName = handyman[1];
						String address = handyman[2];
						String gpsLocation = handyman[3];
						String note = handyman[4];
						String theDate = handyman[5];
						String theTime = handyman[6];
						String handymanID = handyman[7];
						String handymanName = handyman[8];
						String userID = handyman[9];
						String userName = handyman[10];
						String phoneNo = handyman[11];
						String unusedValue = handyman[12];
						String isEdited = handyman[13];
						String javaTime = handyman[14];
						String imgURL = handyman[15];
						String company = handyman[16];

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
						insertValues.put("phone", phoneNo);
						insertValues.put("isEdited", isEdited);
						insertValues.put("javaTime", javaTime);
						insertValues.put("imgURL", imgURL);
						insertValues.put("handymanCompany", company);

						// If the table rejects a row, such as one whose _id is already present,
						// insert returns -1 instead of throwing, so existing rows stay as they
						// were.
						database.insert("tblConfirmedJobs", null, insertValues);
					}
				}
				else if(result[0].contains("3")){

				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			finally{
				database.close();
			}
			return "1";
		}

		/**
		 * Runs after every save, including a failed one, ending the pull-to-refresh and hiding the
		 * loading overlay.
		 */
		protected void onPostExecute(String result){
			loadList(showingPresent, showingPast);
			lv.onCompleteRefresh();
			relLoading.setVisibility(View.GONE);
		}
	}

	/**
	 * Collects every stored job ID and starts GetJobEditsTask with them; any exception, such as a
	 * failed query, returns before the request starts.
	 */
	public void LoopThruConfirmedJobs(){
		DBHelper helper = new DBHelper(mActivity);
		database = helper.getReadableDatabase();

		try{
			Cursor cursor = database.rawQuery("SELECT * FROM tblConfirmedJobs", null);
			cursor.moveToFirst();

			String jobIDs = "";

			while(cursor.isAfterLast() == false){
				String jobID = cursor.getString(0);
				// Each ID is put in front with a trailing separator: rows 5 then 7 give "5;" and
				// then "7;5;"; an empty table gives an empty string.
				jobIDs = jobID + ";" + jobIDs;
				cursor.moveToNext();
			}
			cursor.close();

			jobIDList = jobIDs;
			ConnProperties conProp = new ConnProperties();
			GetJobEditsTask task = new GetJobEditsTask();
			task.execute(conProp.WebResponse);
		}
		catch(Exception ex){
			return;
		}
		finally{
			database.close();
		}

	}

	/**
	 * Sends the ID list built by LoopThruConfirmedJobs together with the user ID. The response is
	 * handed over through editResultValue.
	 */
	public class GetJobEditsTask extends AsyncTask<String, String, String>{
		/**
		 * Returns "1" only when the call and the cast of the response succeed, otherwise null;
		 * DBSaveEditTask runs in both cases.
		 */
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			ConnProperties conProp = new ConnProperties();
			SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME2);
			CommonFunctions cf = new CommonFunctions(mActivity);

			request.addProperty("jobIDList", jobIDList);
			request.addProperty("userID", cf.getUserID());

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);
			envelope.dotNet = true;

			try {
				HttpTransportSE androidHttpTransport = new HttpTransportSE(conProp.URL, 100000);
				androidHttpTransport.call(Reg_SOAP_ACTION2, envelope);
				editResultValue = (SoapObject) envelope.getResponse();
				result = "1";
			} 
			catch (Exception e) {
				e.printStackTrace();
			} 
			return result;
		}

		@Override
		protected void onPostExecute(String result){
			DBSaveEditTask task = new DBSaveEditTask();
			task.execute(result);
		}
	}

	/**
	 * Opens the database when the task is created and closes it in the finally block; a null
	 * result is caught like in DBSaveTask.
	 */
	private class DBSaveEditTask extends AsyncTask<String, String, String>{

		DBHelper helper = new DBHelper(mActivity);
		SQLiteDatabase database = helper.getReadableDatabase();

		protected String doInBackground(String...result){
			try{
				if(result[0].contains("1")){

					String[] editList = new String[editResultValue.getPropertyCount()];
					for (int i = 0; i < editResultValue.getPropertyCount(); i++) {
						editList[i] = editResultValue.getPropertyAsString(i);

						// Record layout: jobID, oldDate, oldTime, edit row id, editor,
						// wasDateChanged, wasTimeChanged, so at least 7 fields are needed; the
						// edit's own id becomes _id.
						String[] edit = editList[i].split(";");

						String jobID = edit[0];
						String oldDate = edit[1];
						String oldTime = edit[2];
						String id = edit[3];
						String wasDateChanged = edit[5];
						String wasTimeChanged = edit[6];
						String editor = edit[4];

						ContentValues insertValues = new ContentValues();
						insertValues.put("_id", id);
						insertValues.put("jobID", jobID);
						insertValues.put("oldTime", oldTime);
						insertValues.put("oldDate", oldDate);
						insertValues.put("editor", editor);
						insertValues.put("wasDateChanged", wasDateChanged);
						insertValues.put("wasTimeChanged", wasTimeChanged);

						database.insert("tblEdits", null, insertValues);
					}
				}
				else if(result[0].contains("3")){

				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			finally{
				database.close();
			}
			return "1";
		}

		/**
		 * Only reloads the list; ending the pull-to-refresh is left to DBSaveTask.
		 */
		protected void onPostExecute(String result){
			loadList(showingPresent, showingPast);
		}
	}

	/**
	 * The present view slides in upward and the history view downward before the rows are rebuilt.
	 */
	public void changeListView(boolean showPresent, boolean showPast){
		showingPresent = showPresent;
		showingPast = showPast;

		if(showingPresent == true){
			lv.setAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.slideup_accdec));
		}
		else{
			lv.setAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.slidedown_accdec));
		}

		loadList(showPresent, showPast);
	}

	/**
	 * Builds the rows synchronously on the calling thread; every row has 12 semicolon-separated
	 * fields so getJavaTime can read index 10 of each.
	 */
	public void loadList(boolean showPresent, boolean showPast){
		LoadlistTask task = new LoadlistTask();
		task.execute(showPresent, showPast);
		
		DBHelper h = new DBHelper(mActivity);
		SQLiteDatabase database = h.getReadableDatabase();
		ArrayList<String> arrList = new ArrayList<String>();

		String controlType;
		if(showPresent == true){
			boolean hasHistory = historyItemsPresent();
			if(hasHistory == true){
				// A header row of "*" fields goes first when past jobs exist. Its time field fails
				// to parse and counts as "normal", so determineStopPosition then selects index 0.
				arrList.add("*;*;*;*;*;*;*;*;*;*;*;*");
			}
			controlType = "PRESENT";
		}
		else{
			controlType = "HISTORY";
		}

		try{
			// Columns are read by position, so these indices must follow the table's column order:
			// 16 is javaTime and 17 is imgURL.
			Cursor cursor = database.rawQuery("SELECT * FROM tblConfirmedJobs ORDER BY javaTime ASC", null);

			cursor.moveToFirst();
			while(cursor.isAfterLast() == false){
				String jobID = cursor.getString(0);
				String eventName = cursor.getString(1);
				String note = cursor.getString(4);
				String theDate = cursor.getString(5);
				String theTime = cursor.getString(6);
				String userID = cursor.getString(9);
				String userName = cursor.getString(10);
				String userAddress = cursor.getString(2);
				String phone = cursor.getString(11);
				String gpsLocation = cursor.getString(3);
				String javaTime = cursor.getString(16);
				String imgURL = cursor.getString(17);

				// Both "today" and "normal" rows belong to the present view; only "past" rows go
				// to history.
				String typ = determineCellType(javaTime);
				String rowControlType;

				if(typ.equals("past")){
					rowControlType = "HISTORY";
				}
				else{
					rowControlType = "PRESENT";
				}

				CommonFunctions cf = new CommonFunctions(mActivity);
				// Jobs created by the current user and rows whose ID is "-" are left out of both
				// views.
				if((!userID.equals(cf.getUserID())) && (!jobID.equals("-"))){
					if(rowControlType.equals(controlType)){
						arrList.add(jobID + ";" + eventName + ";" + note + ";" + theDate + ";" + theTime + ";" + userID + ";" + userName + ";" + userAddress + ";" + gpsLocation + ";" +  phone  + ";" + javaTime + ";" + imgURL);
					}
				}
				cursor.moveToNext();
			}

			if(controlType.equals("HISTORY")){
				// The history view always ends with a "$" row, so it is never empty, and
				// determineStopPosition selects that last row because its unparseable time counts
				// as "normal".
				arrList.add("$;$;$;$;$;$;$;$;$;$;$;$");
			}
			cursor.close();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			database.close();
		}

		GlobalVariables.todayCount = 0;

		// Only the present view can show the no-data panel, since the history view always holds
		// the "$" row.
		if(arrList.size() == 0){
			relNoData.setVisibility(View.VISIBLE);
		}
		else{
			relNoData.setVisibility(View.GONE);
		}

		SpecialAdapterHTimeline arrayAdapter = new SpecialAdapterHTimeline(mActivity, android.R.layout.simple_list_item_1, arrList);
		arrayAdapter.notifyDataSetChanged();
		lv.setAdapter(arrayAdapter);
		determineStopPosition(arrList);
	}

	/**
	 * Stops at the first past job of another user. Unlike loadList it does not skip "-" IDs.
	 */
	public boolean historyItemsPresent(){
		boolean arePresent = false;
		DBHelper helper = new DBHelper(mActivity);
		SQLiteDatabase database = helper.getReadableDatabase();
		Cursor cursor = database.rawQuery("SELECT * FROM tblConfirmedJobs ORDER BY javaTime ASC", null);
		cursor.moveToFirst();

		CommonFunctions cf = new CommonFunctions(mActivity);

		while(cursor.isAfterLast() == false){
			String javaTime = cursor.getString(16);
			String userID = cursor.getString(9);

			if(!userID.equals(cf.getUserID())){
				if(determineCellType(javaTime).equals("past")){
					arePresent = true;
					break;
				}
			}
			cursor.moveToNext();
		}

		cursor.close();
		database.close();
		return arePresent;
	}

	/**
	 * Selects the first row that is not past; if every row is past or the list is empty, the
	 * selection stays at 0.
	 */
	public void determineStopPosition(ArrayList<String> arrList){
		int stopPosition = 0;

		for(int i = 0; i < arrList.size(); i++){
			String currentLine = arrList.get(i);
			String cellDateString = getJavaTime(currentLine);
			String cellType = determineCellType(cellDateString);

			if(!cellType.contains("past")){
				stopPosition = i;
				break;
			}
		}

		lv.setSelection(stopPosition);
	}

	/**
	 * Needs at least 11 fields; every row built by loadList has 12.
	 */
	private String getJavaTime(String fullString){
		String[] parts = fullString.split(";");
		return parts[10];
	}
	
	/**
	 * Parses "yyyy-MM-dd HH:mm"; a time before now is "past", but a time on the current day always
	 * becomes "today". A job at 09:00 today, checked at 14:00, is before now yet yields "today".
	 * Unparseable input returns "normal".
	 */
	public String determineCellType(String cellTimeString){
		String theType = "normal";
		try{
			DateTime dateTime = new DateTime();
			DateTime cellDate = DateTime.parse(cellTimeString, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm"));

			DateTimeFormatter dtfOut = DateTimeFormat.forPattern("yyyy-MM-dd");

			String todayDateString = dtfOut.print(dateTime);
			String cellDateString = dtfOut.print(cellDate);

			if(cellDate.isBeforeNow() == true){
				theType = "past";
			}
			else{
				theType = "normal";
			}

			if(todayDateString.equals(cellDateString.trim()) ){
				theType = "today";
			}
		}
		catch(Exception ex){}
		return theType;
	}

	private class LoadlistTask extends AsyncTask<Boolean, String, String>{	
		@Override
		protected String doInBackground(Boolean...result){
			return "1";
		}
		@Override
		protected void onPostExecute(String skip){}
	}

	/**
	 * Adds FragmentSwitchInterface over relFragChild under the same "Search" tag as the
	 * availability overlay; the host must be MainActivity.
	 */
	public void showInterfaceChange(){
		FragmentManager fragmentManager = ((MainActivity)mActivity).getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		FragmentSwitchInterface fragSwitch = new FragmentSwitchInterface();
		fragmentTransaction.add(R.id.relFragChild, fragSwitch, "Search");
		fragmentTransaction.commit();
	}

	/**
	 * With no where clause the update changes every row of tblOnlineStatus; if the table has no
	 * rows, nothing is stored.
	 */
	public void setOnlineStatus(String theStatus, String theReason){
		ContentValues insertValues = new ContentValues();
		insertValues.put("status", theStatus);
		insertValues.put("reason", theReason);

		DBHelper helper = new DBHelper(mActivity); 
		database = helper.getReadableDatabase();
		database.update("tblOnlineStatus", insertValues, null, null);
		database.close();
	}

	/**
	 * Reads column 1 of the first row; an empty table makes getString throw, because moveToFirst
	 * leaves the cursor with no row.
	 */
	public String getOnlineStatus(){
		DBHelper helper = new DBHelper(mActivity); 
		database = helper.getReadableDatabase();

		Cursor cursor = database.rawQuery("SELECT * FROM tblOnlineStatus", null);

		cursor.moveToFirst();
		String status = cursor.getString(1);

		cursor.close();
		database.close();

		return status;
	}

	/**
	 * Reads column 2 of the first row of the same table, with the same empty-table behaviour as
	 * getOnlineStatus.
	 */
	public String getStatusReason(){
		DBHelper helper = new DBHelper(mActivity); 
		database = helper.getReadableDatabase();

		Cursor cursor = database.rawQuery("SELECT * FROM tblOnlineStatus", null);

		cursor.moveToFirst();
		String reason = cursor.getString(2);

		cursor.close();
		database.close();

		return reason;
	}

	/**
	 * Redraws the status and mode icons from GlobalVariables.onlineStatus and isUser. Only the
	 * exact value "Offline" selects the offline look, while the set-status button tests for
	 * "Online".
	 */
	public void initUpperIcons(){

		final ImageButton cmdOnlineStatus = (ImageButton) vw.findViewById(R.id.cmdOnlineStatus);
		final ImageButton cmdChangeType = (ImageButton) vw.findViewById(R.id.cmdChangeType);
		final TextView txtReason = (TextView) vw.findViewById(R.id.txtReason);
		final TextView txtOnlineStatus = (TextView) vw.findViewById(R.id.txtOnlineStatus);
		final ImageButton cmdSetStatus = (ImageButton) vw.findViewById(R.id.cmdOnlinStatus);

		if(GlobalVariables.onlineStatus.equals("Offline") == true){
			cmdSetStatus.setImageResource(R.drawable.offline_gray);
			txtOnlineStatus.setText("Offline");
			txtReason.setText("Your account is currently offline. This means you are unavailable to receive potential jobs");
			relStatusBar.setVisibility(View.VISIBLE);
			relStatusBar.setBackgroundResource(R.drawable.offline_back);
			txtStatusBarText.setText("Your account is Offline!");
			cmdOnlineStatus.setImageResource(R.drawable.h_gray);
		}
		else{
			cmdSetStatus.setImageResource(R.drawable.online);
			txtOnlineStatus.setText("Online");
			txtReason.setText("Your account is currently online. This means you are available to receive potential jobs.");
			relStatusBar.setVisibility(View.GONE);
			relStatusBar.setBackgroundResource(R.drawable.offline_back);
			txtStatusBarText.setText("Your account is Offline!");
			cmdOnlineStatus.setImageResource(R.drawable.h_online);
		}

		final ImageView imghUser = (ImageView) vw.findViewById(R.id.imghUser);
		final ImageView imghHandyman = (ImageView) vw.findViewById(R.id.imghHandyman);
		if(isUser == false){
			imghUser.setImageResource(R.drawable.user_disabled);
			imghHandyman.setImageResource(R.drawable.handyman_enabled);
			cmdChangeType.setImageResource(R.drawable.h_handy);
		}
		else{
			imghUser.setImageResource(R.drawable.user_enabled);
			imghHandyman.setImageResource(R.drawable.handyman_disabled);
			cmdChangeType.setImageResource(R.drawable.h_user);
		}

	}

	/**
	 * Updates every row of tblCurrentUserType, so the table is expected to hold a single mode row.
	 */
	public void setCurrentUserType(String userType){
		ContentValues insertValues = new ContentValues();
		insertValues.put("userType", userType);

		DBHelper helper = new DBHelper(mActivity); 
		database = helper.getReadableDatabase();
		database.update("tblCurrentUserType", insertValues, null, null);
		database.close();
	}

	/**
	 * Opens the database for each call and reads column 1 of the first row; it runs on the UI
	 * thread from many places, including the click handlers.
	 */
	public String getCurrentUserType(){
		DBHelper helper = new DBHelper(mActivity); 
		database = helper.getReadableDatabase();

		Cursor cursor = database.rawQuery("SELECT * FROM tblCurrentUserType", null);

		cursor.moveToFirst();
		String userType = cursor.getString(1);

		cursor.close();
		database.close();

		return userType;
	}

	/**
	 * Looks the column up by name and trims the value; a null userID makes the trim throw.
	 */
	public String getUserID(){
		DBHelper helper = new DBHelper(mActivity);
		SQLiteDatabase database = helper.getReadableDatabase();
		Cursor c = database.rawQuery("SELECT * FROM tblUserDetails", null);
		c.moveToFirst();
		String id = c.getString(c.getColumnIndex("userID"));
		c.close();
		database.close();
		return id.trim();
	}

	/**
	 * Schedules MainActivity to start 500 ms from now through AlarmManager, finishes the host and
	 * ends the process, so static GlobalVariables values are rebuilt on the next start.
	 * FLAG_CANCEL_CURRENT replaces any pending intent with the same request code.
	 */
	public void restartApp(){
		Intent mStartActivity = new Intent(mActivity, MainActivity.class);
		int mPendingIntentId = 123456;
		PendingIntent mPendingIntent = PendingIntent.getActivity(mActivity, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager)mActivity.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, mPendingIntent);
		mActivity.finish();
		System.exit(0);
	}
	
	/**
	 * Maps the stored mode to "U" or "H" and shows the banner only when a notification is pending
	 * and its sender letter differs from the current mode, so a notification from the active side
	 * is not shown.
	 */
	public void showNewNotifOnLoad(){
		String userType = getCurrentUserType();
		GlobalVariables gv = new GlobalVariables(mActivity);
		String currentType;
		if(userType.equals("user") == true){
			currentType = "U";
		}
		else{
			currentType = "H";
		}
		if(gv.getIsNotification(mActivity) == true && !gv.getNotifSender(mActivity).equals(currentType)){
			try{
				showNewNotification();
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Looks the banner up again from the root view, so it can be called from outside after the
	 * view exists.
	 */
	public void showNewNotification(){
		relNewNotif = (RelativeLayout) vw.findViewById(R.id.relNewNotif);
		relNewNotif.setVisibility(View.VISIBLE);
	}

}
