/*
 * Shows a lightbox for moving one job to a new date and time, filled from an Intent that carries
 * jobID, jobTitle, oldDate (dd/MM/yy) and oldTime (HH:mm). onCreateView parses those extras into
 * the theyear to theminuteOfHour fields through setDefaultTime. The nested time and date pickers
 * find this box by its tag, then read and overwrite those fields and the new-date and new-time
 * labels. Confirming copies the label texts into the the* strings and builds javaTime from the
 * numeric fields. If the schedule changed and is not in the past, it runs EditJobTask to send a
 * SOAP request; on a success reply the timelines are refreshed, the job's alarm is reset to
 * javaTime and cancelLightbox slides the box away.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class FragmentEditSchedule extends Fragment {

	 public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	 Context mContext;
	 /**
	  * Static; onCreateView takes it back from the arguments that FragmentEditSchedule(Intent)
	  * hands on, so a re-created box gets its job too. onCreateView and setDefaultTime read
	  * extras from it.
	  */
	 static Intent i;
	 View v;
	 /**
	  * SOAP action URI paired with METHOD_NAME; EditJobTask uses both when it calls the service.
	  */
	 String Reg_SOAP_ACTION = "http://service.example/EditAJobSchedule";
	 String METHOD_NAME = "EditAJobSchedule";
	 TextView lblToday;
	 TextView lblTomorrow;
	 TextView lblOther;
	 
	 /**
	  * The the* strings are set only in the confirm listener and then read by the background task,
	  * so they must be filled before execute is called.
	  */
	 String theEditor;
	 String theJobID;
	 String theOldDate;
	 String theOldTime;
	 String theNewDate;
	 String theNewTime;
	 String javaTime;
	 /**
	  * Numeric schedule parts with a four-digit year and a month from 1 to 12, as Joda counts
	  * them. setDefaultTime seeds them, the pickers change them, and confirm turns them into
	  * javaTime.
	  */
	 int theyear;
	 int themonthOfYear;
	 int thedayOfMonth;
	 int thehourOfDay;
	 int theminuteOfHour;

	 RelativeLayout relEditing;

	  /**
	   * A public no-argument constructor lets the framework re-create the fragment; the Intent
	   * then comes back from the arguments bundle.
	   */
	  public FragmentEditSchedule(){
	    	super();
	    }
	    /**
	     * Keeps the Intent both in the static field and in the arguments bundle, so onCreateView
	     * can recover it after re-creation.
	     */
	    public FragmentEditSchedule(Intent j) {
	 		super();
	 		i = j;
	 		Bundle args = new Bundle();
	 		args.putParcelable("intent", j);
	 		setArguments(args);
	 	}
	    public static final FragmentEditSchedule newInstance(String message)
	    {
	        return null;
	    }
	 
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
			// Must run before setDefaultTime and the extras reads below, because both use i.
			i = getArguments().getParcelable("intent");
			v = inflater.inflate(R.layout.activity_edit_job, container, false);
		    mContext = getActivity();
	           
		    lblToday = (TextView) v.findViewById(R.id.lblToday);
		    lblTomorrow = (TextView) v.findViewById(R.id.lblTomorrow);
		    lblOther = (TextView) v.findViewById(R.id.lblOther);
		    
		    // Called after the three labels are found because it colours them. It also seeds the
		    // numeric fields that the pickers and javaTime start from.
		    setDefaultTime();
	 
		    ImageButton cmdCloseBox = (ImageButton) v.findViewById(R.id.cmdCancel);
		    cmdCloseBox.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					closeLightbox();
				}
		    });
	 
		    relEditing = (RelativeLayout) v.findViewById(R.id.relEditing);
		    
		    final String jobID = i.getStringExtra("jobID");
		    final String jobName = i.getStringExtra("jobTitle");
		    final String oldDate = i.getStringExtra("oldDate");
		    final String oldTime = i.getStringExtra("oldTime");
		    
		    TextView txtJobTitle = (TextView) v.findViewById(R.id.txtJobTitle);
		    TextView txtOldDate = (TextView) v.findViewById(R.id.txtOldDate);
		    TextView txtOldTime = (TextView) v.findViewById(R.id.txtOldTime);
		    
		    txtJobTitle.setText(jobName);
		    txtOldDate.setText(oldDate);
		    txtOldTime.setText(oldTime);
		    
		    TextView txtEditDate = (TextView) v.findViewById(R.id.txtNewDate);
		    // Shows today's date first; the old date set further down replaces this text, so the
		    // box opens on the old date.
		    DateTime dateTime = new DateTime();
			DateTimeFormatter dtfOut = DateTimeFormat.forPattern("dd/MM/yy");
			txtEditDate.setText(dtfOut.print(dateTime));
			 
	        final TextView txtNewTime = (TextView) v.findViewById(R.id.txtNewTime);
	        txtNewTime.setOnClickListener(new OnClickListener(){
	            @Override
	            public void onClick(View v) {
	                // The time picker is a platform DialogFragment shown through the activity's
	                // framework FragmentManager, not the support one that holds this box.
	                DialogFragment newFragment = new TimePickerFragment(); 
	                newFragment.show(getActivity().getFragmentManager(), "timePicker");
	            }
	        });
	        
	        final TextView txtNewDate = (TextView) v.findViewById(R.id.txtNewDate);
	        txtNewDate.setOnClickListener(new OnClickListener(){
	            @Override
	            public void onClick(View v) {
	                DialogFragment newFragment = new DatePickerFragment(); 
	                newFragment.show(getActivity().getFragmentManager(), "datePicker");
	            }
	        });
		    
		    
		    // The new-date and new-time labels start as the old values, which match the numeric
		    // fields seeded by setDefaultTime, so an untouched box counts as unchanged.
		    txtNewDate.setText(oldDate);
		    txtNewTime.setText(oldTime);
	        
	        ImageButton cmdConfirm = (ImageButton) v.findViewById(R.id.cmdConfirm);
	        cmdConfirm.setOnClickListener(new OnClickListener(){
	            @Override
	            public void onClick(View v) {

			    	// The editor ID is fetched through CommonFunctions at the moment of
			    	// confirming.
			    	CommonFunctions cf = new CommonFunctions(getActivity());
			    	theEditor = cf.getUserID();
			    	theJobID = jobID;
			        theOldDate = oldDate;
			        theOldTime = oldTime;
			        theNewDate = txtNewDate.getText().toString();
			        theNewTime = txtNewTime.getText().toString();
			        
			    	
			        // javaTime comes from the numeric fields, not the label texts, so it reflects
			        // the last picker choice or else the old schedule; for example, hour 14 and
			        // minute 5 give a string ending in "14:05".
			        javaTime = constructJavaTime(theyear, themonthOfYear, thedayOfMonth, thehourOfDay, theminuteOfHour);
			    	
			    	// When both trimmed texts equal the old ones, nothing happens: pressing
			    	// confirm on an unchanged schedule neither sends a request nor shows a
			    	// message.
			    	if (!theOldDate.trim().equals(theNewDate.trim()) || !theOldTime.trim().equals(theNewTime.trim())){
			    		// Check that the new schedule is not in the past
			    		if (!isSetTimeDateAfter(javaTime))
			    		{
			    			// Show that the edit is in progress
			    			relEditing.setVisibility(View.VISIBLE);

			    			// The overlay stays visible until onPostExecute hides it or the box
			    			// closes.
			    			ConnProperties conProp = new ConnProperties();
			    			EditJobTask task = new EditJobTask();
			    	        task.execute(new String [] { conProp.WebResponse });
			    		}else
			    		{
			    	        Toast toast = Toast.makeText(mContext, "You cannot schedule a date that is before the present time. Please check your date and time and try again.", Toast.LENGTH_LONG);
			    	        toast.show();
			    		}
			    	}	    	
	            }
	        });
	        
	        
		    return v;
		  }
			 
			@Override
			public void onAttach(Activity activity) {
			    super.onAttach(activity);
			}
			 
		  /**
		   * Splits oldDate on '/' into day, month and two-digit year, adding 2000 to the year, and
		   * splits oldTime on ':' into hour and minute, so "14:30" gives 14 and 30. A missing part
		   * or non-numeric text throws from the array index or from Integer.valueOf. It then
		   * colours one of the Today, Tomorrow or Other labels black and greys the other two.
		   */
		  public void setDefaultTime()
		  {
			  // Intialise default date values
			  
			    String oldDate = i.getStringExtra("oldDate");
			    String oldTime = i.getStringExtra("oldTime");
			  
				String[] dateParts;
				dateParts = oldDate.split("/");
				theyear = Integer.valueOf(dateParts[2]) + 2000;
				themonthOfYear = Integer.valueOf(dateParts[1]);
				thedayOfMonth = Integer.valueOf(dateParts[0]);
				
				String[] timeParts;
				timeParts = oldTime.split(":");
				thehourOfDay = Integer.valueOf(timeParts[0]);
				theminuteOfHour = Integer.valueOf(timeParts[1]);
				
				// Update the label that will preview the date type
				
	  			if (isSelectedDateToday(thedayOfMonth, themonthOfYear, theyear))
		    	{
		    		lblToday.setTextColor(Color.BLACK);
		    		lblTomorrow.setTextColor(Color.LTGRAY);
		    		lblOther.setTextColor(Color.LTGRAY);

		    	}else if (isSelectedDateTomorrow(thedayOfMonth, themonthOfYear, theyear))
		    	{
		    		lblToday.setTextColor(Color.LTGRAY);
		    		lblTomorrow.setTextColor(Color.BLACK);
		    		lblOther.setTextColor(Color.LTGRAY);

		    	}else
		    	{
		    		lblToday.setTextColor(Color.LTGRAY);
		    		lblTomorrow.setTextColor(Color.LTGRAY);
		    		lblOther.setTextColor(Color.BLACK);
		    	}
		  }
		  
		    /**
		     * Returns true when the device's current time is later than javaTime, meaning the
		     * chosen schedule is already past; the confirm handler sends only when this is false.
		     * javaTime must match yyyy-MM-dd HH:mm or DateTime.parse throws. Because now carries
		     * seconds and milliseconds, a schedule in the current minute counts as past unless
		     * both are exactly zero.
		     */
		    public boolean isSetTimeDateAfter(String javaTime)
		    {
		    	boolean isAfter = false;
		    	
		    	// Create Joda times for the passed time
		    	DateTime cellDate = DateTime.parse(javaTime, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm"));

		    	// Create Joda time for current device time 
		    	DateTime todayDate = new DateTime();

		    	// Compare both times and return true if todayDate is afer CellDate
	            if (todayDate.isAfter(cellDate)) 
	            {
	            	isAfter = true;
	            }
		    	
		  	  	return isAfter;
		    }
			 
			 
		  /**
		   * Builds a DateTime in the default time zone and prints it as yyyy-MM-dd HH:mm, the
		   * format that isSetTimeDateAfter parses and that the server and the alarm receive. An
		   * invalid combination such as month 13 makes the DateTime constructor throw.
		   */
		  public String constructJavaTime(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minuteOfHour)
		  {
				DateTime dateTime = new DateTime(year, monthOfYear, dayOfMonth, hourOfDay, minuteOfHour);
				DateTimeFormatter dtfOut = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
				return dtfOut.print(dateTime);
		  }
		  
		  @Override
		    public void onActivityCreated(Bundle savedInstanceState){
		        super.onActivityCreated(savedInstanceState);
		    }
		  
			/**
			 * Compares by printing both dates as dd/MM/yy strings, so only the day, the month and
			 * the year modulo 100 count. The time of day is ignored, and a year given without its
			 * century, as onDateSet passes it, still matches.
			 */
			public boolean isSelectedDateToday(int day, int month, int year) 
		    {
		    	boolean isToday = false;
		    	DateTime chosenDate = new DateTime(year, month, day, 0, 0);
		    	DateTime today = new DateTime();
		    	DateTimeFormatter dtfOut = DateTimeFormat.forPattern("dd/MM/yy");
		    	String chosenStringDate = dtfOut.print(chosenDate);
		    	String todayStringDate = dtfOut.print(today);
		    	
		    	if (chosenStringDate.equals(todayStringDate))
		    	{
		    		isToday = true;
		    	}
		    	
		    	return isToday;
		    }
			
		    /**
		     * Uses the same string comparison against the device date plus one day, so Joda's
		     * plusDays handles month and year boundaries.
		     */
		    public boolean isSelectedDateTomorrow(int day, int month, int year) 
		    {
		    	boolean isTomorrow = false;
		    	DateTime chosenDate = new DateTime(year, month, day, 0, 0);
		    	DateTime tomorrow = new DateTime().plusDays(1);
		    	DateTimeFormatter dtfOut = DateTimeFormat.forPattern("dd/MM/yy");
		    	String chosenStringDate = dtfOut.print(chosenDate);
		    	String tomorrowStringDate = dtfOut.print(tomorrow);
		    	
		    	if (chosenStringDate.equals(tomorrowStringDate))
		    	{
		    		isTomorrow = true;
		    	}
		    	
		    	return isTomorrow;
		    }
			
		    /**
		     * Prints the date in dd/MM/yy, the same form as the oldDate extra, so on confirm the
		     * label text compares against oldDate.
		     */
		    public String normaliseDate(int day, int month, int year)
		    {
				DateTime dateTime = new DateTime(year, month, day, 0, 0);
				DateTimeFormatter dtfOut = DateTimeFormat.forPattern("dd/MM/yy");
				return dtfOut.print(dateTime);
		    }
		    
			/**
			 * Used after a successful edit. When the slide-up animation starts it removes the
			 * lightbox backdrop; when it ends it removes this fragment and asks the two timeline
			 * fragments held in GlobalVariables to reload.
			 */
			public void cancelLightbox()
			{
				// Load animation to fade out the box
				Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slideup_off_linear);
				animation.setAnimationListener(new AnimationListener() {
					public void onAnimationEnd(Animation arg0) {
						getActivity().getSupportFragmentManager().beginTransaction().remove(FragmentEditSchedule.this)
					    .commit();
						
						// Refresh the feed
				    	try
				    	{
				    		// Each refresh sits in its own try block, so a null or failing
				    		// timeline does not stop the other; exceptions are dropped.
				    		FragmentTimeline frag = GlobalVariables.timeline;
							frag.loadList(true, false);
							frag.refreshServerData();
				    	}catch(Exception e){
				    	}
				    	
						// Refresh the feed
						try
				    	{
							FragmentHTimeline frag = GlobalVariables.htimeline;
							frag.loadList(true, false);
							frag.refreshServerData();
				    	}catch(Exception e){
				    	}
			            
						
					}
					public void onAnimationRepeat(Animation arg0) {}
					public void onAnimationStart(Animation arg0) {
						GlobalVariables gv = new GlobalVariables();
						gv.removeBackOfLightBox(getActivity());
					}
				});
				// The animation runs on this fragment's root view, so the box must still have a
				// view when this is called.
				getView().startAnimation(animation);

			}
			 
			/**
			 * Used by the cancel button: the same backdrop removal on start and fragment removal
			 * on end as cancelLightbox, but with a slide-down animation and no timeline refresh.
			 */
			public void closeLightbox()
			{
				// Load animation to fade out the box
				Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slidedown_info); ;
				animation.setAnimationListener(new AnimationListener() {
					public void onAnimationEnd(Animation arg0) {
						getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slidedown_info, 0, R.anim.slidedown_info, 0)
					    .remove(FragmentEditSchedule.this).commit();
						
					}
					public void onAnimationRepeat(Animation arg0) {}
					public void onAnimationStart(Animation arg0) {
						GlobalVariables gv = new GlobalVariables();
						gv.removeBackOfLightBox(getActivity());
					}
				});
				getView().startAnimation(animation);

			}
		 
		 // The pickers are static, so the framework can re-create them; each finds the edit box it
		 // writes to by the tag the box is added with.
		 static FragmentEditSchedule shownBox(Activity activity) {
			 // Casts the activity to FragmentActivity and the tagged fragment to this class; the
			 // lookup gives null when no fragment is registered under "Call".
			 return (FragmentEditSchedule) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("Call");
		 }
		 
		 /**
		  * Opens at the box's current hour and minute and, on set, writes the HH:mm label and the
		  * numeric fields back into the box.
		  */
		 public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
		        @Override
		        public Dialog onCreateDialog(Bundle savedInstanceState) {
		        	FragmentEditSchedule box = shownBox(getActivity());
		        	int hour;
		        	int minute;
		        	
		        	hour = box.thehourOfDay;
		        	minute = box.theminuteOfHour;
		        	
		            // Create a new instance of TimePickerDialog and return it
		            return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
		        }
		        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		        	FragmentEditSchedule box = shownBox(getActivity());
		        	TextView txtNewTime = (TextView) box.v.findViewById(R.id.txtNewTime);
			        // The Calendar only serves to format with leading zeros, so hour 9 and minute
			        // 5 show as "09:05".
			        Calendar cal = Calendar.getInstance();
			        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
			        cal.set(Calendar.MINUTE, minute);
			        Date date = cal.getTime();
			        SimpleDateFormat HHMM = new SimpleDateFormat("HH:mm");
			        txtNewTime.setText(HHMM.format(date));
			        
					box.thehourOfDay = hourOfDay;
			        box.theminuteOfHour = minute;
		        }
		    }
		 
		 /**
		  * Opens on the box's current date and, on set, writes the dd/MM/yy label, recolours the
		  * Today, Tomorrow and Other labels and stores the date back into the box's fields.
		  */
		 public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{
			    @Override
			    public Dialog onCreateDialog(Bundle savedInstanceState) {
			    	FragmentEditSchedule box = shownBox(getActivity());
			    	int year;
			    	int month;
			    	int day;
			    	
			        year = box.theyear;
			        // Subtract 1 from the month value since joda time months start from 1 whereas Java DatePickerDialog starts from January being '0'
			        month = box.themonthOfYear - 1;
			        day = box.thedayOfMonth;

			        // Create a new instance of DatePickerDialog and return it
			        return new DatePickerDialog(getActivity(), this, year, month, day);
			    }

			    public void onDateSet(DatePicker view, int year, int month, int day){
					FragmentEditSchedule box = shownBox(getActivity());
					TextView txtNewDate = (TextView) box.v.findViewById(R.id.txtNewDate);
				    // Update maintained date objects
			        month++;
			        // The year loses its century here; the two-digit printing in normaliseDate and
			        // in the day checks gives the same text either way, and the century is added
			        // back when the year is stored.
			        year = year - 2000;
			        
					txtNewDate.setText(box.normaliseDate(day, month, year));
					if (box.isSelectedDateToday(day, month, year))
			    	{
			    		box.lblToday.setTextColor(Color.BLACK);
			    		box.lblTomorrow.setTextColor(Color.LTGRAY);
			    		box.lblOther.setTextColor(Color.LTGRAY);

			    	}else if (box.isSelectedDateTomorrow(day, month, year))
			    	{
			    		box.lblToday.setTextColor(Color.LTGRAY);
			    		box.lblTomorrow.setTextColor(Color.BLACK);
			    		box.lblOther.setTextColor(Color.LTGRAY);

			    	}else
			    	{
			    		box.lblToday.setTextColor(Color.LTGRAY);
			    		box.lblTomorrow.setTextColor(Color.LTGRAY);
			    		box.lblOther.setTextColor(Color.BLACK);
			    	}
			        
			        // Restores the four-digit year so constructJavaTime later gets a full year.
			        box.theyear = year + 2000;
			        box.themonthOfYear = month;
			        box.thedayOfMonth = day;
			        
			    }
			}
		    
		    //AsyncTask connecting to the server
	        public class EditJobTask extends AsyncTask<String, String, String> {
	 		   /**
	 		    * Runs off the main thread and reads the the* fields and javaTime set by the
	 		    * confirm handler. It sends them as named properties of a SOAP 1.1 request with the
	 		    * ksoap2 .NET flag and a 100000 ms timeout, and returns the response text, or null
	 		    * when the call throws.
	 		    */
	 		   @Override
	 		    protected String doInBackground(String... params) {
	 			  
	 			  String result = null;
	 			  
	 		      ConnProperties conProp = new ConnProperties();
	 		      SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME);
	 	    	  request.addProperty("editor", theEditor);
	 	    	  request.addProperty("jobID", theJobID);
	 	    	  request.addProperty("oldDate", theOldDate);
	 	    	  request.addProperty("oldTime", theOldTime);
	 	    	  request.addProperty("newDate", theNewDate);
	 	    	  request.addProperty("newTime", theNewTime);
	 	    	  request.addProperty("javaTime", javaTime);

		    	  SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		    	  envelope.setOutputSoapObject(request);
				  envelope.dotNet = true;
	 		      try {
	 		    	    HttpTransportSE androidHttpTransport = new HttpTransportSE(conProp.URL, 100000);
	 		    	    androidHttpTransport.call(Reg_SOAP_ACTION, envelope);
	 		    	    result = envelope.getResponse().toString();
	 		    	    
	 		    	    if (result == null)
	 		    	    {
	 		    	        Log.d("conn_error", "Result is NULL");
	 		    	    }
	 			   } catch(Exception e) {
	 				  e.printStackTrace();
	 	    	  }
 			   return result;
	 	    }
	 	    @Override
	 	    protected void onPostExecute(String result) {
	 	    	// A reply containing "1" counts as success and is tested first, so a reply such as
	 	    	// "13" is treated as success. A reply containing "3" but no "1" hides the overlay
	 	    	// and shows a server error. A null result throws on contains and lands in the
	 	    	// catch, which hides the overlay and shows the connection error.
	 	    	try
	 	    	{
		 	    	if (result.contains("1"))
		 	    	{
		 	    		
			    		Toast toast = Toast.makeText(mContext, "Job successfully edited!", Toast.LENGTH_LONG);
				        toast.show();
				        
						try
				    	{
				    		// Looks up fragment 1 of MainActivity and tries it as each timeline
				    		// type in turn; a failed cast or call is swallowed so the alarm and
				    		// close steps still run.
				    		FragmentTimeline frag = (FragmentTimeline) ((MainActivity) mContext).getSpecificFragment(1);
							frag.loadList(true, false);
							frag.refreshServerData();
				    	}catch(Exception e){
				    	}
						
						try
				    	{
				    		FragmentHTimeline frag = (FragmentHTimeline) ((MainActivity) mContext).getSpecificFragment(1);
							frag.loadList(true, false);
							frag.refreshServerData();
				    	}catch(Exception e){
				    	}

		    	        // Set notification on local device
		    	    	AlarmMan alm = new AlarmMan(mContext);
		    	    	// Cancels any alarm keyed by the job ID before setting one at the new
		    	    	// javaTime.
		    	    	alm.cancelAlarm(theJobID);
		    	    	alm.setAlarm(javaTime, theJobID);
		    	    	
		    	    	relEditing.setVisibility(View.GONE); 
		        			    	    	    	
		        	    // Close the fragment
		        		cancelLightbox();
		 	    	}else if (result.contains("3"))
		 	    	{
		 	    		relEditing.setVisibility(View.GONE);
		 	    		Toast toast = Toast.makeText(mContext, "An error occured at the server, please try again.", Toast.LENGTH_LONG);
					    toast.show();
		 	    	}
		 		    // Logs every reply that reaches this point, including replies that match
		 		    // neither case.
		 		    Log.i("Connection", result);
	 	    	}catch (Exception e)
	 	    	{
	 	    		relEditing.setVisibility(View.GONE);
	 		    	Toast toast = Toast.makeText(mContext, "Error connecting to the server, please try again.", Toast.LENGTH_LONG);
				    toast.show();
	 	    	}
	 	    }
	 	}
	     
}
