/*
 * Runs the app's main screen, a ViewPager whose page set and bottom menu (five user buttons or
 * four handyman buttons) are chosen from the user type rows stored in local SQLite tables. Menu
 * clicks move the pager, and swipes go back through DetailOnPageChangeListener and
 * changeBottomIcons, so icons and page stay in step. Badge counters kept in GlobalVariables are
 * redrawn by updateNotifTags after most page changes. DisplayPages must run before any menu click,
 * because it creates pager and pageAdapter. onPause records wasPaused and currentPage so the next
 * DisplayPages returns to that page. A profile lightbox loads and saves tblUserDetails, and its
 * photo buttons go through pick, then CropImage, then an FTP upload run in ftpImages.
 */
package com.lorlalix.handymen;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlalix.handymen.crop.CropImage;
import com.parse.ParsePush;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * Shared activity state lives in these fields: several are rebound on each DisplayPages or
 * changeBottomIcons call instead of being set once.
 */
public class MainActivity extends FragmentActivity{
	
	public static final String ACTION_UPDATE_CHANNEL = "com.urbanairship.push.sample.ACTION_UPDATE_CHANNEL";
	
	/**
	 * Page index saved by onPause. DisplayPages restores it only when wasPaused is true.
	 */
	int currentPage;	
	/**
	 * Reused only by getCurrentUserType and getTradename. Each of them opens the database here and
	 * closes it before returning.
	 */
	SQLiteDatabase database;
	/**
	 * Holds the launching intent, read for the "toShow" and "isAppActive" extras in onCreate and
	 * again in onResume.
	 */
	Intent i;
	/**
	 * Built with this activity as context in onCreate. The menu listeners and
	 * DetailOnPageChangeListener use it to change badge counters, so it must exist before any page
	 * change.
	 */
	GlobalVariables glv;
	
	/**
	 * User-mode badge containers: the schedule badge sits on pager index 1 and the broadcasts
	 * badge on index 3.
	 */
	RelativeLayout relNotif_Broadcasts,relNotif_USched;
	/**
	 * Handyman-mode badge containers: the schedule badge sits on pager index 1 and the jobs badge
	 * on index 2.
	 */
	RelativeLayout relNotif_HJobs,relNotif_HSched;
	/**
	 * Count labels inside the handyman badge containers, written by updateNotifTags.
	 */
	TextView txtNotif_HJobs,txtNotif_HSched;
	/**
	 * Count labels inside the user badge containers, written by updateNotifTags.
	 */
	TextView txtNotif_Broadcasts,txtNotif_USched;
	
	/**
	 * Replaced on every DisplayPages call and set to null in onStop.
	 */
	MyPageAdapter pageAdapter;
	/**
	 * Found by DisplayPages. Every menu listener calls setCurrentItem on it, so it is null until
	 * DisplayPages has run.
	 */
	ViewPager pager;
	/**
	 * Starts false in onCreate and becomes true in onPause and onStop. Nothing shown here sets it
	 * back to false, so after the first pause DisplayPages always restores currentPage instead of
	 * reading the intent.
	 */
	boolean wasPaused;
	String Reg_SOAP_ACTION = "http://service-host.example/SetChannelID";
	String METHOD_NAME = "SetChannelID";
	
	// user menu
	ImageButton mn_usettings, mn_utimeline, mn_ujobs, mn_umain, mn_ucontacts;
	//Handymen menu
	ImageButton mn_hsettings, mn_htimeline, mn_hjobs, mn_hrate;
	
	/**
	 * Lightbox bound to R.id.relLightbox. It is hidden by cmdCancel, by the close button and after
	 * a save, and shown by showEditLightBox.
	 */
	RelativeLayout relEditProfile;
	/**
	 * Lightbox buttons, wired in loadUserProfileBox.
	 */
	ImageButton cmdPhoto,cmdGallery,cmdCancel,cmdSave;
	/**
	 * Profile text fields, filled from the first tblUserDetails row and written back on save.
	 */
	EditText txtName,txtSurname,txtEmail;
	
	//Edit profile image
	final int CROPPED = 3, PICKED = 4;
	/**
	 * Set when the camera is launched, to the same profile.jpg file that the crop output and the
	 * FTP upload use.
	 */
	Uri mImageCaptureUri;
	
	//beta test
	ImageButton cmdBeta;
	
	String theChannelID;
	
	boolean switchedToHandy = true;
	
	/**
	 * Builds the screen in this order: tutorial on first open, beta button, badge views, then
	 * DisplayPages, so that the pager exists before the menu listeners that use it are attached.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
         
        setContentView(R.layout.activity_main);
        
        // Static handle that lets other code reach this activity. onPause and onStop set it again.
        GlobalVariables.mainContext = this;
        wasPaused = false;
        
        GlobalVariables gv = new GlobalVariables();
        
        // A count of 0 marks the first run. The tutorial fragment then slides into relFragChild
        // over the lightbox backdrop.
        int openedCount = gv.getOpenedCount(MainActivity.this);
        if(openedCount == 0)
		{
			gv.showBackOfLightBox(MainActivity.this);	
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = 
			fragmentManager.beginTransaction();
			AppTutorial appTutorial = new AppTutorial();
			
			fragmentTransaction.setCustomAnimations(R.anim.slideup_linear, R.anim.slidedown_info);
		    fragmentTransaction.add(R.id.relFragChild, appTutorial ,"AppIntro");
			fragmentTransaction.commit();
		}
        
        
		// Opens FragmentBeta in relFragChild with "sender" set to "Main", using the same backdrop
		// as the tutorial.
		cmdBeta = (ImageButton) findViewById(R.id.cmdBeta);

		cmdBeta.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				GlobalVariables gv = new GlobalVariables();
				gv.showBackOfLightBox(MainActivity.this);	

				Bundle bundle = new Bundle();
				bundle.putString("sender", "Main");

				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = 
				fragmentManager.beginTransaction();
				FragmentBeta fragBeta = new FragmentBeta();
				fragBeta.setArguments(bundle);

				fragmentTransaction.setCustomAnimations(R.anim.slideup_info, R.anim.slidedown_info, R.anim.slideup_info, R.anim.slidedown_info);
				fragmentTransaction.add(R.id.relFragChild, fragBeta ,"Beta");
				fragmentTransaction.commit();
			}

		});
        
        
        
        
        glv = new GlobalVariables(MainActivity.this);
        
        relNotif_HJobs = (RelativeLayout) findViewById(R.id.relNotif_HJobs);
        relNotif_HSched = (RelativeLayout) findViewById(R.id.relNotif_HSched);
        txtNotif_HJobs = (TextView) findViewById(R.id.txtNotif_HJobs);
        txtNotif_HSched = (TextView) findViewById(R.id.txtNotif_HSched);
        
        relNotif_Broadcasts = (RelativeLayout) findViewById(R.id.relNotif_Broadcasts);
        relNotif_USched = (RelativeLayout) findViewById(R.id.relNotif_USched);
        txtNotif_Broadcasts = (TextView) findViewById(R.id.txtNotif_Broadcasts);
        txtNotif_USched = (TextView) findViewById(R.id.txtNotif_USched);
        
        
        // These defaults mean "open the default page with the app active" when no notification
        // extras are present.
        String toShowScreen = "main";   
        String appIsActive = "yes";
        
        i = getIntent();
        
        // If the intent has no extras, getExtras() is null and the lookup throws. The catch then
        // keeps the defaults "main" and "yes".
        try
		{
			Log.d("Intent response",i.getStringExtra("toShow"));
  			toShowScreen = i.getExtras().getString("toShow", toShowScreen);
  			appIsActive = i.getExtras().getString("isAppActive", appIsActive);
		}
		catch(Exception ex){Log.e("Intent response","Couldnt get intent from notification");}
        
        
        // Exceptions from building the pager are swallowed so that the menu setup below still
        // runs.
        try
        {
        	DisplayPages(appIsActive,toShowScreen);
        }
        catch(Exception ex){}
        
        
        LinearLayout lnHandymanMenu = (LinearLayout) findViewById(R.id.lnHandymanMenu);
        LinearLayout lnUserMenu = (LinearLayout) findViewById(R.id.lnUserMenu);
        
        LinearLayout lnHandymanMenuShadows = (LinearLayout) findViewById(R.id.lnHandymanMenuShadows);
        LinearLayout lnUserMenuShadows = (LinearLayout) findViewById(R.id.lnUserMenuShadows);
        
        // The user menu is shown if either the stored account type or the current type is "user".
        // changeBottomIcons uses the same test, so the visible menu and the icons it updates
        // match.
        String currentType = getCurrentUserType();
        
        if(getUserType().equals("user") || currentType.equals("user"))
        {
        	lnUserMenu.setVisibility(LinearLayout.VISIBLE);
        	lnHandymanMenu.setVisibility(LinearLayout.INVISIBLE); 
        	
        	lnUserMenuShadows.setVisibility(LinearLayout.VISIBLE);
        	lnHandymanMenuShadows.setVisibility(LinearLayout.INVISIBLE);
        	
        	// mn_utimeline is bound to R.id.mn_uschedule. The five buttons map to pager indices 0
        	// to 4, in the same order getFragments adds the user pages.
        	mn_usettings   = (ImageButton) findViewById(R.id.mn_usettings);
            mn_utimeline  = (ImageButton) findViewById(R.id.mn_uschedule);
            mn_ujobs    = (ImageButton) findViewById(R.id.mn_ujobs);
            mn_umain   = (ImageButton) findViewById(R.id.mn_umain); 
            mn_ucontacts    = (ImageButton) findViewById(R.id.mn_ucontacts);
        	
        	// Each user listener highlights its own button, restores the normal icon and
        	// background on the other four, then moves the pager. The pager move then triggers
        	// onPageSelected, which repaints the same icons.
        	mn_usettings.setOnClickListener(new OnClickListener()
        	{
				@Override
				public void onClick(View v) 
				{
					mn_usettings.setImageResource(R.drawable.mn_settings_selected);
					mn_usettings.setBackgroundResource(R.drawable.menusettings);
					
					mn_utimeline.setImageResource(R.drawable.mn_schedule_norm);
					mn_utimeline.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
				
					mn_umain.setImageResource(R.drawable.mn_broadcast_norm);
					mn_umain.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
					
					mn_ujobs.setImageResource(R.drawable.mn_jobs_normal);
					mn_ujobs.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
					
					mn_ucontacts.setImageResource(R.drawable.mn_contacts_normal);
					mn_ucontacts.setBackgroundResource(R.drawable.blackroundedbordergreyinside); 				
					
					pager.setCurrentItem(0);
				}	
			});
        	
        	mn_utimeline.setOnClickListener(new OnClickListener()
        	{
				@Override
				public void onClick(View v) 
				{
					mn_usettings.setImageResource(R.drawable.mn_settings_norm);
					mn_usettings.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
					
					mn_utimeline.setImageResource(R.drawable.mn_schedule_selected);
					mn_utimeline.setBackgroundResource(R.drawable.menuschedule);
				
					mn_umain.setImageResource(R.drawable.mn_broadcast_norm);
					mn_umain.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
					
					mn_ujobs.setImageResource(R.drawable.mn_jobs_normal);
					mn_ujobs.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
					
					mn_ucontacts.setImageResource(R.drawable.mn_contacts_normal);
					mn_ucontacts.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
					
					// Passes 0 to the schedule counter and redraws the badges, so the badge on
					// this button shows the new count before the page turns.
					glv.uTimelineNotifCountInc(0);
					updateNotifTags();
					
					pager.setCurrentItem(1);
				}
			});
        	     	
        	mn_umain.setOnClickListener(new OnClickListener()
        	{
				@Override
				public void onClick(View v) 
				{	
					mn_usettings.setImageResource(R.drawable.mn_settings_norm);
					mn_usettings.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
					
					mn_utimeline.setImageResource(R.drawable.mn_schedule_norm);
					mn_utimeline.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
				
					mn_umain.setImageResource(R.drawable.mn_broadcast_selected);
					mn_umain.setBackgroundResource(R.drawable.menubroadcasts);
					
					mn_ujobs.setImageResource(R.drawable.mn_jobs_normal);
					mn_ujobs.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
					
					mn_ucontacts.setImageResource(R.drawable.mn_contacts_normal);
					mn_ucontacts.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
					
					pager.setCurrentItem(2);
				}
			});
        	
        	mn_ujobs.setOnClickListener(new OnClickListener()
        	{
				@Override
				public void onClick(View v) 
				{
					mn_usettings.setImageResource(R.drawable.mn_settings_norm);
					mn_usettings.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
					
					mn_utimeline.setImageResource(R.drawable.mn_schedule_norm);
					mn_utimeline.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
				
					mn_umain.setImageResource(R.drawable.mn_broadcast_norm);
					mn_umain.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
					
					mn_ujobs.setImageResource(R.drawable.mn_jobs_selected);
					mn_ujobs.setBackgroundResource(R.drawable.menujobs);
					
					mn_ucontacts.setImageResource(R.drawable.mn_contacts_normal);
					mn_ucontacts.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
					
					// Index 3 holds FragmentBroadcasts in both user page lists, which is why the
					// jobs button works on the broadcast counter.
					glv.broadcastNotifCountInc(0);
					updateNotifTags();
					
					pager.setCurrentItem(3);
				}
			});
        	     	
        	mn_ucontacts.setOnClickListener(new OnClickListener()
        	{
				@Override
				public void onClick(View v) 
				{
					mn_usettings.setImageResource(R.drawable.mn_settings_norm);
					mn_usettings.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
					
					mn_utimeline.setImageResource(R.drawable.mn_schedule_norm);
					mn_utimeline.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
				
					mn_umain.setImageResource(R.drawable.mn_broadcast_norm);
					mn_umain.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
					
					mn_ujobs.setImageResource(R.drawable.mn_jobs_normal);
					mn_ujobs.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
					
					mn_ucontacts.setImageResource(R.drawable.mn_contacts_selected);
					mn_ucontacts.setBackgroundResource(R.drawable.menucontacts);
					
					pager.setCurrentItem(4);
				}
			});	
        	
        }
        else
        {
        	lnUserMenu.setVisibility(LinearLayout.INVISIBLE);
        	lnHandymanMenu.setVisibility(LinearLayout.VISIBLE);
        	
        	lnUserMenuShadows.setVisibility(LinearLayout.INVISIBLE);
        	lnHandymanMenuShadows.setVisibility(LinearLayout.VISIBLE);
        	
        	// The four handyman buttons map to pager indices 0 to 3: settings, timeline,
        	// notifications, and the QR page.
        	mn_hsettings   = (ImageButton) findViewById(R.id.mn_hsettings);
            mn_htimeline  = (ImageButton) findViewById(R.id.mn_htimeline);
            mn_hjobs    = (ImageButton) findViewById(R.id.mn_hjobs);
            mn_hrate   = (ImageButton) findViewById(R.id.mn_hrate);
        	
            mn_hsettings.setOnClickListener(new OnClickListener()
        	{
				@Override
				public void onClick(View v) 
				{
					mn_hsettings.setImageResource(R.drawable.mn_settings_selected);
					mn_hsettings.setBackgroundResource(R.drawable.menusettings);
					
					mn_htimeline.setImageResource(R.drawable.mn_schedule_norm);
					mn_htimeline.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
				
					mn_hjobs.setImageResource(R.drawable.mn_injobs_norm);
					mn_hjobs.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
					
					mn_hrate.setImageResource(R.drawable.mn_rate_normal);
					mn_hrate.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
					
					pager.setCurrentItem(0);
				}	
			});
            
            mn_htimeline.setOnClickListener(new OnClickListener()
        	{
				@Override
				public void onClick(View v) 
				{
					mn_hsettings.setImageResource(R.drawable.mn_settings_norm);
					mn_hsettings.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
					
					mn_htimeline.setImageResource(R.drawable.mn_schedule_selected);
					mn_htimeline.setBackgroundResource(R.drawable.menuschedule);
				
					mn_hjobs.setImageResource(R.drawable.mn_injobs_norm);
					mn_hjobs.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
					
					mn_hrate.setImageResource(R.drawable.mn_rate_normal);
					mn_hrate.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
					
					// Same pattern as the user schedule button, but for the handyman timeline
					// counter and badge.
					glv.hTimelineNotifCountInc(0);
					updateNotifTags();
					
					pager.setCurrentItem(1);
				}	
			});
            
            mn_hjobs.setOnClickListener(new OnClickListener()
        	{
				@Override
				public void onClick(View v) 
				{
					mn_hsettings.setImageResource(R.drawable.mn_settings_norm);
					mn_hsettings.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
					
					mn_htimeline.setImageResource(R.drawable.mn_schedule_norm);
					mn_htimeline.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
				
					mn_hjobs.setImageResource(R.drawable.mn_injobs_selected);
					mn_hjobs.setBackgroundResource(R.drawable.menuinjobs);
					
					mn_hrate.setImageResource(R.drawable.mn_rate_normal);
					mn_hrate.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
					
					// Index 2 in the handyman list is FragmentHNotifications, whose badge is
					// driven by the in-jobs counter.
					glv.inJobsNotifCountInc(0);
					updateNotifTags();
					
					pager.setCurrentItem(2);
				}	
			});
            
            mn_hrate.setOnClickListener(new OnClickListener()
        	{
				@Override
				public void onClick(View v) 
				{
					mn_hsettings.setImageResource(R.drawable.mn_settings_norm);
					mn_hsettings.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
					
					mn_htimeline.setImageResource(R.drawable.mn_schedule_norm);
					mn_htimeline.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
				
					mn_hjobs.setImageResource(R.drawable.mn_injobs_norm);
					mn_hjobs.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
					
					mn_hrate.setImageResource(R.drawable.mn_rate_selected);
					mn_hrate.setBackgroundResource(R.drawable.menurate);
					
					pager.setCurrentItem(3);
				}	
			});
        	
        }
        
        
        
        
        
        // Profile edit overlay. It starts in whatever state the layout gives it, and only
        // visibility changes afterwards.
        relEditProfile = (RelativeLayout) findViewById(R.id.relLightbox);
        
    	ImageButton cmdCloseEditBox = (ImageButton) findViewById(R.id.imageButton1);
    	cmdCloseEditBox.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				relEditProfile.setVisibility(RelativeLayout.GONE); 				
			}	
		});
        
        // Wires the lightbox buttons and fills the fields now, so a later showEditLightBox shows
        // filled data.
        loadUserProfileBox();
    }
	
	/**
	 * FragmentPagerAdapter tags the fragments it attaches as
	 * "android:switcher:<viewId>:<position>", for example index 1 becomes
	 * "android:switcher:<viewpager id>:1". The live fragment is looked up first, and the list
	 * instance is the fallback, which may never have been attached.
	 */
	public Fragment getSpecificFragment(int idx)
	{
		Fragment frag = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + idx);
		return frag != null ? frag : pageAdapter.getItem(idx);
	}
	
	/**
	 * Moves the pager directly. onPageSelected then repaints the icons and clears the counters for
	 * that page.
	 */
	public void setFragmentToVisible(int idx)
	{
		 pager.setCurrentItem(idx);
	}
	
	
	/**
	 * Rebuilds the adapter, attaches a new page listener, subscribes to push channels and picks
	 * the start page. It is called from both onCreate and onResume, so it must tolerate running
	 * several times.
	 */
	public void DisplayPages(String appIsActive, String toShowScreen)
	{
		// A new fragment list is built on each call. FragmentPagerAdapter reuses fragments already
		// held by the fragment manager under their tags, which is why getSpecificFragment searches
		// by tag before using the list.
		List<Fragment> fragments = getFragments();
		pageAdapter = null;
		pageAdapter = new MyPageAdapter(getSupportFragmentManager(), fragments);
        pager = (ViewPager) findViewById(R.id.viewpager);
        pager.destroyDrawingCache();
        // The limit of 5 is at least the largest page count (5), so every page stays attached and
        // the tag lookups in getSpecificFragment can find it.
        pager.setOffscreenPageLimit(5);
        pager.forceLayout();
        
        pager.setAdapter(pageAdapter);
        // Together with getItemPosition returning POSITION_NONE, this makes the pager drop and
        // re-query its pages.
        pageAdapter.notifyDataSetChanged();
        
        
        MainActivity.DetailOnPageChangeListener changer = new MainActivity.DetailOnPageChangeListener();
        // Clearing first keeps repeated DisplayPages calls from stacking several listeners, each
        // of which would clear counters and refresh fragments.
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(changer);
        
        
        String userType = getUserType();
        
        // Per-account channel. For example, a stored userID of " 42 " is trimmed and gives
        // "user_42".
        ParsePush.subscribeInBackground("user_" + getUserID().trim());
        
		if(userType.equals("user"))
		{
			GlobalVariables.onlineStatus = "Online";
			ParsePush.subscribeInBackground("HomeUsers");
			
			// After a pause, the saved page wins over any notification target in the intent.
			if(wasPaused == true)
			{
				 pager.setCurrentItem(currentPage);
			}
			else
			{
			 // When opened from a notification with the app inactive: "main" goes to 2, "schedule"
			 // to 1 and "job" to 3. Any other value leaves the pager at its current item.
			 if(appIsActive.equals("no"))
			 {
				 if(toShowScreen.equals("main"))
				 {
						pager.setCurrentItem(2);
				 }
				 else if(toShowScreen.equals("schedule"))
				 {
						pager.setCurrentItem(1);
				 }
				 else if(toShowScreen.equals("job"))
				 {
						pager.setCurrentItem(3);
				 }
			 }
			 else
			 {
				 pager.setCurrentItem(2); 
			 }
			 
					 
			}
		}
		else
		{
			// Every non-"user" stored type, including a handyman whose current type is "user",
			// takes this branch.
			ParsePush.subscribeInBackground("Handymen");
			
			try
			{
				// Stores the live page at index 1 for updateNotifTags. When the current type is
				// "user", index 1 holds FragmentTimeline, so the cast fails and the static field
				// keeps its earlier value.
				GlobalVariables.htimeline = (FragmentHTimeline) getSpecificFragment(1); 
			}
			catch(Exception ex){}
			
			if(wasPaused == true)
			{
				 pager.setCurrentItem(currentPage);
			}
			else
			{
			 // Handyman notification targets: "main" and "schedule" both open index 1 and "job"
			 // opens 2.
			 if(appIsActive.equals("no"))
			 {
				 if(toShowScreen.equals("main"))
				 {
						pager.setCurrentItem(1);
				 }
				 else if(toShowScreen.equals("schedule"))
				 {
						pager.setCurrentItem(1);
				 }
				 else if(toShowScreen.equals("job"))
				 {
						pager.setCurrentItem(2); 
				 }
			 }
			 else
			 {
				 // Both choices land on FragmentHTimeline. It sits at index 2 in the list built
				 // when the current type is "user", and at index 1 in the pure handyman list.
				 if(getCurrentUserType().equals("user"))
				 {
					 pager.setCurrentItem(2);  
				 }
				 else
				 {
					 pager.setCurrentItem(1);   
				 }
				 
			 }  
			}
		}
		
		// Badges are redrawn here because the new pager may have changed which counters are in
		// view.
		updateNotifTags();
	}
	
	/**
	 * getIntent returns the intent that started the activity, so notification extras are read
	 * again on every resume. On first launch, DisplayPages runs both here and in onCreate.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		String toShowScreen = "main";   
		
		try
		{
			String appIsActive = "yes";		
			
			this.i = getIntent();
			
			try
			{
				Log.d("Intent response",this.i.getStringExtra("toShow"));
	  			toShowScreen = this.i.getExtras().getString("toShow", toShowScreen);
	  			appIsActive = this.i.getExtras().getString("isAppActive", appIsActive);
			}
			catch(Exception ex){Log.e("Intent response","Couldnt get intent from notification");}
			
        	DisplayPages(appIsActive,toShowScreen);
        }
        catch(Exception ex){}
		
	
		updateNotifTags();
				
		// One-shot flag: it is cleared before use, so the schedule dialog opens only once per
		// flagged call.
		if(GlobalVariables.madeCall == true)
		{
			GlobalVariables.madeCall = false;
			
			// Extras for FragmentYesNoDialog: a "schedule_job" action with "-" as placeholder job
			// and editor. The dialog is shown on the second overlay layer, relSecondChild.
			Intent i = new Intent();

			i.putExtra("action", "schedule_job");
			i.putExtra("jobID", "-");
			i.putExtra("theEditor", "-");
			i.putExtra("layer", "2");
			
			GlobalVariables gv = new GlobalVariables();
			gv.showSecondBackOfLightBox(MainActivity.this);
			
			FragmentManager fragmentManager = getSupportFragmentManager();
			android.support.v4.app.FragmentTransaction fragmentTransaction = 
			fragmentManager.beginTransaction();
			FragmentYesNoDialog fragPersonView = new FragmentYesNoDialog(i);
			
			fragmentTransaction.add(R.id.relSecondChild, fragPersonView,"Dialog");
			
			fragmentTransaction.commit();
		}
		
	}
	
	
	/**
	 * Saves the visible page for the next DisplayPages call. pager must not be null here.
	 */
	@Override
    protected void onPause()
    {
        super.onPause();    
        GlobalVariables.mainContext = this;
        
        wasPaused = true;
        currentPage =  pager.getCurrentItem();
    }
	
	
	/**
	 * Drops the adapter reference. The next onResume builds a new one through DisplayPages.
	 */
	@Override
    protected void onStop()
    {
        super.onStop();    
        GlobalVariables.mainContext = this;
        
        
        wasPaused = true;
       
     	try
     	{
     		pageAdapter = null;
     		pager.destroyDrawingCache();
    	    pager.invalidate();
     	}catch(Exception ex){}
        
    }
	
	/**
	 * Shows only a toast. It does not touch any badge or counter.
	 */
	public void RefreshNotifs()
	{
		Toast.makeText(this, "A NEW NOTIFICATION HAS ARRIVED", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Relaunches the package's launch activity with FLAG_ACTIVITY_CLEAR_TOP, which clears
	 * activities above it in the task.
	 */
	public void restartApp()
	{
		Intent i = getBaseContext().getPackageManager()
			     .getLaunchIntentForPackage( getBaseContext().getPackageName() );
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
	}
	   
	
	
	/**
	 * There are three page layouts. A user gets settings, timeline, home, broadcasts and contacts
	 * (indices 0 to 4). A handyman acting as user gets handyman settings, timeline, handyman
	 * timeline, broadcasts and contacts. A handyman gets settings, timeline, notifications and QR
	 * (indices 0 to 3).
	 */
	private List<Fragment> getFragments()
	{
			List<Fragment> fList = new ArrayList<Fragment>();
			
			if(getUserType().equals("user"))
			{
				fList.add(FragmentSettings.newInstance("USettings"));
				fList.add(FragmentTimeline.newInstance("Timeline"));
				fList.add(FragmentMain.newInstance("Home"));
				fList.add(FragmentBroadcasts.newInstance("Broadcasts"));
				fList.add(FragmentContacts.newInstance("Contacts"));
			}
			else if(getCurrentUserType().equals("user"))
			{
				fList.add(FragmentHSettings.newInstance("USettings"));
				fList.add(FragmentTimeline.newInstance("Timeline"));
				fList.add(FragmentHTimeline.newInstance("HTimeline"));
				fList.add(FragmentBroadcasts.newInstance("Broadcasts"));
				fList.add(FragmentContacts.newInstance("Contacts"));
			}
			else
			{
				fList.add(FragmentHSettings.newInstance("HSettings"));
				fList.add(FragmentHTimeline.newInstance("HTimeline"));
				fList.add(FragmentHNotifications.newInstance("Notifications"));
				fList.add(FragmentQR.newInstance("QRCode"));	
				
			}
		
			return fList;	
    }
	
	/**
	 * Returns column 1 of the first tblCurrentUserType row, untrimmed. An empty table leaves the
	 * cursor before the first row, and getString throws.
	 */
	public String getCurrentUserType()
	{
		DBHelper helper = new DBHelper(MainActivity.this);
		database = helper.getReadableDatabase();	
		
		Cursor cursor = database.rawQuery("SELECT * FROM tblCurrentUserType", null);
		cursor.moveToFirst();
		String userType = cursor.getString(1);

		cursor.close();
		database.close();
		
		return userType;
	}

	
	/**
	 * Reads userType from the first tblUserDetails row and trims it, so " user " still equals
	 * "user". Throws if the table is empty.
	 */
	public String getUserType()
	{
		DBHelper helper = new DBHelper(MainActivity.this);
		SQLiteDatabase database = helper.getReadableDatabase();	
		
		Cursor c = database.rawQuery("SELECT * FROM tblUserDetails",null);						
		c.moveToFirst();
		String userType = c.getString(c.getColumnIndex("userType"));	

		c.close();
		database.close();
		
		return userType.trim();			
	}
	
	/**
	 * Takes the userType column of the first tblUserDetails row, passes it to getTradename as the
	 * trade ID, and subscribes to the returned name as a push channel.
	 */
	public void registerTradeChannel()
	{
	
		DBHelper helper = new DBHelper(MainActivity.this);
		SQLiteDatabase database = helper.getReadableDatabase();	
     	
    	Cursor c = database.rawQuery("SELECT * FROM tblUserDetails",null);						
    	c.moveToFirst();
    	String tradeName = c.getString(c.getColumnIndex("userType"));
    	
    	tradeName = getTradename(tradeName); //function passes in the tradeID returns tradename
  	
    	c.close();
    	database.close();
    	
    	ParsePush.subscribeInBackground(tradeName);
	}
	
	/**
	 * Returns column 2 of the first tblTrades row whose tradeID matches. With no matching row,
	 * getString throws.
	 */
	public String getTradename(String tradeID)
	{
		DBHelper myhelper = new DBHelper(MainActivity.this);		
		database = myhelper.getReadableDatabase();	
		String tradeNombre = "";
		
		Cursor cursor = database.rawQuery("SELECT * FROM tblTrades WHERE tradeID = ?", new String[]{tradeID});

		cursor.moveToFirst();			
		tradeNombre = cursor.getString(2);	
		cursor.close();
		database.close();
		
		return tradeNombre;
	}
	
	/**
	 * Page transformer that scales pages between 0.85 and 1 and fades them between 0.5 and 1. For
	 * example, position 0.1 gives scale 0.9 and alpha 0.5 + (0.05 / 0.15) * 0.5 ≈ 0.667.
	 */
	public class ZoomOutPageTransformer implements ViewPager.PageTransformer 
	{
			private static final float MIN_SCALE = 0.85f;
			private static final float MIN_ALPHA = 0.5f;

		    @Override
		    public void transformPage(View view, float position) 
		    {
		        int pageWidth = view.getWidth();
		        int pageHeight = view.getHeight();
	
		        if (position < -1) 
		        { // [-Infinity,-1)
		            // This page is way off-screen to the left.
		            view.setAlpha(0);
	
		        }
		        else if (position <= 1) 
		        { // [-1,1]
		            // Modify the default slide transition to shrink the page as well
		            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
		            // For a 1000-pixel-wide page at scale 0.9, horzMargin is 1000 * 0.1 / 2 = 50.
		            // The page is shifted by that amount, less a quarter of the vertical shrink,
		            // toward the centre.
		            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
		            float horzMargin = pageWidth * (1 - scaleFactor) / 2;
		            if (position < 0) 
		            {
		                view.setTranslationX(horzMargin - vertMargin / 2);
		            } 
		            else 
		            {
		                view.setTranslationX(-horzMargin + vertMargin / 2);
		            }
	
		            // Scale the page down (between MIN_SCALE and 1)
		            view.setScaleX(scaleFactor);
		            // Scale and alpha are both driven by scaleFactor, so a page at |position| ≥
		            // 0.15 sits at the 0.85 floor with alpha 0.5.
		            view.setScaleY(scaleFactor);
	
		            // Fade the page relative to its size.
		            view.setAlpha(MIN_ALPHA +
		                    (scaleFactor - MIN_SCALE) /
		                    (1 - MIN_SCALE) * (1 - MIN_ALPHA));
	
		        } 
		        else 
		        { // (1,+Infinity]
		            // This page is way off-screen to the right.
		            view.setAlpha(0);
		        }
		    }
	}
	
	/**
	 * Runs on every page change, whether from a swipe or from setCurrentItem. It keeps the icons,
	 * counters and fragment contents in step with the visible page.
	 */
	public class DetailOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener
	{
	   
        /**
         * Separate from the activity's currentPage field: it is only read through getCurrentPage.
         */
        private int currentPage;
        /**
         * Read once when the listener is built in DisplayPages. It is the current type, not the
         * stored type, which matches how getFragments places FragmentTimeline and
         * FragmentBroadcasts.
         */
        String userType = getCurrentUserType();
        

        @Override
        public void onPageSelected(int position) 
        {
                currentPage = position;
                
                // Icons are repainted before the counters change, so swipes and button taps end
                // with the same menu state.
                changeBottomIcons(position);
                
                
	                if(userType.equals("user"))
	        		{
                	// On the user schedule page, the counter is cleared and the live
                	// FragmentTimeline is asked to reload. A failed lookup or cast is ignored.
                	if(currentPage == 1)
                	{
                		glv.uTimelineNotifCountInc(0);
                		
                		try
                		{
	                		FragmentTimeline frag = (FragmentTimeline) getSpecificFragment(1);
		                	frag.doExternalSourceRefresh();
	                		
	                	}
	                	catch(Exception ex){}
                	}
                	
                	// On index 3, the broadcast counter is cleared and the live FragmentBroadcasts
                	// reloads.
                	if(currentPage == 3)
                	{
                		glv.broadcastNotifCountInc(0);
                		try
                		{
	                		FragmentBroadcasts frag = (FragmentBroadcasts) getSpecificFragment(3);
		                	frag.doExternalSourceRefresh();
	                		
	                	}
	                	catch(Exception ex){}
                	}
        		}
	                else
	                {
	                	// The handyman pages follow the same pattern: index 1 reloads
	                	// FragmentHTimeline and index 2 reloads FragmentHNotifications, each after
	                	// clearing its own counter.
	                	if(currentPage == 1)
	                	{
	                		glv.hTimelineNotifCountInc(0);
                		
	                		try
                		{
                			FragmentHTimeline frag = (FragmentHTimeline) getSpecificFragment(1);
                			frag.doExternalSourceRefresh();
                		}
	                		catch(Exception ex){}
	                	}
	                	
	                	if(currentPage == 2)
	                	{
	                		glv.inJobsNotifCountInc(0);
                		
	                		try
                		{
                			FragmentHNotifications frag = (FragmentHNotifications) getSpecificFragment(2);
                			frag.doExternalSourceRefresh();
                		}
	                		catch(Exception ex){}
	                	}
	                }
                	
        			// Runs for every page, not only the ones whose counters changed.
        			updateNotifTags();
                
        }
        
        /**
         * Shows the page number in a toast as a side effect before returning it.
         */
        public final int getCurrentPage() 
        {
        	Toast.makeText(MainActivity.this, String.valueOf(currentPage), Toast.LENGTH_SHORT).show();
			return currentPage;
        }
	}
	
	/**
	 * Rebinds the buttons on every call, then highlights the button for position. In user mode,
	 * positions above 4 change no icons, and in handyman mode the same holds above 3.
	 */
	public void changeBottomIcons(int position)
	{
		mn_hsettings   = (ImageButton) findViewById(R.id.mn_hsettings);
    	mn_htimeline  = (ImageButton) findViewById(R.id.mn_htimeline);
        mn_hjobs    = (ImageButton) findViewById(R.id.mn_hjobs);
        mn_hrate   = (ImageButton) findViewById(R.id.mn_hrate); 
        
		String userType = getUserType();
		String currentType = getCurrentUserType();
			
		 // Same test as onCreate, so only the buttons of the visible menu are repainted.
		 if(userType.equals("user") || currentType.equals("user"))
        {
        	
			mn_usettings   = (ImageButton) findViewById(R.id.mn_usettings);
        	mn_utimeline  = (ImageButton) findViewById(R.id.mn_uschedule);
            mn_ujobs    = (ImageButton) findViewById(R.id.mn_ujobs);
            mn_umain   = (ImageButton) findViewById(R.id.mn_umain); 
            mn_ucontacts    = (ImageButton) findViewById(R.id.mn_ucontacts);
			
            if(position == 0)
            {
            	mn_usettings.setImageResource(R.drawable.mn_settings_selected);
    			mn_usettings.setBackgroundResource(R.drawable.menusettings);
    			
    			mn_utimeline.setImageResource(R.drawable.mn_schedule_norm);
    			mn_utimeline.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
    		
    			mn_umain.setImageResource(R.drawable.mn_broadcast_norm);
    			mn_umain.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
    				
    			mn_ujobs.setImageResource(R.drawable.mn_jobs_normal);
    			mn_ujobs.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
    				
    			mn_ucontacts.setImageResource(R.drawable.mn_contacts_normal);
    			mn_ucontacts.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
            }
           
            if(position == 1)
            {
            	mn_usettings.setImageResource(R.drawable.mn_settings_norm);
    			mn_usettings.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
    			
    			mn_utimeline.setImageResource(R.drawable.mn_schedule_selected);
    			mn_utimeline.setBackgroundResource(R.drawable.menuschedule);
    		
    			mn_umain.setImageResource(R.drawable.mn_broadcast_norm);
    			mn_umain.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
    				
    			mn_ujobs.setImageResource(R.drawable.mn_jobs_normal);
    			mn_ujobs.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
    				
    			mn_ucontacts.setImageResource(R.drawable.mn_contacts_normal);
    			mn_ucontacts.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
            }
            
            if(position == 2)
            {
            	mn_usettings.setImageResource(R.drawable.mn_settings_norm);
    			mn_usettings.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
    			
    			mn_utimeline.setImageResource(R.drawable.mn_schedule_norm);
    			mn_utimeline.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
    		
    			mn_umain.setImageResource(R.drawable.mn_broadcast_selected);
    			mn_umain.setBackgroundResource(R.drawable.menubroadcasts);
    				
    			mn_ujobs.setImageResource(R.drawable.mn_jobs_normal);
    			mn_ujobs.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
    				
    			mn_ucontacts.setImageResource(R.drawable.mn_contacts_normal);
    			mn_ucontacts.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
            }
            
            if(position == 3)
            {
            	mn_usettings.setImageResource(R.drawable.mn_settings_norm);
    			mn_usettings.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
    			
    			mn_utimeline.setImageResource(R.drawable.mn_schedule_norm);
    			mn_utimeline.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
    		
    			mn_umain.setImageResource(R.drawable.mn_broadcast_norm);
    			mn_umain.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
    				
    			mn_ujobs.setImageResource(R.drawable.mn_jobs_selected);
    			mn_ujobs.setBackgroundResource(R.drawable.menujobs);
    				
    			mn_ucontacts.setImageResource(R.drawable.mn_contacts_normal);
    			mn_ucontacts.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
            }
            
            if(position == 4)
            {
            	mn_usettings.setImageResource(R.drawable.mn_settings_norm);
    			mn_usettings.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
    			
    			mn_utimeline.setImageResource(R.drawable.mn_schedule_norm);
    			mn_utimeline.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
    		
    			mn_umain.setImageResource(R.drawable.mn_broadcast_norm);
    			mn_umain.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
    				
    			mn_ujobs.setImageResource(R.drawable.mn_jobs_normal);
    			mn_ujobs.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
    				
    			mn_ucontacts.setImageResource(R.drawable.mn_contacts_selected);
    			mn_ucontacts.setBackgroundResource(R.drawable.menucontacts);
            }
		
        }
        else
        {
            if(position == 0)
            {
            	mn_hsettings.setImageResource(R.drawable.mn_settings_selected);
    			mn_hsettings.setBackgroundResource(R.drawable.menusettings);
    			
    			mn_htimeline.setImageResource(R.drawable.mn_schedule_norm);
    			mn_htimeline.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
    		
    			mn_hjobs.setImageResource(R.drawable.mn_injobs_norm);
    			mn_hjobs.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
    				
    			mn_hrate.setImageResource(R.drawable.mn_rate_normal);	
    			mn_hrate.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
            }
            
            if(position == 1)
            {
            	mn_hsettings.setImageResource(R.drawable.mn_settings_norm);
    			mn_hsettings.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
    			
    			mn_htimeline.setImageResource(R.drawable.mn_schedule_selected);
    			mn_htimeline.setBackgroundResource(R.drawable.menuschedule);
    		
    			mn_hjobs.setImageResource(R.drawable.mn_injobs_norm);
    			mn_hjobs.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
    				
    			mn_hrate.setImageResource(R.drawable.mn_rate_normal);	
    			mn_hrate.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
            }
            
            if(position == 2)
            {
            	mn_hsettings.setImageResource(R.drawable.mn_settings_norm);
    			mn_hsettings.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
    			
    			mn_htimeline.setImageResource(R.drawable.mn_schedule_norm);
    			mn_htimeline.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
    		
    			mn_hjobs.setImageResource(R.drawable.mn_injobs_selected);
    			mn_hjobs.setBackgroundResource(R.drawable.menuinjobs);
    				
    			mn_hrate.setImageResource(R.drawable.mn_rate_normal);	
    			mn_hrate.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
            }
            
            if(position == 3)
            {
            	mn_hsettings.setImageResource(R.drawable.mn_settings_norm);
    			mn_hsettings.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
    			
    			mn_htimeline.setImageResource(R.drawable.mn_schedule_norm);
    			mn_htimeline.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
    		
    			mn_hjobs.setImageResource(R.drawable.mn_injobs_norm);
    			mn_hjobs.setBackgroundResource(R.drawable.blackroundedbordergreyinside);
    				
    			mn_hrate.setImageResource(R.drawable.mn_rate_selected);	
    			mn_hrate.setBackgroundResource(R.drawable.menurate);
            }
        }
		
		
	}
	
	
	/**
	 * Serves a fixed fragment list. Returning POSITION_NONE forces a rebuild on each
	 * notifyDataSetChanged.
	 */
	class MyPageAdapter extends FragmentPagerAdapter 
	{
		private List<Fragment> fragments;
	
		public MyPageAdapter(FragmentManager fm, List<Fragment> fragments) 
		{
			super(fm);
			this.fragments = fragments;
		}
	
		@Override
		public Fragment getItem(int position) 
		{
			// A position outside the list throws IndexOutOfBoundsException.
			return this.fragments.get(position);
		}
		
		@Override
		public int getCount() 
		{
			return this.fragments.size();
		}
		
		@Override
		public int getItemPosition(Object item)
		{
		    // Tells the pager that every existing page is stale.
		    return POSITION_NONE; 
		}
	}
	
	/**
	 * userID of the first tblUserDetails row, trimmed. It is used to build the "user_" push
	 * channel.
	 */
	public String getUserID()
	{
		DBHelper helper = new DBHelper(MainActivity.this);
		SQLiteDatabase database = helper.getReadableDatabase();	
		
		Cursor c = database.rawQuery("SELECT * FROM tblUserDetails",null);
		
		c.moveToFirst();
		String id = c.getString(c.getColumnIndex("userID"));	
	
		c.close();
		database.close();
		
		return id.trim();
	}
	
	
	/**
	 * Entry point for fragments: the fields are refilled from the database before the box is
	 * shown, so edits that were never saved are discarded.
	 */
	public void methodFromFragment()
	{
		loadUserProfileBox();
		showEditLightBox();
		
	}
	
	public void showEditLightBox()
	{
		relEditProfile.setVisibility(RelativeLayout.VISIBLE);
	}
	
	/**
	 * Binds the lightbox fields and buttons, fills them from the database and attaches the
	 * listeners. Calling it again replaces the earlier listeners.
	 */
	public void loadUserProfileBox()
	{
		txtName = (EditText) findViewById(R.id.editText1);
		txtSurname = (EditText) findViewById(R.id.EditText01);
		txtEmail = (EditText) findViewById(R.id.EditText02);
		
		cmdGallery = (ImageButton) findViewById(R.id.cmdFromGallery);
		cmdPhoto = (ImageButton) findViewById(R.id.cmdTakePhoto);
		cmdCancel = (ImageButton) findViewById(R.id.cmdCancel);
		cmdSave = (ImageButton) findViewById(R.id.cmdSave);
		
		getUserEditDetails(); 
		
		cmdSave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
					// An empty first name only shows a toast and nothing is written. The upload
					// below still starts in either case.
					if(txtName.getText().toString().equals("")){Toast.makeText(MainActivity.this, "Please enter a name", Toast.LENGTH_SHORT).show();}
					else{updateUserDetails();}
					
					sendFile();
			}					
		});
		
		cmdCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
					relEditProfile.setVisibility(RelativeLayout.GONE); 
			}					
		});
		
		// The gallery result comes back under PICKED, like the camera, so both go through the crop
		// step in onActivityResult.
		cmdGallery.setOnClickListener(new View.OnClickListener()		
		{
			@Override
			public void onClick(View v) 
			{
				Intent galleryIntent = new Intent();
				galleryIntent.setType("image/*");
				galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(galleryIntent, PICKED );
			}					
		});
		
		cmdPhoto.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
					   // The camera writes straight to profile.jpg. Its result intent may carry no
					   // data URI, which onActivityResult handles by falling back to this same
					   // path.
					   String path = Environment.getExternalStorageDirectory().getAbsolutePath();
					   path = path + "/Handymen/Images/profile.jpg";
					   
					   File file = new File(path);
					   
					    Uri outputFileUri = Uri.fromFile(file);
					    mImageCaptureUri = outputFileUri;
					    	
					    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			    
					    startActivityForResult(captureIntent, PICKED);	 
			}					
		});	
	}
	
	/**
	 * Resolves a content URI to a file path through the MediaStore DATA column of the first row.
	 * If the provider has no DATA column, the index is -1.
	 */
	public String getRealPathFromURI(Uri contentUri) {
    	
    	Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
    	cursor.moveToFirst();
    	int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
    	return cursor.getString(idx);
    }
	
		/**
		 * Shows the saved profile.jpg in imgNewPic2, or the default avatar when the file is
		 * missing or cannot be decoded.
		 */
		public void loadEditImage()
		{
				String path = Environment.getExternalStorageDirectory().getAbsolutePath();
				String s = path + "/Handymen/Images/profile.jpg";
				
				
				try
				{
					Bitmap bmp = BitmapFactory.decodeFile(s);
					if (bmp == null) 
				 	{
				 		RoundedImageView img = (RoundedImageView) findViewById(R.id.imgNewPic2);
				 		img.setImageResource(R.drawable.avatar);
				 	}
				    else
				    {
				 	  RoundedImageView img = (RoundedImageView) findViewById(R.id.imgNewPic2);
				 	  img.setImageBitmap(bmp); 
				    }
				}
				catch(Exception ex){}
		}
	
	
	/**
	 * Fills the three fields from the first tblUserDetails row. It needs loadUserProfileBox to
	 * have bound them first.
	 */
	public void getUserEditDetails()
	{
		DBHelper helper = new DBHelper(MainActivity.this);
		SQLiteDatabase database = helper.getReadableDatabase();	
    	
    	Cursor c = database.rawQuery("SELECT * FROM tblUserDetails",null);						
    	c.moveToFirst();
		
		txtName.setText(c.getString(c.getColumnIndex("firstName")));
		txtSurname.setText(c.getString(c.getColumnIndex("surname")));
		txtEmail.setText(c.getString(c.getColumnIndex("email")));
		
		c.close();
    	database.close();
	}
	
	/**
	 * A null where-clause updates every row of tblUserDetails with the three field values, then
	 * closes the lightbox.
	 */
	public void updateUserDetails()
	{
		ContentValues insertValues = new ContentValues();
		
		insertValues.put("firstName", txtName.getText().toString());
		insertValues.put("surname", txtSurname.getText().toString());
		insertValues.put("email", txtEmail.getText().toString());
		
		DBHelper helper = new DBHelper(MainActivity.this);
		SQLiteDatabase database = helper.getReadableDatabase();	

		database.update("tblUserDetails",insertValues,null,null);
		database.close();
		
		
		Toast.makeText(this, "Settings successfully updated!", Toast.LENGTH_SHORT).show();
		relEditProfile.setVisibility(RelativeLayout.GONE); 				
	}
	
	/**
	 * Starts the upload off the UI thread. The result arrives as a toast.
	 */
	public void sendFile()
	{
		ftpImages task = new ftpImages();
		task.execute();
	}
	
	/**
	 * The params are ignored. doInBackground always uploads profile.jpg and returns ftpFile's
	 * message, which onPostExecute shows on the UI thread.
	 */
	public class ftpImages extends AsyncTask<String, String, String>
	{
	     @Override
	     protected String doInBackground(String... params) 
	     {
 				String path = Environment.getExternalStorageDirectory().getAbsolutePath();
 				path = path + "/Handymen/Images/profile.jpg";
 				
 				return ftpFile(path);
	     }
	     
	     @Override
	     protected void onPostExecute(String result) 
	     {
	    		Toast.makeText(MainActivity.this,result, Toast.LENGTH_LONG).show();
	     }
	};
	
	/**
	 * Uploads filePath over FTP and returns a message for the toast. It returns the error text
	 * unless every step completes.
	 */
	public String ftpFile(String filePath)
	 {
		 	// Uses the host part of ConnProperties.LOCAL. For example, "host:8080" splits to
		 	// "host".
		 	String SERVER = ConnProperties.LOCAL != null ? ConnProperties.LOCAL.split(":")[0] : "203.0.113.10";
		 	String USERNAME = "FTP_USERNAME";
		 	String PASSWORD = "FTP_PASSWORD";
		 	String outCome = "Error occured uploading pic!";
		 	
		 	FTPClient mFTP = new FTPClient();
		 	
			try
			{    
				 mFTP.connect(SERVER);
				 // Login and store both return false instead of throwing on refusal, so they are
				 // turned into IOExceptions to reach the error result.
				 if (!mFTP.login(USERNAME,PASSWORD)) throw new IOException("FTP login refused");
				 // Binary mode keeps the image bytes unchanged, and passive mode has the client
				 // open the data connection.
				 mFTP.setFileType(FTP.BINARY_FILE_TYPE);
				 mFTP.enterLocalPassiveMode();		
				 mFTP.changeWorkingDirectory("/www.app-host.example/profile_pictures");
				
				 File file = new File(filePath);
				 FileInputStream ifile = new FileInputStream(file);
				 
				 CommonFunctions cf = new CommonFunctions(MainActivity.this);
				 // The remote file is named after the user ID from CommonFunctions, in the
				 // directory selected above.
				 if (!mFTP.storeFile(cf.getUserID() + ".png",ifile)) throw new IOException("FTP store refused");
					
				 mFTP.disconnect();    	
				 
				 outCome = "File Uploaded successfully!";
			} 
			catch (SocketException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException ex)
			{
				ex.printStackTrace();}
			catch (Exception e)
			{
				e.printStackTrace();}
			
			
			return outCome;
	 }
	
	/**
	 * Completes the photo flow: a PICKED result opens CropImage, and its CROPPED result starts the
	 * upload. loadEditImage runs at the end even when the result is cancelled.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	        super.onActivityResult(requestCode, resultCode, data);
	         
	        if (resultCode == RESULT_OK) 
	        {
	       	 
	            switch (requestCode) 
	            {
	                case CROPPED: 
	               	 
	               		 // Only a crop result with extras triggers the upload and the preview
	               		 // refresh.
	               		 Bundle extras = data.getExtras();
	                    if (extras != null) 
	                    {
	                    	 ftpImages ftpTask = new ftpImages();
	                    	 ftpTask.execute();
	                   	 
	                   	 loadEditImage();    
	                    }
	               	 break;
	                case PICKED:
	               	 	// The camera may return null data. The crop input then falls back to the
	               	 	// profile.jpg the camera wrote.
	               	 	Uri tempUri = data != null ? data.getData() : null;
			           	String path = Environment.getExternalStorageDirectory().getAbsolutePath();
							path = path + "/Handymen/Images/profile.jpg";															
							    
							// The crop is 300 × 300 at a 1:1 aspect, written to profile.jpg
							// instead of being returned as data. Its result comes back as CROPPED.
							Intent intent = new Intent(this, CropImage.class);
							intent.putExtra("outputX", 300);
						    intent.putExtra("outputY", 300);
						    intent.putExtra("aspectX", 1);
						    intent.putExtra("aspectY", 1);
						    intent.putExtra("scale", false);
						    intent.putExtra("return-data", false);
						    intent.putExtra("output", path);
						    intent.putExtra("output", path);
						    intent.putExtra("image-path", tempUri != null ? getRealPathFromURI(tempUri) : path);
						    startActivityForResult(intent, CROPPED);

		                    break;
	            }
	 
	        }
	   	 
	   	 	loadEditImage();
	}
	
	/**
	 * Redraws the badges for the current type. If a pending notification came from the other side
	 * ("U" for user, "H" for handyman), it is also passed to the stored handyman timeline.
	 */
	public void updateNotifTags()
	{
		String userType = getCurrentUserType();
		
		GlobalVariables gv = new GlobalVariables(MainActivity.this);
		
		String currentType;
		
		if(userType.equals("user"))
		{currentType = "U";}
		else{currentType = "H";}
		
		if(gv.getIsNotification(MainActivity.this) == true)
		{
			// The empty branch means a notification from the same side is ignored here.
			if(gv.getNotifSender(MainActivity.this).equals(currentType))
			{}
			else
			{
				try
				{
					// The static htimeline is set in DisplayPages. If it is still null, the call
					// throws and the exception is printed.
					FragmentHTimeline frag = GlobalVariables.htimeline;
					frag.showNewNotification();	
				}
				catch(Exception ex){ ex.printStackTrace();}
			}
		}
				
		if(userType.equals("user"))
		{
			// A nonzero count shows the badge with its number. Zero hides it and resets the text
			// to "0".
			if(GlobalVariables.uTimelineNotifCount() != 0)
			{
				relNotif_USched.setVisibility(RelativeLayout.VISIBLE);
				txtNotif_USched.setText(String.valueOf(GlobalVariables.uTimelineNotifCount()));
			}
			else
			{
				relNotif_USched.setVisibility(RelativeLayout.INVISIBLE);
				txtNotif_USched.setText(String.valueOf(0));
			}
			
			
			if(GlobalVariables.broadcastNotifCount() != 0)
			{
				relNotif_Broadcasts.setVisibility(RelativeLayout.VISIBLE);
				txtNotif_Broadcasts.setText(String.valueOf(GlobalVariables.broadcastNotifCount()));
			}
			else
			{
				relNotif_Broadcasts.setVisibility(RelativeLayout.INVISIBLE);
				txtNotif_Broadcasts.setText(String.valueOf(0));
			}
		}
		else
		{
			
			// Handyman badges follow the same rule, using the timeline and in-jobs counters.
			if(GlobalVariables.hTimelineNotifCount() != 0)
			{
				relNotif_HSched.setVisibility(RelativeLayout.VISIBLE);
				txtNotif_HSched.setText(String.valueOf(GlobalVariables.hTimelineNotifCount()));
			}
			else
			{
				relNotif_HSched.setVisibility(RelativeLayout.INVISIBLE);
				txtNotif_HSched.setText(String.valueOf(0));
			}
			
			
			if(GlobalVariables.inJobsNotifCount() != 0)
			{
				relNotif_HJobs.setVisibility(RelativeLayout.VISIBLE);
				txtNotif_HJobs.setText(String.valueOf(GlobalVariables.inJobsNotifCount()));
			}
			else
			{
				relNotif_HJobs.setVisibility(RelativeLayout.INVISIBLE);
				txtNotif_HJobs.setText(String.valueOf(0));
			}
		}
	}
}
