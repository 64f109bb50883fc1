/*
 * Holds app-wide state in public static fields and wraps one SharedPreferences file plus the
 * dimmed backdrop fragments shown behind lightboxes. Screens read and write the static fields
 * directly (call details, fragment references, contexts, the broadcast cell-state table), while
 * instance methods persist small values such as the registration page, open count, paused jobs and
 * notification counts. The static count readers and every *NotifCountInc method use the static
 * mContext, so the GlobalVariables(Context) constructor must have run before any of them. Each
 * backdrop pair needs show to be called before remove, because remove animates the fragment that
 * show placed in the container.
 */
package com.lorlalix.handymen;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.Dictionary;
import java.util.Hashtable;

public class GlobalVariables {
	//===COMMON VARIABLES====
	public static boolean madeCall = false;
	public static String calledHandymanID = "";
	public static String calledHandymanName = "";
	public static String calledJobID = "";
	public static String calledPhoneNo = "";
	public static String calledCompany = "";
	public static String onlineStatus = "";
	public static String currentUserType = "";
	public static int todayCount = 0;
	
	//==== AWS Link ====
	public static String profilePicDownloadLink = (ConnProperties.LOCAL != null ? "http://" + ConnProperties.LOCAL : "https://s3-us-west-2.amazonaws.com") + "/lorlalix.handymen/profile_pictures/";
	/**
	 * As with the profile picture link, the base is http plus ConnProperties.LOCAL when that is
	 * non-null, otherwise the public S3 host; both paths end in a slash so a file name can be
	 * appended directly.
	 */
	public static String attachmentPicDownloadLink = (ConnProperties.LOCAL != null ? "http://" + ConnProperties.LOCAL : "https://s3-us-west-2.amazonaws.com") + "/lorlalix.handymen/job_attachments/";
	public static FragmentHTimeline htimeline;
	public static FragmentHNotifications hNotifications;
	public static FragmentHSettings hSettings;
	public static FragmentTimeline timeline;
	public static FragmentBroadcasts myBroadcasts;
	public static FragmentContacts contactsFrag;
	public static FragmentEditHProfile editProfile;
	public static FragmentPersonView personView;
	public static Bitmap displayBitmap;
	public static FragmentDeleteMember delFragment;
	public static AppTutorial appTutorial;
	public static int broadcastSpinnerIndex = 0;
	/**
	 * Keys are list positions autoboxed to Integer and values are state strings; a Hashtable
	 * throws NullPointerException on a null key or value.
	 */
	public static Dictionary broadcastCellState = new Hashtable();
	public static Context mainContext;
	public static Context splashContext;
	/**
	 * Every persisted value in this class lives in this one preferences file, so key names must
	 * stay distinct across all the setters below.
	 */
	private static String PREFS_NAME = "lastPage";
	public static String tradeForSchedule;
	public static boolean wasLocationShared;
	public static boolean isNotification = false;
	/**
	 * Set only by the Context constructor and read by the static count readers, so it holds
	 * whichever context was passed most recently.
	 */
	static Context mContext;
		
	public GlobalVariables(){		
		
	}
	
	/**
	 * Because mContext is static, this replaces the context for all instances, not just this one.
	 */
	public GlobalVariables(Context context){
		mContext = context;
	}
	
	
	/**
	 * Casts to MainActivity, so any other context throws ClassCastException; the backdrop goes
	 * into relDarkness under tag "Background" with a fade-in enter animation and no exit
	 * animation.
	 */
	public void showBackOfLightBox(Context mContext){	
		FragmentManager fragmentManager = ((MainActivity)mContext).getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		FragmentDarkness fragDarkness = new FragmentDarkness();
		fragmentTransaction.setCustomAnimations(R.anim.lightbox_fade_in,0);
		fragmentTransaction.add(R.id.relDarkness, fragDarkness,"Background");
		fragmentTransaction.commit();
	}
	
	/**
	 * The transaction is begun up front but committed only in onAnimationEnd, so the backdrop
	 * stays on screen until the fade-out finishes; if no fragment sits in relDarkness, getView is
	 * called on null and throws.
	 */
	public void removeBackOfLightBox(Context mContext){
		final FragmentManager fragmentManager = ((MainActivity)mContext).getSupportFragmentManager();
		final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();		
		@SuppressWarnings("unused")
		FragmentDarkness darkness = new FragmentDarkness();
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.lightbox_fade_out);
		animation.setAnimationListener(new Animation.AnimationListener() {			
			@Override
			public void onAnimationStart(Animation animation) {				
				
			}			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}			
			@Override
			public void onAnimationEnd(Animation animation) {
				fragmentTransaction.remove(fragmentManager.findFragmentById(R.id.relDarkness)).commit();
			}
		});		
		FragmentDarkness fragDarkness = (FragmentDarkness)fragmentManager.findFragmentById(R.id.relDarkness);
		fragDarkness.getView().startAnimation(animation);		
	}
	
	/**
	 * Same steps as showBackOfLightBox, but the host must be a SplashActivity.
	 */
	public void showSplashBackOfLightBox(Context mContext){	
		FragmentManager fragmentManager = ((SplashActivity)mContext).getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		FragmentDarkness fragDarkness = new FragmentDarkness();
		fragmentTransaction.setCustomAnimations(R.anim.lightbox_fade_in,0);
		fragmentTransaction.add(R.id.relDarkness, fragDarkness,"Background");
		fragmentTransaction.commit();
	}
	
	/**
	 * Same fade-then-remove sequence as removeBackOfLightBox, cast to SplashActivity; show must
	 * have run first on that activity.
	 */
	public void removeSplashBackOfLightBox(Context mContext){
		final FragmentManager fragmentManager = ((SplashActivity)mContext).getSupportFragmentManager();
		final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();		
		@SuppressWarnings("unused")
		FragmentDarkness darkness = new FragmentDarkness();
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.lightbox_fade_out);
		animation.setAnimationListener(new Animation.AnimationListener() {			
			@Override
			public void onAnimationStart(Animation animation) {				
				
			}			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}			
			@Override
			public void onAnimationEnd(Animation animation) {
				fragmentTransaction.remove(fragmentManager.findFragmentById(R.id.relDarkness)).commit();
			}
		});		
		FragmentDarkness fragDarkness = (FragmentDarkness)fragmentManager.findFragmentById(R.id.relDarkness);
		fragDarkness.getView().startAnimation(animation);		
	}
	
	/**
	 * Uses a separate container, relSecondDarkness, and tag "Background2", so a second backdrop
	 * can be shown while the first one is still up.
	 */
	public void showSecondBackOfLightBox(Context mContext){	
		FragmentManager fragmentManager = ((MainActivity)mContext).getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		FragmentDarkness2 fragDarkness2 = new FragmentDarkness2();
		fragmentTransaction.setCustomAnimations(R.anim.lightbox_fade_in,0);
		fragmentTransaction.add(R.id.relSecondDarkness, fragDarkness2,"Background2");
		fragmentTransaction.commit();
	}
	
	/**
	 * Fades and then removes the fragment in relSecondDarkness, committing the removal only when
	 * the animation ends; show must have placed a fragment there first.
	 */
	public void removeSecondBackOfLightBox(Context mContext){			
		final FragmentManager fragmentManager = ((MainActivity)mContext).getSupportFragmentManager();
		final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		final FragmentDarkness2 darkness;
		darkness = 
				(FragmentDarkness2)fragmentManager.findFragmentByTag("Background2");
		
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.lightbox_fade_out);
		animation.setAnimationListener(new Animation.AnimationListener() {			
			@Override
			public void onAnimationStart(Animation animation) {				
				
			}			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}			
			@Override
			public void onAnimationEnd(Animation animation) {
				fragmentTransaction.remove(fragmentManager.findFragmentById(R.id.relSecondDarkness)).commit();
			}
		});		
		FragmentDarkness2 fragDarkness = (FragmentDarkness2)fragmentManager.findFragmentById(R.id.relSecondDarkness);
		fragDarkness.getView().startAnimation(animation);		
	}
	
	/**
	 * Doubles each single quote so the text can sit inside a SQL string literal, e.g. O'Brien
	 * becomes O''Brien; a null input throws NullPointerException.
	 */
	public String escapeText(String inputText){
		return inputText.replace("'", "''").replace("", "");		
	}
	
	//SAVE THE LAST CHANGED MAIN PAGE OF THE REGISTRATION PROCESS
	public void saveRegistrationPage(Context context, int pageNo){
		// We need an Editor object to make preference changes.
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putInt("pageNo", pageNo);
	    // Commit the edits!
	    editor.commit();
	}
	
	/**
	 * Returns 0 when no page has been saved yet.
	 */
	public int getLastRegistrationPage(Context context){
		// Restore preferences
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
	    int pageNo = settings.getInt("pageNo", 0);
	    return pageNo;
	}
	
	//INCREMENT COUNT EVERYTIME APP IS OPENED
	public void incOpenedCount(Context context){
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
	    SharedPreferences.Editor editor = settings.edit();
	    // Reads the stored count and writes it back plus one, e.g. 4 becomes 5, and a first launch
	    // goes from 0 to 1.
	    int incCount = getOpenedCount(context)+1;
	    editor.putInt("count", incCount);
	    editor.commit();		
	}
	public int getOpenedCount(Context context){
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
	    int count = settings.getInt("count", 0);
	    return count;
	}
	
	//STORED NOTIFICATION COUNTS
	public static int hTimelineNotifCount(){
		// Each of these readers returns 0 when its key has never been written and depends on
		// mContext having been set by the Context constructor.
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
	    int count = settings.getInt("hTimelineNotifCount", 0);
	    return count;
	}	
	public static int uTimelineNotifCount(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
	    int count = settings.getInt("uTimelineNotifCount", 0);
	    return count;
	}	
	public static int broadcastNotifCount(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
	    int count = settings.getInt("broadcastNotifCount", 0);
	    return count;
	}	
	public static int inJobsNotifCount(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
	    int count = settings.getInt("inJobsNotifCount", 0);
	    return count;
	}
	public static int totalNotifCount(){
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
	    int count = settings.getInt("totalNotifCount", 0);
	    return count;
	}
		
	//INCREMENT NOTIFICATION COUNTS, AN INCREMENT OF 0 RESETS THE COUNT
	public void hTimelineNotifCountInc(int incValue){		
	    SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
	    SharedPreferences.Editor editor = settings.edit();
	    // Adds incValue to the stored value, e.g. 3 plus 2 stores 5; an incValue of 0 resets it to
	    // 0, and a negative value subtracts with no floor, so 3 and -5 stores -2.
	    int incCount = hTimelineNotifCount()+incValue;
	    if(incValue == 0)
	    	incCount = 0;
	    editor.putInt("hTimelineNotifCount", incCount);	    
	    editor.commit();		
	}
	public void uTimelineNotifCountInc(int incValue){		
	    SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
	    SharedPreferences.Editor editor = settings.edit();
	    // Same add-or-reset rule as the handyman timeline count, under its own key.
	    int incCount = uTimelineNotifCount()+incValue;
	    if(incValue == 0)
	    	incCount = 0;
	    editor.putInt("uTimelineNotifCount", incCount);	    
	    editor.commit();		
	}
	public void broadcastNotifCountInc(int incValue){		
	    SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
	    SharedPreferences.Editor editor = settings.edit();
	    int incCount = broadcastNotifCount()+incValue;
	    if(incValue == 0)
	    	incCount = 0;
	    editor.putInt("broadcastNotifCount", incCount);	    
	    editor.commit();		
	}
	public void inJobsNotifCountInc(int incValue){		
	    SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
	    SharedPreferences.Editor editor = settings.edit();
	    int incCount = inJobsNotifCount()+incValue;
	    if(incValue == 0)
	    	incCount = 0;
	    editor.putInt("inJobsNotifCount", incCount);	    
	    editor.commit();		
	}
	public void totalNotifCountInc(int incValue){		
	    SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, 0);
	    SharedPreferences.Editor editor = settings.edit();
	    // None of the per-section increment methods touch this total, so callers must adjust it
	    // themselves to keep it consistent with the section counts.
	    int incCount = totalNotifCount()+incValue;
	    if(incValue == 0)
	    	incCount = 0;
	    editor.putInt("totalNotifCount", incCount);	    
	    editor.commit();		
	}
	
	//STORE PAUSED JOBS AS A STRING
	public void setPausedJobs(Context context, String jobList){		
	    // The job list is stored as one opaque string, and a new call replaces the whole previous
	    // value.
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
	    SharedPreferences.Editor editor = settings.edit();	    	    
	    editor.putString("pausedJobs", jobList);	    
	    editor.commit();		
	}
	
	public String getPausedJobs(Context context){		
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
	    // Returns an empty string when no paused jobs have been stored.
	    String jobs = settings.getString("pausedJobs", "");	    
	    return jobs;
	}
	
	public void setNotifSender(Context context, String userType){
		// We need an Editor object to make preference changes.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("sender", userType);
		// Commit the edits!
		editor.commit();
	}
	
	public String getNotifSender(Context context){		
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
	    // Falls back to "U" when no sender has been stored.
	    String sender = settings.getString("sender", "U");	    
	    return sender;
	}	
	
	public void addCellState(int position, String state){
		// Hashtable.put replaces any existing state for the same position.
		broadcastCellState.put(position, state);
	}
	
    public void updateCellState(int position, String state){
    	// Removes the old entry and then stores the new one, leaving exactly one value for the
    	// position.
    	broadcastCellState.remove(position);
    	broadcastCellState.put(position, state);
	}
    
    public String getCellState(int position){
    	// A position that was never added makes get return null, and toString then throws
    	// NullPointerException, so callers must add the position first.
    	return broadcastCellState.get(position).toString();
	}
    
    public void setIsNotification(Context context, boolean is){
		// We need an Editor object to make preference changes.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isNotification", is);
		// Commit the edits!
		editor.commit();
	}
    
    /**
     * The stored flag is separate from the static isNotification field; neither this method nor
     * the setter reads or updates that field.
     */
    public boolean getIsNotification(Context context){		
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
	    boolean is = settings.getBoolean("isNotification", false);	    
	    return is;
	}	    
    
}
