/*
 * Shows the splash screen and decides where the app goes next. onCreate sends two heartbeat
 * broadcasts, clears the launcher badge and notification 100, and makes sure the bundled local
 * database is on the device. It then fades in the title. When that animation ends, isRegistered
 * reads tblregstatus and either opens MainActivity and closes the splash, or shows the light box
 * backdrop with a FragmentBeta tagged "Beta" and sender "Splash". initDatabase and isRegistered
 * share the database field and close it before returning.
 */
package com.lorlalix.handymen;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import me.leolin.shortcutbadger.ShortcutBadger;

public class SplashActivity extends FragmentActivity
{
	private SQLiteDatabase database;
	private static final String[] fields = { "setting", "_id" };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

		GlobalVariables.splashContext = SplashActivity.this;

		Intent gtalkHeartbeat = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
		sendBroadcast(gtalkHeartbeat);
		Intent mcsHeartbeat = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");
		sendBroadcast(mcsHeartbeat);

		//Reset totalNotification Count:
		try  {
			GlobalVariables glv = new GlobalVariables(SplashActivity.this);
			// The badge and the stored count are both set to 0; any failure is ignored so the
			// splash still continues.
			ShortcutBadger.applyCount(SplashActivity.this,0);
			glv.totalNotifCountInc(0);
		}  catch (Exception e) {

		}

		//Removing the pending notification.
		try {
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(ns);
			// 100 is the notification ID cancelled here; a failure is ignored.
			mNotificationManager.cancel(100);

		}  catch (Exception e) {

		}

        ImageView img1 = (ImageView)findViewById(R.id.imageView1);
        Animation an2 = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.slideright_info);
        img1.setAnimation(an2);

		try 
		{
			// Runs before the title animation starts, so the database is in place when
			// isRegistered runs at animation end; an IOException is only printed.
			initDatabase(this);
		} 
		catch (IOException e) 
		{			
			e.printStackTrace();
		}

        final TextView txtLum = (TextView)findViewById(R.id.txtLorlalix);
        
        final Animation an4 = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.fade_in2);
        
        txtLum.startAnimation(an4);
			    
	    an4.setAnimationListener(new Animation.AnimationListener() 
		    {						 
	    		 @Override
				public void onAnimationEnd(Animation animation) 
	    		 {
			             //Some finalizing code after the animation ends
	    			 	if(isRegistered())
		    			{
	    			 		// finish removes the splash from the back stack, so Back from
	    			 		// MainActivity does not return here.
	    			 		startActivity(new Intent(SplashActivity.this,MainActivity.class));
				   		  	finish();
		    			}
		    			else
		    			{
		    				// Not registered: the backdrop is shown and FragmentBeta is added into
		    				// relFragChild with slide-up and slide-down animations.
		    				GlobalVariables gv = new GlobalVariables();
		    				gv.showSplashBackOfLightBox(SplashActivity.this);
						 	Bundle bundle = new Bundle();
						 	bundle.putString("sender", "Splash");
						 	
						 	FragmentManager fragmentManager = getSupportFragmentManager();
					    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					    	FragmentBeta fragBeta = new FragmentBeta();
					    	fragBeta.setArguments(bundle);
					    	fragmentTransaction.setCustomAnimations(R.anim.slideup_info, R.anim.slidedown_info, R.anim.slideup_info, R.anim.slidedown_info);
					    	fragmentTransaction.add(R.id.relFragChild, fragBeta,"Beta");
							fragmentTransaction.commit();
		    			}
	    		 
	    		 }
			
			     @Override
				public void onAnimationRepeat(Animation animation) 
			     {
					 
		    	 }
			
			     @Override
				public void onAnimationStart(Animation animation) 
			     {
			     }
		    });
    }
    
    //Opens a new activity: IntroActivity
    public void startRegistration()
    {
    	startActivity(new Intent(this,IntroActivity.class));
		finish();
    }
    
    public void initDatabase(Context thisContext) throws IOException
	{
		//Open a new connection to the database Object
		DBHelper myDBHelper = new DBHelper(thisContext);
		// Opened before createDataBase; this handle runs the probe query below and is closed at
		// the end.
		database = myDBHelper.getReadableDatabase();
		
		try
		{
			myDBHelper.createDataBase(thisContext);
			
			//We have the database on disk. Lets access it.
			String strQuery = "SELECT * FROM tblUserDetails";
			// This query only probes that tblUserDetails exists. The cursor is only closed. If it
			// throws, the bundled database is copied in.
			Cursor c = database.rawQuery(strQuery, null);
			c.close();
		}
		catch(Exception e)
		{				

			//Check if you have the database file on your device. Then physically dump it to the device.
			try
			{
				// Any failure from createDataBase or the probe lands here; a failing copy is only
				// printed, and the method still closes the database.
				myDBHelper.copyDataBase();
				
			} 
			catch (Exception e1) 
			{
				
				e1.printStackTrace();
			}
		}
		
		database.close();
	}
 
	public boolean isRegistered()
	{
		boolean regd = false;
		String setting;
		Cursor c = null;

		try
		{
			DBHelper myDBHelper = new DBHelper(this);
			database = myDBHelper.getReadableDatabase();
			
			// Only the first row's setting column is read; an empty table makes getString throw,
			// which sends control to the catch block.
			c = database.query("tblregstatus", fields, null, null, null, null, null);
	
			c.moveToPosition(0);
			
			setting = c.getString(c.getColumnIndex("setting"));
			
			// contains, not equals: "1" and "10" both count as registered, "0" does not.
			if(setting.contains("1"))
				regd = true; 
			
			c.close();
			database.close();
		}
		catch (Exception ex)
		{
			//Could not read from the database. Error messages to follow:
			try
			{
				ex.printStackTrace();
				// The cursor and the database opened above are let go before trying again.
				if (c != null)
					c.close();
				database.close();
				// If this recovery succeeds, the status is not read again and the method returns
				// false.
				initDatabase(SplashActivity.this);
				
			}
			catch(Exception exc)
			{
				DBHelper myDBHelper = new DBHelper(this);
			
				try 
				{
					// Reached when the recovery above throws: the bundled database is copied
					// directly and the status is read once more.
					myDBHelper.copyDataBase();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				
				// Opened again: the field may hold a database already closed or never opened.
				database = myDBHelper.getReadableDatabase();
				c = database.query("tblregstatus", fields, null, null, null, null, null);
				
				try
				{
					c.moveToPosition(0);
					
					setting = c.getString(c.getColumnIndex("setting"));
					
					if(setting.contains("1"))
						regd = true; 
					
					c.close();
				}
				catch(Exception exc1)
				{
					
				}
				
				// The cursor is closed again here whether or not the inner read succeeded.
				c.close();	
				database.close();
			}
		}
		
		return regd;
	}

}
