/*
 * Shows the settings screen for the user stored in tblUserDetails: profile picture, name, company,
 * rating bars, an online/offline switch, a handyman/user mode switch, and buttons that slide other
 * fragments into the relFragChild container. Profile fields, online status and current user type
 * are read from and written to local SQLite tables through DBHelper, and each helper opens and
 * closes its own database. Ratings come from a SOAP call in GetRatingsTask, which onCreateView
 * starts once it has the user ID. Status is shared with other code through a static field on
 * GlobalVariables. Changing either the status or the mode stores the new value, shows a transition
 * fragment and restarts the whole app after 2.5 seconds.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class FragmentHSettings extends Fragment {

	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	/**
	 * Root view from onCreateView; onResume, loadImage and onPostExecute find their views through
	 * it, so they must not run before it is set.
	 */
	View v;
    RatingBar ratRating,ratService,ratValue,ratQuality;
    /**
     * The rating strings are filled from the semicolon-separated SOAP reply; handymanID comes from
     * tblUserDetails and is sent as the request parameter.
     */
    String rating,service,value,quality,qualifications,languages,handymanID;
    /**
     * Set in onAttach and used as the context for every database helper, fragment transaction and
     * the restart alarm.
     */
    Activity mActivity;
	String name,company;
	TextView txtHandymanName,txtHandymanCompany;
	/**
	 * SOAP action and method name that GetRatingsTask uses for the ratings request.
	 */
	String Reg_SOAP_ACTION = "http://handymeninfo.com/GetHandymanAttributes";
	String METHOD_NAME = "GetHandymanAttributes";
    String Reg_SOAP_ACTION2 = "http://handymeninfo.com/PostFeedback";
	String METHOD_NAME2 = "PostFeedback";
	boolean isAvailabilityShown=false;
	boolean isChangeTypeShown=false;
	/**
	 * True when tblCurrentUserType holds "user"; onResume sets it from the database, the two mode
	 * icons change it, and initIcons draws from it.
	 */
	boolean isUser=false;
	ImageButton cmdSetStatus;
	RelativeLayout relUserFunctions,relStatusBar;
	TextView txtStatusBarText,txtOnlineStatus;
	private SQLiteDatabase database;
	TextView redText;
	ImageView imgHandyman,imgUser;
	String imgURL,onlineStatus,phone;
	
	   
	/**
	 * Puts the message into a one-entry arguments bundle, which onCreateView reads back.
	 */
	public static final FragmentHSettings newInstance(String message)
	{
		FragmentHSettings f = new FragmentHSettings();
	    Bundle bdl = new Bundle(1);
	    bdl.putString(EXTRA_MESSAGE, message);
	    f.setArguments(bdl);
	    return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {

        String message = getArguments().getString(EXTRA_MESSAGE);
        v = inflater.inflate(R.layout.frag_hsettings, container, false);
        TextView txtMarquee = (TextView)v.findViewById(R.id.txtMarquee);
        // A TextView only scrolls as a marquee while it is selected, so it is selected here.
        txtMarquee.setSelected(true);
        // The ID must be read before execute, because doInBackground sends it; getUserID needs
        // mActivity, which onAttach has already set.
        handymanID = getUserID();
        GetRatingsTask task = new GetRatingsTask();
        task.execute(new String[] {});
        
        redText=(TextView)v.findViewById(R.id.textView);
        // The warning stays hidden unless onPostExecute finds the handyman is marked as new.
        redText.setVisibility(View.GONE);
                       
        ImageButton cmdFeedBack=(ImageButton)v.findViewById(R.id.cmdFeedback);
        cmdFeedBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
               // Dims the backdrop, then adds the feedback fragment on top of relFragChild; add
               // keeps this fragment alive underneath.
               GlobalVariables gv=new GlobalVariables();
               gv.showBackOfLightBox(mActivity);
               FragmentManager fragmentManager = ((MainActivity) mActivity).getSupportFragmentManager();
       		   FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
       		   FragmentFeedback fragPersonView = new FragmentFeedback();
               fragmentTransaction.setCustomAnimations(R.anim.slideup_info, R.anim.slidedown_info,R.anim.slideup_info,R.anim.slidedown_info);
               fragmentTransaction.add(R.id.relFragChild, fragPersonView,"Feedback");
               fragmentTransaction.commit();
			}
		});
        
        ImageButton cmdEditProfile=(ImageButton)v.findViewById(R.id.cmdEditProfile);
        cmdEditProfile.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Puts this fragment in a shared static field before opening the profile editor,
				// so other code can reach it.
				GlobalVariables.hSettings=FragmentHSettings.this;
				GlobalVariables gv=new GlobalVariables();
                gv.showBackOfLightBox(mActivity);
                FragmentManager fragmentManager = ((MainActivity) mActivity).getSupportFragmentManager();
        		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        		FragmentEditHProfile fragHEdit = new FragmentEditHProfile();
                fragmentTransaction.setCustomAnimations(R.anim.slideup_info, R.anim.slidedown_info);
                fragmentTransaction.add(R.id.relFragChild, fragHEdit,"Edit");
                fragmentTransaction.commit();
			}
		});
        
        ImageButton cmdViewTutorial=(ImageButton)v.findViewById(R.id.cmdViewTutorial);
        ImageButton cmdShareApp=(ImageButton)v.findViewById(R.id.cmdShareApp);
        cmdViewTutorial.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				GlobalVariables gv=new GlobalVariables(mActivity);
				gv.showBackOfLightBox(mActivity);
				FragmentManager fragmentManager = ((MainActivity) mActivity).getSupportFragmentManager();
	       		 FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	       		 AppTutorial appTutorial = new AppTutorial();
	             fragmentTransaction.setCustomAnimations(R.anim.slideup_linear, R.anim.slidedown_info);
	             fragmentTransaction.add(R.id.relFragChild, appTutorial,"AppIntro");
	             fragmentTransaction.commit();
				
			}
        	
        });
        
        cmdShareApp.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				CommonFunctions cf=new CommonFunctions(mActivity);
				cf.ShareApp(mActivity);
			}
        	
        });
        
        // Declared final so the status listener below can capture it.
        final TextView txtReason=(TextView)v.findViewById(R.id.txtReason);
        
        txtOnlineStatus=(TextView)v.findViewById(R.id.txtOnlineStatus);
        cmdSetStatus=(ImageButton)v.findViewById(R.id.cmdOnlinStatus);
        cmdSetStatus.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// if Handyman app is in online mode...
				String fromState;
				// Only the exact value "Online" switches to offline; any other value, including
				// "Offline", switches to online. In both cases the static field and
				// tblOnlineStatus are updated, with the reason "user_action".
				if(GlobalVariables.onlineStatus.equals("Online")){
					
					GlobalVariables.onlineStatus="Offline";
					fromState="Online";
					
					setOnlineStatus("Offline", "user_action");
					
					cmdSetStatus.setImageResource(R.drawable.offline_gray);
					txtOnlineStatus.setText("Offline");
					
					txtReason.setText("Your account is currently offline. This means you are unavailable to receive potential jobs");
					
				}
				else{
					// if it's in offline mode..
					
					GlobalVariables.onlineStatus="Online";
					fromState="Offline";
					
					setOnlineStatus("Online", "user_action");
					
					cmdSetStatus.setImageResource(R.drawable.online);
					txtOnlineStatus.setText("Online");
					txtReason.setText("Your account is currently online. This means you are available to receive potential jobs.");
				}
				
				 // Carries the state being left, so going from Online to Offline passes fromState
				 // "Online" to FragmentSwitchAvailability.
				 Intent intent=new Intent();
		   		  intent.putExtra("fromState",fromState);
 					FragmentManager fragmentManager = ((MainActivity) mActivity).getSupportFragmentManager();
 					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
 					FragmentSwitchAvailability fragSwitch = new FragmentSwitchAvailability(intent);
 					fragmentTransaction.add(R.id.relFragChild, fragSwitch,"Search");       			
 					fragmentTransaction.commit();      
	       			
	       			// restart the app after 2500ms so the new status takes effect
	       			final Handler handler = new Handler();
	       			// The 2500 ms delay leaves the transition fragment on screen before restartApp
	       			// ends the process.
	       			handler.postDelayed(new Runnable() {
	       			  @Override
	       			  public void run() {
	       				restartApp();
	       			  }
	       			}, 2500);
	       			
			}
		});
        
        imgUser=(ImageView)v.findViewById(R.id.imgUser);
        imgHandyman=(ImageView)v.findViewById(R.id.imgHandyman);
        
        imgUser.setOnClickListener(new OnClickListener(){
        	
        	@Override
        	public void onClick(View v) {
        		
        		// The type changes only when the app is currently in handyman mode; tapping while
        		// already in user mode still shows the interface-change fragment and restarts.
        		if(isUser==false){ // if current type is handyman...
        		   imgUser.setImageResource(R.drawable.user_enabled);
        		   imgHandyman.setImageResource(R.drawable.handyman_disabled);
        		   isUser=true;
        		   setCurrentUserType("user");
        		 
        		}
        		  showInterfaceChange();
	       			
	       			final Handler handler = new Handler();
	       			handler.postDelayed(new Runnable() {
	       			  @Override
	       			  public void run() {
	       				restartApp();
	       			  }
	       			}, 2500);
        	}
           
        });
        
        imgHandyman.setOnClickListener(new OnClickListener(){
            
        	@Override
        	public void onClick(View v) {
        		
        		// Mirror of the user icon: it writes "handy" only when leaving user mode, but it
        		// always shows the change and restarts.
        		if(isUser){ // if current type is user...
        		   imgUser.setImageResource(R.drawable.user_disabled);
        		   imgHandyman.setImageResource(R.drawable.handyman_enabled);
        		   isUser=false;
        		   setCurrentUserType("handy");
        		 
        		}
         		  showInterfaceChange();
	       			
	       			final Handler handler = new Handler();
	       			handler.postDelayed(new Runnable() {
	       			  @Override
	       			  public void run() {
	       				restartApp();
	       			  }
	       			}, 2500);
        	}
        	
        });
        
        final RoundedImageView imgMyPic = (RoundedImageView) v.findViewById(R.id.imgNewPic);
   	    imgMyPic.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The cast relies on loadImage having put in a bitmap or the avatar resource; the
				// bitmap reaches the image viewer through the static
				// GlobalVariables.displayBitmap.
				BitmapDrawable drawable = (BitmapDrawable) imgMyPic.getDrawable();
					Bitmap bitmap = drawable.getBitmap();
					GlobalVariables.displayBitmap=bitmap;
					CommonFunctions cf=new CommonFunctions(mActivity);
					cf.showImageViewer(mActivity);

			}

   	    	
   	    });
   	 
   	    ImageButton cmdSubContract=(ImageButton)v.findViewById(R.id.cmdSubContract);
   	    cmdSubContract.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				GlobalVariables gv=new GlobalVariables();
                gv.showBackOfLightBox(mActivity);
                FragmentManager fragmentManager = ((MainActivity) mActivity).getSupportFragmentManager();
        		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        		FragmentSubContract fragSub = new FragmentSubContract();
                fragmentTransaction.setCustomAnimations(R.anim.slideup_info, R.anim.slidedown_info,R.anim.slideup_info,R.anim.slidedown_info);
                fragmentTransaction.add(R.id.relFragChild, fragSub,"Contract");
                fragmentTransaction.commit();
				
			}
   	    	
   	    });
        
        return v;

	}
	
	/**
	 * Adds FragmentSwitchInterface under the tag "Search", the same tag the availability fragment
	 * uses.
	 */
	public void showInterfaceChange(){
	       	 FragmentManager fragmentManager = ((MainActivity) mActivity).getSupportFragmentManager();
  			   FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
  			   FragmentSwitchInterface fragSwitch = new FragmentSwitchInterface();
  			   fragmentTransaction.add(R.id.relFragChild, fragSwitch,"Search");       			
  			   fragmentTransaction.commit();
}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach runs before onCreateView, so the database helpers called there already have
		// this context.
		mActivity=activity;
	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Reloads everything from storage each time the fragment resumes, so edits made in overlay
		// fragments show up here; isUser has to be set before initIcons draws the icons.
		loadImage();
        txtHandymanName=(TextView)v.findViewById(R.id.txtHandymanName);
        txtHandymanCompany=(TextView)v.findViewById(R.id.txtHandymanCompany);
        txtHandymanName.setText(getUserName());
        txtHandymanCompany.setText(getCompany());
        
        if(getCompany().equals("Freelancer")){
     	   txtHandymanCompany.setTextColor(Color.GRAY);
     	   txtHandymanCompany.setTypeface(null, Typeface.ITALIC);
        }
        else{
     	   txtHandymanCompany.setTextColor(Color.BLACK);
     	   txtHandymanCompany.setTypeface(null, Typeface.NORMAL);
        }
        // Copied into the static field so the status listener and initIcons compare against the
        // stored value.
        GlobalVariables.onlineStatus=getOnlineStatus();
        if(getCurrentUserType().equals("user")){
     	   isUser=true;
        }
        else{
     	   isUser=false;
    	}
        initIcons();
	}
	
	
	
	/**
	 * Repeats the name and company part of onResume, without reloading the picture, status or
	 * mode.
	 */
	public void displayDetails(){
        txtHandymanName=(TextView)v.findViewById(R.id.txtHandymanName);
        txtHandymanCompany=(TextView)v.findViewById(R.id.txtHandymanCompany);
        txtHandymanName.setText(getUserName());
        txtHandymanCompany.setText(getCompany());
        
        if(getCompany().equals("Freelancer")){
     	   txtHandymanCompany.setTextColor(Color.GRAY);
     	   txtHandymanCompany.setTypeface(null, Typeface.ITALIC);
        }
        else{
     	   txtHandymanCompany.setTextColor(Color.BLACK);
     	   txtHandymanCompany.setTypeface(null, Typeface.NORMAL);
        }
     }
	   
	// get the user's full name from the database
	public String getUserName(){
	  
	 // Reads the first row of tblUserDetails; if the table is empty, moveToFirst fails and
	 // getString throws. For example, "Ann" and "" give "Ann ", which trims to "Ann".
	 DBHelper helper=new DBHelper(mActivity);
		 SQLiteDatabase database = helper.getReadableDatabase();

		String fullName="";

		Cursor c = database.rawQuery("SELECT * FROM tblUserDetails",null);
		c.moveToFirst();
		fullName=c.getString(c.getColumnIndex("firstName"))+" "+c.getString(c.getColumnIndex("surname"));
		
	  c.close();
	  database.close();

	  return fullName.trim();
	}
	
	// get the company name from the database, "Freelancer" if none is set
	public String getCompany(){
		  
		 DBHelper helper=new DBHelper(mActivity);
			 SQLiteDatabase database = helper.getReadableDatabase();

			String companyName="";
			String coName;

			Cursor c = database.rawQuery("SELECT * FROM tblUserDetails",null);
			c.moveToFirst();
			companyName=c.getString(c.getColumnIndex("companyName"));
			
			// The empty test is done before trimming: "" gives "Freelancer" and "  Acme " gives
			// "Acme", while a name of only spaces passes this test and comes back as "".
			if(companyName.equals("")){
				coName="Freelancer";
			}
			else{
				coName=companyName.trim();
			}
			
			// Checked after the branch above, so " 0 " first becomes "0" and is then replaced by
			// "Freelancer".
			if(companyName.trim().equals("0")){
				coName="Freelancer";
			}
			
		  c.close();
		  database.close();
		
		  return coName;
		}
	
	// get acc id
	public String getUserID(){
		  
		 DBHelper helper=new DBHelper(mActivity);
			 SQLiteDatabase database = helper.getReadableDatabase();

			String id="";

			Cursor c = database.rawQuery("SELECT * FROM tblUserDetails",null);
			c.moveToFirst();
			// Taken from the first row, like the name; the result is trimmed before it is sent to
			// the service.
			id=c.getString(c.getColumnIndex("userID"));
			
		  c.close();
		  database.close();
		
		  return id.trim();
		}
	
	/**
	 * Fetches the handyman's rating attributes off the UI thread and fills the four rating bars
	 * once the reply arrives.
	 */
	public class GetRatingsTask extends AsyncTask<String, String, String> {

  		/**
  		 * runs on background thread: 
  		 */
  		@Override
  		protected String doInBackground(String... params) {

  			String result = null;
  			
  		    ConnProperties conProp=new ConnProperties();
  			// The namespace and URL come from ConnProperties; handymanID is the only parameter.
  			SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME);
	       	request.addProperty("handymanID", handymanID);
	       	
	       	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	       	envelope.setOutputSoapObject(request);
	       	// Makes ksoap2 serialise the request in the .NET style the service expects.
	       	envelope.dotNet = true;
	       				
	       	try
	           {
	           	   // Uses a 100000 ms timeout; any failure is printed and leaves result null.
	           	   HttpTransportSE androidHttpTransport = new HttpTransportSE(conProp.URL,100000);
	               androidHttpTransport.call(Reg_SOAP_ACTION, envelope);
	               result = envelope.getResponse().toString();
	          }
	           catch(Exception e)
	           {
	               e.printStackTrace();
	           }
	           
  			return result;
  		}

  		/**
  		 * Runs on the UI thread after doInBackground
  		 */
  		@Override
  		protected void onPostExecute(String result) {

  			try{
  				
  				// Needs at least twelve fields: 0 is the overall rating, 1 qualifications, 2
  				// languages, 3 service, 4 value, 5 quality and 11 the new-handyman flag. A null
  				// result or a shorter reply throws, and the catch below leaves the bars untouched.
  				String[] handyman = result.split(";");
  				
  				qualifications=handyman[1];
  				languages=handyman[2];
  				rating=handyman[0];
  				service=handyman[3];
  				value=handyman[4];
  				quality=handyman[5];
  				String isNew=handyman[11];
  				
  				ratRating =(RatingBar)v.findViewById(R.id.ratAverage);
  				ratService =(RatingBar)v.findViewById(R.id.ratService);
  				ratValue =(RatingBar)v.findViewById(R.id.ratValue);
  				ratQuality =(RatingBar)v.findViewById(R.id.ratQuality);
  				
  				// Only "0" counts as an established handyman; any other flag shows the warning
  				// text instead of the ratings.
  				if(isNew.equals("0")){
  				
  				  // Scores are doubled and rounded into progress units, so 3.7 becomes 7.4, which
  				  // gives progress 7.
  				  ratRating.setProgress((int) Math.round(Double.valueOf(rating)*2));
  				  ratService.setProgress((int) Math.round(Double.valueOf(service)*2));
  				  ratValue.setProgress((int) Math.round(Double.valueOf(value)*2));
  				  ratQuality.setProgress((int) Math.round(Double.valueOf(quality)*2));
  				}
  				else{
  					redText.setVisibility(View.VISIBLE);
  				}
  				
  				if(result.contains("3")){
  			    }
  			}
  			catch(Exception ex){
  				ex.printStackTrace();
  			}

  		}
  		
  }
	
	public void loadImage(){

		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		// A fixed file, Handymen/Images/profile.jpg, under the external storage root.
		String imagePath = path+"/" + "Handymen"+"/Images/"+"profile"+".jpg";
		try{		
		Bitmap bmp = BitmapFactory.decodeFile(imagePath);

		// decodeFile returns null when the file is missing or cannot be decoded; then the default
		// avatar is shown.
		if(bmp==null){
			RoundedImageView img=(RoundedImageView)v.findViewById(R.id.imgNewPic);
		    img.setImageResource(R.drawable.avatar);
		}
		else{
			RoundedImageView img=(RoundedImageView)v.findViewById(R.id.imgNewPic);
			img.setImageBitmap(bmp);
		}
		}
		catch(Exception ex){}

	}
	
	/**
	 * With a null where clause, the update changes every row of tblOnlineStatus; if the table is
	 * empty, nothing is stored.
	 */
	public void setOnlineStatus(String theStatus, String theReason) {
			    
				ContentValues insertValues = new ContentValues();
				insertValues.put("status",theStatus );
				insertValues.put("reason", theReason);
					
				 DBHelper helper=new DBHelper(mActivity);
				 database = helper.getReadableDatabase();
					
				 database.update("tblOnlineStatus", insertValues, null, null);
				 database.close();
			}
	   
	   // get the online status from the database
	   public String getOnlineStatus(){
		  
		    DBHelper helper=new DBHelper(mActivity);
	     	database = helper.getReadableDatabase();

		    Cursor cursor = database.rawQuery("SELECT * FROM tblOnlineStatus",null);
		    cursor.moveToFirst();
		    // Column 1 of SELECT * is taken as the status, so this depends on the table's column
		    // order; an empty table makes getString throw.
		    String status=cursor.getString(1);
		    cursor.close();
		    database.close();

		  return status;
		}
	   
	   public String getStatusReason(){
			  
		    DBHelper helper=new DBHelper(mActivity);
	     	database = helper.getReadableDatabase();

		    Cursor cursor = database.rawQuery("SELECT * FROM tblOnlineStatus",null);
		    cursor.moveToFirst();
		    // Reads column 2 of the same first row as the reason; that is where setOnlineStatus
		    // writes values such as "user_action".
		    String reason=cursor.getString(2);
		    cursor.close();
		    database.close();

		  return reason;
		}
	   
	   
	   /**
	    * Called with "user" or "handy"; like setOnlineStatus, it overwrites every row.
	    */
	   public void setCurrentUserType(String userType) {
		    
			ContentValues insertValues = new ContentValues();
			insertValues.put("userType",userType );
		
		    DBHelper helper=new DBHelper(mActivity);
		    database = helper.getReadableDatabase();
		
		    database.update("tblCurrentUserType", insertValues, null, null);
		    database.close();
		}
	   
	   // get the current user type from the database
	   public String getCurrentUserType(){
		  
		    DBHelper helper=new DBHelper(mActivity);
		    database = helper.getReadableDatabase();

		    Cursor cursor = database.rawQuery("SELECT * FROM tblCurrentUserType",null);
		    cursor.moveToFirst();
		    // Column 1 holds the type; onResume treats anything other than "user" as handyman
		    // mode.
		    String userType=cursor.getString(1);
		    cursor.close();
		    database.close();

		  return userType;
	   }
	   
	   public void initIcons(){
			
			 // Only the exact value "Offline" shows the offline icon; every other value is drawn
			 // as online.
			 if(GlobalVariables.onlineStatus.equals("Offline")){
				    cmdSetStatus.setImageResource(R.drawable.offline_gray);
					txtOnlineStatus.setText("Offline");
				}
				else{
					cmdSetStatus.setImageResource(R.drawable.online);
					txtOnlineStatus.setText("Online");
				}
			 
				if(isUser==false){
				   imgUser.setImageResource(R.drawable.user_disabled);
				   imgHandyman.setImageResource(R.drawable.handyman_enabled);
				   
				}
				else{
				   imgUser.setImageResource(R.drawable.user_enabled);
                   imgHandyman.setImageResource(R.drawable.handyman_disabled);
				}
		}
	   
	   /**
	    * Relaunches MainActivity by alarm and then kills the current process, so all static state
	    * and screens start fresh.
	    */
	   public void restartApp(){
   			Intent mStartActivity = new Intent(mActivity, MainActivity.class);
   		    int mPendingIntentId = 123456;
   		    // FLAG_CANCEL_CURRENT replaces any earlier pending restart that has the same request
   		    // code.
   		    PendingIntent mPendingIntent = PendingIntent.getActivity(mActivity, mPendingIntentId,    mStartActivity,PendingIntent.FLAG_CANCEL_CURRENT);
   		    AlarmManager mgr = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
   		    // RTC uses wall-clock time, so the launch fires about 500 ms from now.
   		    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500 , mPendingIntent);
   		    mActivity.finish();
   		    // Ends the process after finishing the activity; the alarm is held by the system, so
   		    // it still starts the app again.
   		    System.exit(0);
   		}
	   
	
}
