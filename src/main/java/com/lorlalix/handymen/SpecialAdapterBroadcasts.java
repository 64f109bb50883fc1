package com.lorlalix.handymen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Each item in menuData is one semicolon-separated record: 0 date, 1 trade, 2 description, 3 job
 * ID, 6 address, 7 requested count, 8 accepted, 9 rejected. A record with fewer than ten fields
 * throws ArrayIndexOutOfBoundsException in the getters below.
 */
public class SpecialAdapterBroadcasts extends ArrayAdapter<String>{

	String theJobID, currentTrade;
	Context mContext;
	ArrayList<String> menuData;
	ListView lv;
	String selectedJobID;
	String Reg_SOAP_ACTION = "http://service.example/StopBroadcast";
	String METHOD_NAME = "StopBroadcast";
	
	String moreRowState = "closed";
	//row strips
	private int[] colors = new int[] { Color.parseColor("#F0F0F0"), Color.parseColor("#D2E4FC") };
	
	/**
	 * The context must be an Activity for getView and a MainActivity for the edit and delete
	 * buttons, because both are cast without a check.
	 */
	public SpecialAdapterBroadcasts(Context context, int layoutResourceId, ArrayList<String> data) {
		super(context, layoutResourceId, data);
		mContext = context;
		menuData = data;

	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();		
		// A new row is inflated on every call and convertView is not used, so all text, images and
		// listeners below are set from scratch each time.
		View row = inflater.inflate(R.layout.row_broadcasts, parent, false);										//attach the layout to the row

		final TextView txtDetailTrade = (TextView)row.findViewById(R.id.txtDetailTrade);
		final TextView txtTrade = (TextView)row.findViewById(R.id.txtTrade);	
		final TextView txtDate = (TextView)row.findViewById(R.id.txtInfoDate);	
		final TextView txtDesc = (TextView)row.findViewById(R.id.txtInfoDetails);	
		final TextView txtPauseText = (TextView)row.findViewById(R.id.TextView02);	
		final TextView txtAddress = (TextView)row.findViewById(R.id.txtNotifAddress);	
		final TextView txtBroadcastIssue = (TextView)row.findViewById(R.id.txtBroadcastIssue);	
		final ImageView imgIssueIcon = (ImageView)row.findViewById(R.id.imageView1);	
		final TextView txtPending = (TextView)row.findViewById(R.id.txtPending);	
		final TextView txtAccepted = (TextView)row.findViewById(R.id.txtAccepted);	
		final TextView txtRejected = (TextView)row.findViewById(R.id.txtRejected);	
		
		txtPending.setText(getPending(menuData.get(position)));
		txtAccepted.setText(getAccepted(menuData.get(position)));
		txtRejected.setText(getRejected(menuData.get(position)));
		
		final ImageButton cmdBroadcastInfo = (ImageButton)row.findViewById(R.id.cmdBroadcastInfo);	
		final ImageButton cmdJobPause = (ImageButton)row.findViewById(R.id.cmdJobPause);	
		final ImageButton cmdJobEdit = (ImageButton)row.findViewById(R.id.cmdJobEdit);	
		final ImageButton cmdJobDelete = (ImageButton)row.findViewById(R.id.cmdJobDelete);	
		final RelativeLayout relInfoContent = (RelativeLayout)row.findViewById(R.id.relInfoContent);	
		final RelativeLayout relBroadcastIssue = (RelativeLayout)row.findViewById(R.id.relBroadcastIssue);	
		
		txtTrade.setText(getTrade(menuData.get(position)) + ":");
		txtDetailTrade.setText(getTrade(menuData.get(position)));
		txtDate.setText(getDate(menuData.get(position)));
		txtDesc.setText(getDesc(menuData.get(position)));
		String add = getAddress(menuData.get(position));
		// split keeps empty fields before the last non-empty one, so an empty address arrives as
		// "" rather than shifting later fields.
		if (add.trim().equals("")){
			txtAddress.setText("Location shared");	
			txtAddress.setTypeface(null, Typeface.ITALIC);
			txtAddress.setTextColor(mContext.getResources().getColor(R.color.locationBlue));
		} else {
			txtAddress.setText(getAddress(menuData.get(position)));
			txtAddress.setTypeface(null, Typeface.NORMAL);
			txtAddress.setTextColor(mContext.getResources().getColor(R.color.black));
		}
	
		//set the trade in a string as it's being used elsewhere
		currentTrade = getTrade(menuData.get(position));	

		cmdBroadcastInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				//check the state of the 'menu' and open/close
				if (relInfoContent.getVisibility() == View.GONE){
					//open state
					relInfoContent.setVisibility(View.VISIBLE);
					updateCellState(position, "open");

				}else {
					//close state
					relInfoContent.setVisibility(View.GONE);
					updateCellState(position, "closed");
				}
				// This reads the state just stored by updateCellState, so the button image matches
				// the open or closed panel.
				setButtons(position, cmdBroadcastInfo, relInfoContent);
			}
		});

		cmdJobPause.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				String isPaused = getCurrentPausedStatus(getJobID(menuData.get(position)));						//get current paused state
				String currentJobID = getJobID(menuData.get(position));

				GlobalVariables gv = new GlobalVariables(mContext);
				String currentPausedJobs = gv.getPausedJobs(mContext);															//get all current paused jobs

				// Only "0" counts as running. Any other value, including "-" when no broadcast row
				// is found, goes to the resume branch.
				if (isPaused.equals("0")){																						//check that this is not currently paused

					//job is now paused

					gv.setPausedJobs(mContext, currentPausedJobs + currentJobID + ";");											//add this job ID to the list of paused jobs
					cmdJobPause.setImageResource(R.drawable.resume);															//set the pause button
					txtPauseText.setText("RESUME");																				//set the pause button text
					setPausedStatus("pause", getJobID(menuData.get(position)));													//pauses the job ID

					//update broadcast issue images based on new criteria
					cmdBroadcastInfo.setImageResource(R.drawable.broad_inf_turq_pressed);					//issue image
					imgIssueIcon.setImageResource(R.drawable.ni_pause_coloured);								//issue icon
					txtBroadcastIssue.setText("Your job is currently 'Paused'. Please press the resume button below to receive more handymen to choose from.");
					relBroadcastIssue.setVisibility(View.VISIBLE);
					relBroadcastIssue.setBackgroundResource(R.drawable.bluishborderwhiteinside);						


				} else {

					//job is now turned back on


					gv.setPausedJobs(mContext, (";" + currentPausedJobs).replace(";" + currentJobID + ";", ";").substring(1));																						//remove this job from the list
					cmdJobPause.setImageResource(R.drawable.pause);																									//set the pause button
					txtPauseText.setText("PAUSE");																									//set the pause button text
					setPausedStatus("resume", getJobID(menuData.get(position)));																				//resumes the job ID

					String theIssue = getCurrentIssue(getJobID(menuData.get(position)));															//get current issue from database
					String issueStatus = getCurrentPausedStatus(getJobID(menuData.get(position)));														//get pause status

					// "-" is the value getCurrentIssue returns both for no issue and when no row
					// exists.
					if (theIssue.equals("-")){											//no issue

						//inactive setting
						cmdBroadcastInfo.setImageResource(R.drawable.broad_inf_orange);				//button
						imgIssueIcon.setImageResource(R.drawable.ni_pause_coloured);								//issue icon
						txtBroadcastIssue.setText("There are a limited number of handymen that match your value and service criteria. If you would like to change these values please use the edit button below.");			//issue text
						relBroadcastIssue.setVisibility(View.GONE);													//issue box

					}else {													//issue exists

						//inactive setting
						cmdBroadcastInfo.setImageResource(R.drawable.broad_inf_yell_pressed);		//button
						imgIssueIcon.setImageResource(R.drawable.ni_attention_coloured);						//issue icon
						txtBroadcastIssue.setText("There are a limited number of handymen that match your value and service criteria. If you would like to change these values please use the edit button below.");				//issue text
						relBroadcastIssue.setVisibility(View.VISIBLE);												//issue box
						relBroadcastIssue.setBackgroundResource(R.drawable.yellowborderwhiteinside);						
					}

				}
			}});

	//edit button clicked
	cmdJobEdit.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {

			//get the job ID clicked from the list
			selectedJobID = getJobID(menuData.get(position));

			//prepare the data for the fragment
			Intent i = new Intent();
			i.putExtra("jobID", selectedJobID);																	
			// The back of the light box is shown before the fragment is added, so it sits behind
			// the slide-up panel.
			GlobalVariables gv = new GlobalVariables();
			gv.showBackOfLightBox(mContext);

			FragmentManager fragmentManager = ((MainActivity)mContext).getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			FragmentReBroadcast fragBroadcast = new FragmentReBroadcast(i);
			fragmentTransaction.setCustomAnimations(R.anim.slideup_info, R.anim.slidedown_info, R.anim.slideup_info, R.anim.slidedown_info);
			// The fragment is added to relFragChild with the tag "ReBroadcast", so code that looks
			// it up by tag depends on this name.
			fragmentTransaction.add(R.id.relFragChild, fragBroadcast, "ReBroadcast");
			fragmentTransaction.commit();
		}});

	//delete button clicked
	cmdJobDelete.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {

			//get the job ID clicked from the list
			selectedJobID = getJobID(menuData.get(position));

			Intent i = new Intent();
			// The yes/no dialog reads these extras: the action name, the job ID, "-" as a dummy
			// editor and layer "1".
			i.putExtra("action", "stop_broadcast");																		//determine what action is called
			i.putExtra("jobID", selectedJobID);																			//set the JobID data sent back		
			i.putExtra("theEditor", "-");				//create a dummy editor for stopping the broadcast		
			i.putExtra("layer", "1");													//set the layer

			GlobalVariables gv = new GlobalVariables();
			gv.showBackOfLightBox(mContext);

			FragmentManager fragmentManager = ((MainActivity)mContext).getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			FragmentYesNoDialog fragDialog = new FragmentYesNoDialog(i, SpecialAdapterBroadcasts.this);

			// The fragment is tagged "Dialog", so lookups by that tag depend on this name.
			fragmentTransaction.add(R.id.relFragChild, fragDialog,"Dialog");
			fragmentTransaction.commit();				


		}});

	//set the issue button when the broadcast is paused or has an issue applied to it
	//the paused state takes precedence

	//get the current broadcast info
	String theIssue = getCurrentIssue(getJobID(menuData.get(position)));
	String isPaused = getCurrentPausedStatus(getJobID(menuData.get(position)));

	//if issue exists
	if (!theIssue.equals("-") ){

		//update the user experience based on the issue
		cmdBroadcastInfo.setImageResource(R.drawable.broadcastinfo_issue);
		imgIssueIcon.setImageResource(R.drawable.ni_attention_coloured);
		relBroadcastIssue.setVisibility(View.VISIBLE);
		relBroadcastIssue.setBackgroundResource(R.drawable.yellowborderwhiteinside);
	}

	//if it's paused
	if (isPaused.equals("1")){

		cmdBroadcastInfo.setImageResource(R.drawable.broadcastinfo_paused);
		imgIssueIcon.setImageResource(R.drawable.ni_pause_coloured);
		txtBroadcastIssue.setText("Your job is currently 'Paused'. Please press the continue button below to receive more handymen to choose from.");
		relBroadcastIssue.setVisibility(View.VISIBLE);
		relBroadcastIssue.setBackgroundResource(R.drawable.bluishborderwhiteinside);
		cmdJobPause.setImageResource(R.drawable.resume);																									//set the pause button
		txtPauseText.setText("RESUME");		
	}


	//get the state of the current cell
	setButtons(position, cmdBroadcastInfo, relInfoContent);

	//load the results for this job from the DB
	lv = (ListView)row.findViewById(R.id.lstResults);
	loadList(getJobID(menuData.get(position)).trim());

	return row;
}


/**
 * Cell state is keyed by list position, not job ID, so it follows the slot if the list order
 * changes.
 */
public void updateCellState(int position, String state){
	//update the cell state
	GlobalVariables.broadcastCellState.remove(position);
	GlobalVariables.broadcastCellState.put(position, state);
}

private String getDate(String fullString){
	return fullString.split(";")[0];
}

private String getTrade(String fullString){
	return fullString.split(";")[1];
}

private String getDesc(String fullString){
	return fullString.split(";")[2];
}

private String getJobID(String fullString){
	return fullString.split(";")[3];
}

private String getAddress(String fullString){
	return fullString.split(";")[6];
}

/**
 * Requested minus accepted minus rejected, for example "…;10;3;2" gives 10 - 3 - 2 = 5. A
 * non-numeric field throws NumberFormatException.
 */
private String getPending(String fullString){
	//requested amount minus accepted and rejected
	return String.valueOf(Integer.valueOf(fullString.split(";")[7]) - Integer.valueOf(getAccepted(fullString)) - Integer.valueOf(getRejected(fullString)));
}

private String getAccepted(String fullString){
	return fullString.split(";")[8];
}

private String getRejected(String fullString){
	return fullString.split(";")[9];
}

/**
 * Reads the responses for one job into records of the form
 * id;name;company;rating;phone;photoURL;isNew;isEmergency;jobID;trade. Any exception leaves the
 * list empty or partial, and an empty adapter is still attached.
 */
private void loadList(String theJobID){

	ArrayList<String> handymenArraryList = new ArrayList<String>();

	DBHelper helper = new DBHelper(mContext);
	SQLiteDatabase database = helper.getReadableDatabase();

	try {

		Cursor cursor = database.rawQuery("SELECT * FROM tblJobResponses WHERE jobID = ?", new String[]{theJobID});
		cursor.moveToFirst();

		//loop through the rows
		while (!cursor.isAfterLast()) {

			String id = cursor.getString(1);
			String name = cursor.getString(2);
			String company = cursor.getString(3);
			String rating = cursor.getString(4);
			// Columns are read by index, so the table's column order must stay fixed. Phone comes
			// from column 8 and the photo from column 7.
			String phone = cursor.getString(8);
			String photoURL = cursor.getString(7);
			String isNew = cursor.getString(5);
			String isEmergency = cursor.getString(6);
			String jobID = cursor.getString(9);
			handymenArraryList.add(id + ";" + name + ";" + company + ";" + rating + ";" + phone + ";" + photoURL + ";" + isNew + ";" + isEmergency + ";" + jobID + ";" + currentTrade);
			cursor.moveToNext();
		}
		cursor.close();
		database.close();

	} catch (Exception e) {
	}

	//set the adapter
	SpecialAdapterResults arrayAdapter = new SpecialAdapterResults(mContext, android.R.layout.simple_list_item_1, handymenArraryList);

	arrayAdapter.notifyDataSetChanged();
	lv.setAdapter(arrayAdapter);																	//attache it to the listbox

	setListViewHeightBasedOnItems(lv);	
}

/**
 * Sizes a list nested in a row so it shows all items without its own scrolling. Each item is
 * measured unconstrained (0, 0), and the heights and dividers are summed, for example three 60 px
 * items with 1 px dividers give 182 px. Returns false when no adapter is set.
 */
public static boolean setListViewHeightBasedOnItems(ListView listView) {

	ListAdapter listAdapter = listView.getAdapter(); 
	if (listAdapter != null) {

		int numberOfItems = listAdapter.getCount(); 

		// Get total height of all items.
		int totalItemsHeight = 0;
		for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
			View item = listAdapter.getView(itemPos, null, listView);
			item.measure(0, 0);
			totalItemsHeight += item.getMeasuredHeight(); 
		}

		// Get total height of all item dividers.
		int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);

		// Set list height. An empty list has no dividers.
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalItemsHeight + Math.max(totalDividersHeight, 0);
		listView.setLayoutParams(params);
		listView.requestLayout();

		return true;

	} else {
		return false;
	}
}

/**
 * Any action other than "pause" stores "0", which marks the broadcast as active.
 */
public void setPausedStatus(String theAction, String theJobID){
	//update the broadcasts table - set the broadcast to paused or resumed

	DBHelper helper = new DBHelper(mContext);
	SQLiteDatabase database = helper.getReadableDatabase();

	// Create a new map of values, where column names are the keys
	ContentValues updateValue = new ContentValues();

	//check what the action is
	if (theAction.equals("pause")){
		//set as paused
		updateValue.put("isPaused", "1");
	}else {
		//set as active
		updateValue.put("isPaused", "0");
	}

	database.update("tblMyBroadcasts", updateValue, "_id = ?", new String[]{theJobID});

}

/**
 * Column 12 of tblMyBroadcasts holds the paused flag. "-" is returned when the job has no row,
 * because getString on an empty cursor throws and is caught.
 */
public String getCurrentPausedStatus(String theJobID){
	//get the current paused status of the broadcast to see if it's paused or not
	String theStatus = "-";
	DBHelper helper = new DBHelper(mContext);
	SQLiteDatabase database = helper.getReadableDatabase();

	Cursor cursor = database.rawQuery("SELECT * FROM tblMyBroadcasts WHERE _id = ?", new String[]{theJobID});
	cursor.moveToFirst();

	try {
		theStatus = cursor.getString(12);
	}catch (Exception e){

	}

	cursor.close();
	database.close();
	return theStatus;
}

/**
 * Column 11 holds the issue text, and "-" means none. The same "-" is returned when the job has no
 * row.
 */
public String getCurrentIssue(String theJobID){
	//get the current issue
	String theIssue = "-";

	DBHelper helper = new DBHelper(mContext);
	SQLiteDatabase database = helper.getReadableDatabase();

	Cursor cursor = database.rawQuery("SELECT * FROM tblMyBroadcasts WHERE _id = ?", new String[]{theJobID});
	cursor.moveToFirst();

	try {
		theIssue = cursor.getString(11);
	}catch (Exception e){

	}

	cursor.close();
	database.close();
	return theIssue;
}

/**
 * Only the table row is removed here. notifyDataSetChanged redraws from menuData as it stands.
 */
public void deleteBroadcast(String jobID) {
	//remove the job from the local DB

	DBHelper helper = new DBHelper(mContext);
	SQLiteDatabase database = helper.getReadableDatabase();

	ContentValues updateValue = new ContentValues();
	updateValue.put("_id", "0");

	database.delete("tblMyBroadcasts", "_id=?", new String[]{jobID});
	database.close();

	notifyDataSetChanged();
}

public void setButtons(int position, ImageButton cmdBroadcastInfo, RelativeLayout relInfoContent){

	// The map must already hold an entry for every position. A missing key gives null, and
	// toString throws.
	String state = GlobalVariables.broadcastCellState.get(position).toString();

	//get the current issue			
	String theIssue = getCurrentIssue(getJobID(menuData.get(position)));
	String isPaused = getCurrentPausedStatus(getJobID(menuData.get(position)));

	//show the state taken from the global map
	if ("closed".equals(state)) {
		//close state
		relInfoContent.setVisibility(View.GONE);
		//check what issue the broadcast has
		if (isPaused.equals("0")){
			if (theIssue.equals("-")){
				cmdBroadcastInfo.setImageResource(R.drawable.broad_inf_orange);					//set the button active
			}else {
				cmdBroadcastInfo.setImageResource(R.drawable.broad_inf_yell);					//set the button active
			}
		}else {
			cmdBroadcastInfo.setImageResource(R.drawable.broad_inf_turq);
		}
	}else {
		//open state
		relInfoContent.setVisibility(View.VISIBLE);
		//check what issue the broadcast has
		if (isPaused.equals("0")){
			if (theIssue.equals("-")){
				cmdBroadcastInfo.setImageResource(R.drawable.broad_inf_orange_pressed);				//set the button inactive
			}else {
				cmdBroadcastInfo.setImageResource(R.drawable.broad_inf_yell_pressed);				//set the button inactive
			}
		}else {
			cmdBroadcastInfo.setImageResource(R.drawable.broad_inf_turq_pressed);	
		}

	}
}

}
