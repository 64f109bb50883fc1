/*
 * Binds semicolon-separated job records to rows of a scheduled-jobs list. Records whose first
 * field is "*" or "$" become toggle rows that ask the shared timeline screen to show or hide
 * history. Every other record fills a job card, tints it by whether its time is past, today or
 * later, and sets a reminder alarm when none is active. The card also gets its edit history from
 * the local database, looks up a street address for a shared GPS point, and opens call, map, edit,
 * delete and picture overlays. The delete path stores the job and editor in fields that
 * CancelJobTask later sends to the server.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * The list adapter for the job timeline. Each item must hold at least twelve ';' fields in this
 * order: job ID, "title:project", note, date, time, user ID, "first surname", address, "lat,long",
 * phone, alarm time as yyyy-MM-dd HH:mm, and image base.
 */
public class SpecialAdapterHTimeline extends ArrayAdapter<String> {
	
	/**
	 * These view fields hold the views of the most recently bound job row; getView overwrites them
	 * for each row, and loadList and GeocoderHandler read them straight afterwards.
	 */
	ListView lv;
	TextView txtAddress, txtNotifAddress;
	TextView txtlocationShared;
	View topLine;
	
	/**
	 * SOAP action and method name that CancelJobTask uses for the cancel call.
	 */
	String Reg_SOAP_ACTION = "http://jobs.example/CancelScheduledJob";
	String METHOD_NAME = "CancelScheduledJob";
	
	/**
	 * theJobID and theEditor are set by the delete click and read later by CancelJobTask, so that
	 * task uses whichever job was tapped for deletion last.
	 */
	String theEditor, theJobID, theMeetingTitle, theUserName, theJavaTime;
	
	/**
	 * Position of the first row found to be "today", kept so that this row still shows its top
	 * section when it is bound again.
	 */
	int pos = 0;
	
	Context mContext;
	ArrayList<String> menuData;
	
	private int[] colors = new int[] { Color.parseColor("#F0F0F0"), Color.parseColor("#D2E4FC") };
	
	public SpecialAdapterHTimeline(Context context, int layoutResourceId, ArrayList<String> data) 
	{
		super(context, layoutResourceId, data);
		
		mContext = context;
		menuData = data;
		
		// Resets the shared "today" counter, so that the first row bound by this adapter that
		// falls on today becomes the highlighted one.
		GlobalVariables.todayCount = 0;
	}

	@Override
    public View getView(final int position, View convertView, ViewGroup parent) 
	{
		// Inflates all three layouts for every call and does not reuse convertView; the one that
		// suits the record becomes the returned row.
		LayoutInflater mInflater = ((Activity) mContext).getLayoutInflater();
		View row =  mInflater.inflate(R.layout.row_handy_event, parent, false);
		View showRow =  mInflater.inflate(R.layout.row_show_history, parent, false);
		View hideRow =  mInflater.inflate(R.layout.row_hide_history, parent, false);
		
		// Only the first field is read here: a marker record such as "*" splits into just ["*"],
		// so the job-field getters must not be called on it.
		String cellKind = getJobID(menuData.get(position));
		
		if (cellKind.equals("*"))
		{
			row = showRow;
			
			ImageButton cmdChange = (ImageButton) row.findViewById(R.id.imageButton1);
			cmdChange.setOnClickListener(new View.OnClickListener() 
			{	
				@Override
				public void onClick(View v) 
				{	
					// The show-history row tells the timeline to switch its list; the hide row
					// below passes the opposite pair of flags.
					GlobalVariables.htimeline.changeListView(false, true);
				}
			});
		}
		else if (cellKind.equals("$"))
		{
			row = hideRow;
			
			ImageButton cmdChange = (ImageButton) row.findViewById(R.id.imageButton1);		
			cmdChange.setOnClickListener(new View.OnClickListener() 
			{	
				@Override
				public void onClick(View v) 
				{	
					GlobalVariables.htimeline.changeListView(true, false);	
				}
			});
		}
		else
		{
			// A normal job card; the fields listed in the class comment are read from the record
			// one at a time.
			topLine = row.findViewById(R.id.View03);
			TextView txtJobID = (TextView) row.findViewById(R.id.txtJobID);
			TextView txtName = (TextView) row.findViewById(R.id.txtMeetingTitle);
			TextView txtNote = (TextView) row.findViewById(R.id.txtNote);
			TextView txtWhen = (TextView) row.findViewById(R.id.txtWhen);
			TextView txtTime = (TextView) row.findViewById(R.id.txtTime);
			TextView txtUserID = (TextView) row.findViewById(R.id.txtHandymanID);
			TextView txtUserName = (TextView) row.findViewById(R.id.txtHSchedHandymanName);
			// Stored in a field rather than a local so that a GeocoderHandler built during this
			// call captures this row's address view.
			txtAddress = (TextView) row.findViewById(R.id.txtNotifAddress);
			TextView txtPhone = (TextView) row.findViewById(R.id.txtPhoneNo);
			TextView txtGPSLocation = (TextView) row.findViewById(R.id.txtGPSLocation);
			TextView txtSurname = (TextView) row.findViewById(R.id.txtHSchedSurname);
			ImageView avatar = (ImageView) row.findViewById(R.id.imgHandymanPic);
			
			txtlocationShared = (TextView) row.findViewById(R.id.txtlocationShared);
			TextView txtInfo = (TextView) row.findViewById(R.id.txtInfo);
			TextView txtCellType = (TextView) row.findViewById(R.id.txtCellType);
			
			RelativeLayout relCellTop = (RelativeLayout) row.findViewById(R.id.relativeLayout1);
			RelativeLayout relTodayBadge = (RelativeLayout) row.findViewById(R.id.RelativeLayout02);
			
			ImageView imageView30 = (ImageView) row.findViewById(R.id.imageView30);
			ImageView imageView10 = (ImageView) row.findViewById(R.id.imageView10);
			
			RelativeLayout relNotes = (RelativeLayout) row.findViewById(R.id.relNotes);
	
			// The image URL is the twelfth field with ".png" added; it is declared final because
			// the avatar click handler reuses it.
			final String imgURL = getImageURL(menuData.get(position));
			CommonFunctions.showContactImage(mContext, avatar, imgURL);
			
			// Stored in a field so that loadList, called at the end of this branch, fills this
			// row's nested edit list.
			lv = (ListView) row.findViewById(R.id.lstEdits);
			
		    txtJobID.setText(getJobID(menuData.get(position)));
			txtName.setText(getName(menuData.get(position)));
			txtInfo.setText(getProject(menuData.get(position)));
			txtNote.setText(getNote(menuData.get(position)));
			txtWhen.setText(getDate(menuData.get(position)));
			txtTime.setText(getTime(menuData.get(position)));
			txtUserID.setText(getUserID(menuData.get(position)));
			txtUserName.setText(getUserName(menuData.get(position)));
			txtAddress.setText(getAddress(menuData.get(position)));
			txtPhone.setText(getPhone(menuData.get(position)));
			txtGPSLocation.setText(getLocation(menuData.get(position)));
			txtSurname.setText(getSurname(menuData.get(position)));
			
			String gpsLocation = getLocation(menuData.get(position));
			// getAddress turns a blank field into the "Determining..." placeholder, which is then
			// tested below to decide whether to geocode.
			String add = getAddress(menuData.get(position)).trim();
			
			//Logic to set text colour
			if (txtAddress.getText().toString().equals("Address withheld"))
			{
				txtAddress.setTextColor(Color.GRAY);
				txtAddress.setTypeface(null, Typeface.ITALIC);
			}
			else
			{
				txtAddress.setTextColor(Color.BLACK);
				txtAddress.setTypeface(null, Typeface.NORMAL);
			}
			
			//Location sharing logic
			if (gpsLocation.trim().equals("0000000000000,000000000000") || gpsLocation.trim().equals("-"))
			{
				//No location shared
				txtlocationShared.setVisibility(View.GONE);

			}
			else
			{
				txtlocationShared.setText("A GPS Location has been shared for this job. Please use the blue button below to view the location in Google Maps.");
				txtlocationShared.setVisibility(View.VISIBLE);
				
				if (add.equals("Determining shared location address...") || add.equals("-"))
				{
					// Starts a reverse lookup only when the shared point has no usable address
					// yet, that is a blank field or "-"; the result later replaces this row's
					// address text.
					loadAddress(gpsLocation);

				}
			}
			
			String note = getNote(menuData.get(position));
			// The literal string "null" counts as no note too, so the notes block is hidden both
			// for blank text and for that value.
			if (note.trim().isEmpty() || note.equals("null"))
			{
				relNotes.setVisibility(View.GONE);
			}

			
			//Set the alarm
			theJavaTime = getJavaTime(menuData.get(position));
			
			// Reminders are only set for jobs that are not past; an unparseable time counts as
			// "normal", so it reaches this block as well.
			if (!determineCellType(theJavaTime).equals("past"))
			{
				AlarmMan alm = new AlarmMan(mContext);

				String theJobID = getJobID(menuData.get(position)); 
				
				// Skips the alarm once the alarm moment has passed or when AlarmMan already
				// reports one for this job ID, so re-binding a row does not add a second one.
				if (isNowAfterAlarmWentOff(theJavaTime) || alm.isAlarmActive(theJobID)) {
					
					// Dont make alarm
				}
				else
				{
					alm.setAlarm(theJavaTime, getJobID(menuData.get(position)));
				}
			}
			
			ImageButton cmdCall = (ImageButton) row.findViewById(R.id.cmdCall);
			ImageButton cmdLocation = (ImageButton) row.findViewById(R.id.cmdLocation);
			ImageButton cmdEdit = (ImageButton) row.findViewById(R.id.cmdEdit);
			ImageButton cmdDelete = (ImageButton) row.findViewById(R.id.cmd_delete);

			// determineCellType is evaluated again for each branch; the result decides background,
			// badge and text colours, and for "past" it also locks the edit and delete buttons.
			if (determineCellType(theJavaTime).equals("today"))
			{
				relCellTop.setBackgroundResource(R.drawable.blackborderorangeinside);
				relTodayBadge.setVisibility(View.VISIBLE);
				txtName.setTextColor(Color.WHITE);
				
				// todayCount is shared and is only reset in the constructor, so the first "today"
				// row bound after construction is recorded in pos and later "today" rows go to the
				// else branch.
				if (GlobalVariables.todayCount == 0)
				{
					relCellTop.setVisibility(View.VISIBLE);
					
					GlobalVariables.todayCount ++;
					pos = position;
				}
				else
				{
					int height = mContext.getResources().getDimensionPixelOffset( R.dimen.padding_dp);
					RelativeLayout relCell = (RelativeLayout) row.findViewById(R.id.relCell);
					
					if (pos != position)
					{
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
						params.setMargins(0,0,0,0);
						params.addRule(RelativeLayout.ALIGN_BOTTOM, relCell.getId());
						params.addRule(RelativeLayout.ALIGN_TOP, relCell.getId());
					}
					else
					{
						// The recorded first "today" row is bound again, for example after
						// scrolling, so its top section is shown once more.
						relCellTop.setVisibility(View.VISIBLE);
					}
				}
			}
			else if (determineCellType(theJavaTime).equals("normal"))
			{
				relCellTop.setBackgroundResource(R.drawable.blackbordergreyinside);
				relTodayBadge.setVisibility(View.GONE);
				txtName.setTextColor(Color.BLACK);
			}
			else if (determineCellType(theJavaTime).equals("past"))
			{
				relCellTop.setBackgroundResource(R.drawable.blackbordergreyinside);
				relTodayBadge.setVisibility(View.GONE);
				txtName.setTextColor(Color.GRAY);
				txtWhen.setTextColor(Color.GRAY);
				txtTime.setTextColor(Color.GRAY);
				cmdEdit.setImageResource(R.drawable.shed_edit_grey);
				cmdDelete.setImageResource(R.drawable.shed_delete_gray);
				cmdDelete.setEnabled(false);
				cmdDelete.setFocusable(false);
				cmdEdit.setEnabled(false);
				cmdEdit.setFocusable(false);
				// Stores "past" in a view so that the edit and delete handlers can check it even
				// though the buttons are already disabled.
				txtCellType.setText("past");
			}
			
			cmdCall.setOnClickListener(new View.OnClickListener() 
			{	
				@Override
				public void onClick(View v) 
				{
					Intent i = new Intent();
					// Name, phone and image come from the record at this row's position when the
					// button is tapped; the "-" extras mark the call as going to a user with no
					// company or job attached.
					i.putExtra("name", getUserName(menuData.get(position))+ " " + getSurname(menuData.get(position)));
					i.putExtra("phone", getPhone(menuData.get(position)));
					i.putExtra("callTo", "user");
					i.putExtra("company", "-");
					i.putExtra("calledID", "-");
					i.putExtra("jobID", "-");
					i.putExtra("imageURL", getImageURL(menuData.get(position)));
					i.putExtra("layer", "1");

					GlobalVariables gv = new GlobalVariables();
					gv.showBackOfLightBox(mContext);
					FragmentManager fragmentManager = ((MainActivity) mContext).getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					FragmentCallHandyman fragCall = new FragmentCallHandyman(i);
					fragmentTransaction.setCustomAnimations(R.anim.slideup_info, R.anim.slidedown_info, R.anim.slideup_info, R.anim.slidedown_info);
					fragmentTransaction.add(R.id.relFragChild, fragCall, "Call" );
					fragmentTransaction.commit();
				}
			});
			
			cmdLocation.setOnClickListener(new View.OnClickListener() 
			{	
				@Override
				public void onClick(View v) 
				{
					// Reads the coordinates from the row's text view, which getView filled from
					// the ninth field.
					String gpsLocation = txtGPSLocation.getText().toString().trim(); //Get the GPSLocation
					Intent i = new Intent();
					
					if (gpsLocation.trim().equals("0000000000000,000000000000") || gpsLocation.trim().equals("-"))
					{
						//No GPS location shared. Try to use the Address location.
						i.putExtra("type", "Address");
						// With no shared point, the overlay gets a maps query URL built from the
						// address text instead; the "type" extra tells it which of the two it
						// received.
						i.putExtra("gpsLocation", "http://maps.google.co.in/maps?q="+getAddress(menuData.get(position)).trim());
					}
					else
					{
						i.putExtra("type", "GPS");
						i.putExtra("gpsLocation", gpsLocation);
					}
						
					GlobalVariables gv = new GlobalVariables();
					gv.showBackOfLightBox(mContext);
					FragmentManager fragmentManager = ((MainActivity) mContext).getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					FragmentGPSWarning fragCall = new FragmentGPSWarning(i);
					fragmentTransaction.setCustomAnimations(R.anim.slideup_info, R.anim.slidedown_info);
					fragmentTransaction.add(R.id.relFragChild, fragCall, "Call" );
					fragmentTransaction.commit();
				}
			});
			
			cmdEdit.setOnClickListener(new View.OnClickListener() 
			{	
				@Override
				public void onClick(View v) 
				{
					// The edit overlay gets the job ID, title, date and time as shown in this row,
					// so it can present them as the old schedule.
					if (!txtCellType.getText().toString().equals("past"))
					{
						Intent i = new Intent();
						i.putExtra("jobID", txtJobID.getText().toString().trim());
						i.putExtra("jobTitle", txtName.getText().toString().trim());
						i.putExtra("oldDate", txtWhen.getText().toString().trim());
						i.putExtra("oldTime", txtTime.getText().toString().trim());
						
						GlobalVariables gv = new GlobalVariables();
						gv.showBackOfLightBox(mContext);
						FragmentManager fragmentManager = ((MainActivity) mContext).getSupportFragmentManager();
						FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						FragmentEditSchedule fragCall = new FragmentEditSchedule(i);
						fragmentTransaction.setCustomAnimations(R.anim.slideup_info, R.anim.slidedown_info, R.anim.slideup_info, R.anim.slidedown_info);
						fragmentTransaction.add(R.id.relFragChild, fragCall, "Call" );
						fragmentTransaction.commit();
					}
				}
			});
			
			cmdDelete.setOnClickListener(new View.OnClickListener() 
			{	
				@Override
				public void onClick(View v) 
				{
					if (!txtCellType.getText().toString().equals("past"))
					{
						// These fields are what CancelJobTask sends, so they must be set before
						// the dialog can start a cancellation.
						theJobID = txtJobID.getText().toString().trim();
						
						CommonFunctions cf = new CommonFunctions(mContext);
						theEditor = cf.getUserID();
						
						Intent i = new Intent();
						i.putExtra("action", "delete_schedule");
						i.putExtra("jobID", theJobID);
						i.putExtra("theEditor", theEditor);
						i.putExtra("layer", "1");

						GlobalVariables gv = new GlobalVariables();
						gv.showBackOfLightBox(mContext);
						FragmentManager fragmentManager = ((MainActivity) mContext).getSupportFragmentManager();
						FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						// The confirmation dialog receives this adapter, so that it can reach
						// CancelJobTask and deleteScheduledJob.
						FragmentYesNoDialog fragPersonView = new FragmentYesNoDialog(i, SpecialAdapterHTimeline.this);
						fragmentTransaction.add(R.id.relFragChild, fragPersonView, "Dialog" );
						fragmentTransaction.commit();
					}
				}
			});			
			
			avatar.setOnClickListener(new View.OnClickListener() 
			{	
				@Override
				public void onClick(View v) 
				{
					Intent i = new Intent();
					i.putExtra("imageURL", imgURL);
					i.putExtra("name", getUserName(menuData.get(position)) + " " + getSurname(menuData.get(position)));
					i.putExtra("title", "");
					
					FragmentManager fragmentManager = ((MainActivity) mContext).getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					FragmentImageViewer fragImg = new FragmentImageViewer(i);
					fragmentTransaction.add(R.id.relFragChild, fragImg, "View" );
					fragmentTransaction.commit();
				}
			});

			// These fields are overwritten for every bound job row and are not read anywhere in
			// this class.
			theMeetingTitle = getName(menuData.get(position));
			theUserName = getUserName(menuData.get(position));
			
			// Must run after lv and topLine are set above for this row, because loadList fills and
			// sizes that nested list.
			loadList(getJobID(menuData.get(position)));
		}

		return row;
	}
	
	private String getJobID(String fullString)
	{
		String[] parts = fullString.split(";");
		
		return parts[0];
	}
	
	private String getName(String fullString)
	{
		String[] parts = fullString.split(";");
		
		// Takes the text before the first ':' of the second field, e.g. "Fix tap:Kitchen" gives
		// "Fix tap".
		return parts[1].split(":")[0];
	}
	
	/**
	 * Returns the part after ':' in the second field, or the title when that part is "-". "Fix
	 * tap:-" gives "Fix tap"; "Fix tap" or "Fix tap:" has no second part, so the index error is
	 * caught and "" is returned.
	 */
	private String getProject(String fullString)
	{
		String[] parts = fullString.split(";");
		String[] projectDetails = parts[1].split(":");
		String project;
		try
		{
			project = projectDetails[1];
			
			if (project.trim().equals("-"))
			{
				project = projectDetails[0];
			}
		}
		catch (Exception e)
		{
			project = "";
		}
		
		return project;
	}
	
	private String getNote(String fullString)
	{
		String[] parts = fullString.split(";");
		
		return parts[2];
	}

	private String getDate(String fullString)
	{
		String[] parts = fullString.split(";");
		
		return parts[3];
	}
	
	private String getTime(String fullString)
	{
		String[] parts = fullString.split(";");
		
		return parts[4];
	}
	
	private String getUserID(String fullString)
	{
		String[] parts = fullString.split(";");
		
		return parts[5];
	}
	
	private String getUserName(String fullString)
	{
		String[] parts = fullString.split(";");
		// Splits the seventh field on single spaces; "Ann Lee" gives "Ann".
		String[] fullName = parts[6].split(" ");
		
		return fullName[0];
	}
	
	/**
	 * Returns the second space-separated word of the seventh field: "Ann Lee" gives "Lee", "Ann
	 * Marie Lee" gives "Marie", and "Ann" hits the caught index error and gives "".
	 */
	private String getSurname(String fullString)
	{
		String[] parts = fullString.split(";");
		String[] fullName = parts[6].split(" ");
		String surname = "";
		try
		{
			surname = fullName[1];
		}
		catch (Exception e)
		{
			
		}
	
		
		return surname;
	}
	
	private String getAddress(String fullString)
	{
		String[] parts = fullString.split(";");
		String add = parts[7];
		
		// A blank address is replaced by the placeholder text that getView checks to start a
		// reverse lookup.
		if (add.trim().equals(""))
		{
			add = "Determining shared location address...";
		}
		
		return add;
	}
	
	private String getPhone(String fullString)
	{
		String[] parts = fullString.split(";");
		
		return parts[9];
	}
	
	private String getLocation(String fullString)
	{
		String[] parts = fullString.split(";");
		
		return parts[8];
	}
	
	private String getJavaTime(String fullString)
	{
		String[] parts = fullString.split(";");
		
		return parts[10];
	}
	
	/**
	 * "abc" in the twelfth field gives "abc.png". String.split drops trailing empty fields, so
	 * this field must not be empty or the index is missing.
	 */
	private String getImageURL(String fullString)
	{
		String[] parts = fullString.split(";");
		
		return parts[11] + ".png";
	}

	/**
	 * Reads the stored edits of one job from tblEdits in insertion order and binds them to the
	 * current row's nested list. Any database error is swallowed and leaves the list empty.
	 */
	private void loadList(String theJobID) {
				
		//Create an object to hold all the names on the table
		ArrayList<String> editList = new ArrayList<String>();
		
		//Connect to the local database
		DBHelper h = new DBHelper(mContext);
		SQLiteDatabase db = h.getReadableDatabase();
		
		try
		{
			//Create a Cursor object to run a SELECT query
			Cursor c = db.rawQuery("SELECT * FROM tblEdits WHERE jobID = ? ORDER BY _id ASC", new String[] {theJobID});
			
			//Start at the first record
			c.moveToFirst();
		    // Each edit becomes "oldTime;oldDate;editor;wasDateChanged;wasTimeChanged", taken from
		    // columns 1, 2, 8, 9 and 10 of the table, the format the nested adapter receives.
		    while (c.isAfterLast() == false) 
		    {	    
		    	String oldTime = c.getString(1);
		    	String oldDate = c.getString(2);
		    	String editor = c.getString(8);
		    	String wasDateChanged = c.getString(9);
		    	String wasTimeChanged = c.getString(10);
		    	
		    	editList.add(oldTime + ";" + oldDate + ";" + editor + ";" + wasDateChanged + ";" + wasTimeChanged);
	         
		    	c.moveToNext();
	      	} 
		    
		    	c.close();
		    	db.close();
		}
		catch (Exception ex)
		{
	
		}

		//Set the Adapter
		SpecialAdapterEdits arrayAdapter = new SpecialAdapterEdits(
				mContext, 
				android.R.layout.simple_list_item_1, 
				editList);
		
		arrayAdapter.notifyDataSetChanged();
	
		//Attach the adapter to the List View
		lv.setAdapter(arrayAdapter);
		
		// The divider line above the edits is shown only when the job has at least one edit.
		if (editList.size()==0)
		{
			topLine.setVisibility(View.GONE);
		}
		else
		{
			topLine.setVisibility(View.VISIBLE);
		}
		
		// The nested list sits inside a row of the outer list, so it is given the full height of
		// its items instead of scrolling on its own.
		setListViewHeightBasedOnItems(lv);
	}
	
	/**
	 * Sets a ListView's height to the sum of its item and divider heights. It returns false, and
	 * changes nothing, when no adapter is attached.
	 */
	public static boolean setListViewHeightBasedOnItems(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter(); 
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount(); 

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                // Builds each item view from the adapter with no recycled view, only to measure
                // it.
                View item = listAdapter.getView(itemPos, null, listView);
                // measure(0, 0) passes UNSPECIFIED specs with size 0, so each item reports the
                // height it wants.
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers; an empty list has none.
            int totalDividersHeight = listView.getDividerHeight() * 
                    Math.max(numberOfItems - 1, 0);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // For example, three items of 40 px with 2 px dividers give 120 + 2 * 2 = 124 px; one
            // item adds no divider, and an empty list gets 0.
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();

            return true;

        } else {
            return false;
        }

    }
	
	/**
	 * Sends the cancel request for theJobID on behalf of theEditor off the main thread, then
	 * reports the outcome and removes the job from the local database on success.
	 */
	public class CancelJobTask extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... params) 
		{
			// Create SoapObject object & add the property editor and jobID
			String result = null;
			
			ConnProperties conProp = new ConnProperties();
			// The request uses the namespace and URL from ConnProperties plus this adapter's
			// method name, with "editor" and "jobID" as properties.
			SoapObject request = new SoapObject( conProp.NAMESPACE, METHOD_NAME );
			request.addProperty ("editor", theEditor);
	    	request.addProperty ("jobID", theJobID); 
	    	
	    	//Create Envelope
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope( SoapEnvelope.VER11 );
			envelope.setOutputSoapObject( request );
			// A SOAP 1.1 envelope in .NET mode, so the request is encoded the way a .NET service
			// expects.
			envelope.dotNet = true;

			try 
			{
				// The second argument is the transport timeout, 100000 ms.
				HttpTransportSE androidHttpTransport = new HttpTransportSE(conProp.URL, 100000);
				androidHttpTransport.call( Reg_SOAP_ACTION, envelope );
				
				// Any failure in the call or in reading the response is printed and leaves result
				// null.
				result = envelope.getResponse().toString();

				if (result == null)
					Log.d("conn_error", "Result is NULL");
				} 
			catch (Exception exception) 
			{
				exception.printStackTrace();
			}

			return result;
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			try
			{
				// The response text is matched by content: one that contains "1" counts as
				// success, and otherwise one that contains "3" counts as a server error. Any other
				// text only gets logged.
				if(result.contains("1"))
				{
					//Success
					
					//Delete the schedule to refresh the view
					deleteScheduledJob(theJobID);
					
					Toast toast = Toast.makeText(mContext,"Job successfully Cancelled! The other party has been notified.", Toast.LENGTH_LONG);
					toast.show();		
				}
				else if (result.contains("3"))
				{
					//Error
					Toast toast = Toast.makeText(mContext,"An error occured at the server, please try again.", Toast.LENGTH_LONG);
					toast.show();
				}	

				Log.i("Connection", result);
			}
			catch (Exception e)
			{
				// A null result makes the contains call throw, so a failed call ends up here and
				// shows the connection error.
				Toast toast = Toast.makeText(mContext,"Error connecting to the server, please try again.", Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}
	
	/**
	 * Removes the job from tblConfirmedJobs by its _id and asks the list to redraw. It does not
	 * change this adapter's record list.
	 */
	public void deleteScheduledJob(String jobID)
	{
		DBHelper h = new DBHelper(mContext);
		SQLiteDatabase db = h.getReadableDatabase();
		
		ContentValues content = new ContentValues();
		content.put("_id", "0");
		
		// delete matches rows whose _id equals the given job ID, so no row is removed when none
		// matches.
		db.delete("tblConfirmedJobs", "_id=?", new String[] {jobID});
		
		db.close();
		
		notifyDataSetChanged();
	}
	
	/**
	 * Classifies a yyyy-MM-dd HH:mm time as "past", "today" or "normal". If it is now 14:00, 09:00
	 * today gives "past", 18:00 today gives "today", and any time on a later day gives "normal".
	 * An unparseable string also gives "normal".
	 */
	public String determineCellType(String cellTimeString)
	{
		String theType = "normal";
		
		try
		{
			DateTime dateTime = new DateTime();
			DateTime cellDate = DateTime.parse(cellTimeString, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm"));
			
		    DateTimeFormatter dtfOut = DateTimeFormat.forPattern("yyyy-MM-dd");
		    String todayDateString = dtfOut.print(dateTime);
			
		    // Compares the calendar dates as yyyy-MM-dd text in the default time zone, so any time
		    // on today's date goes into the "today" branch first.
		    if (todayDateString.equals(dtfOut.print(cellDate).trim()))
		    {		    	
		    	theType = "today";
		    	
				// Even on today's date, a time that has already passed is "past", so "today" only
				// ever means later today.
				if (cellDate.isBeforeNow())
				{
					theType = "past";
				}
		    }
		    else if (cellDate.isBeforeNow())
			{
				theType = "past";
			}
		    else
		    {
		    	theType = "normal";
		    }
		}
		catch (Exception e)
		{
		}
		
		return theType;
	}
	
	/**
	 * True once the moment one hour before the given time has been reached. For a job at 18:00, it
	 * returns false at 16:30 and true at 17:30. An unparseable time makes the parse throw.
	 */
	public boolean isNowAfterAlarmWentOff(String alarmTime)
	{
		// The alarm goes off one hour before the scheduled time
		DateTime alarm = DateTime.parse(alarmTime, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm"));
		// Moves the job time back one hour to get the alarm moment.
		alarm = alarm.minusHours(1);

	    if (alarm.isAfterNow()) //If the alarm is in the future
	    {
	    	return false;
	    }
	    else
	    {
	    	return true;
	    }
	}
	
	/**
	 * Expects "lat,long" in decimal degrees, e.g. "12.5,-3.25", and throws on a missing comma or a
	 * non-numeric part.
	 */
	public void loadAddress(String gpsLocation)
	{
		//Tokenize
		String[] locationComponents = gpsLocation.split(",");
		String lat = locationComponents[0];
		Double latitude = Double.valueOf(lat);
		String longit = locationComponents[1];
		Double longitude = Double.valueOf(longit);

		LocationAddress locationAddress = new LocationAddress();
		// The handler is created here, on the thread that runs getView, so it captures that row's
		// address view and its messages are handled on that thread.
		locationAddress.getAddressFromLocation(latitude, longitude, mContext, new GeocoderHandler());
	}
	
	/**
	 * Receives the reverse lookup result and writes it into the address view captured when the
	 * handler was created, not into whatever row the txtAddress field points to later.
	 */
	private class GeocoderHandler extends Handler 
	{
		// The address view of the row whose lookup this is, taken when getView starts it.
		final TextView txtAddress = SpecialAdapterHTimeline.this.txtAddress;
		
	    @Override
	    public void handleMessage(Message message) 
	    {
	        String locationAddress;
	        // Only message code 1 carries an address, under the bundle key "address"; any other
	        // code clears the text.
	        switch (message.what) 
	        {
	        case 1:
	            Bundle bundle = message.getData();
	            locationAddress = bundle.getString("address");
	            break;
	        default:
	            locationAddress = null;
	        }
	        
	        // Setting null leaves the address view empty, which replaces the placeholder text.
	        txtAddress.setText(locationAddress);
	    }
	}
}
