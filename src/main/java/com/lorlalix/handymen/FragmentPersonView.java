/*
 * Shows a handyman's profile as an overlay fragment. The identity fields come from the intent
 * given at construction and are shown at once, while three background SOAP requests fetch
 * attributes, up to five reviews and team members; each request fills its own part of the view in
 * onPostExecute on the UI thread. The tasks share the fragment's fields: all three send
 * handymanID, all write into widgets found in onCreateView, and profession, teamNames and
 * teamTitles are filled by tasks and read later by click listeners. onAttach must store the
 * activity before onCreateView runs, and onResume rebuilds the lower button bar each time the
 * fragment resumes.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class FragmentPersonView extends Fragment {

	
	/**
	 * Each action URI and method name pair is used by one inner task: the first by
	 * GetHandymanAttributes, the second by GetReviews, the third by GetTeamMembers.
	 */
	String Reg_SOAP_ACTION = "http://handymeninfo.com/GetHandymanAttributes"; 
	String METHOD_NAME = "GetHandymanAttributes";
	
	String Reg_SOAP_ACTION2 = "http://handymeninfo.com/GetHandymanReviews"; 
	String METHOD_NAME2 = "GetHandymanReviews";
	
	String Reg_SOAP_ACTION3 = "http://handymeninfo.com/GetTeamMembers"; 
	String METHOD_NAME3 = "GetTeamMembers";
	
	/**
	 * Static, so every instance shares it; each onCreateView overwrites it from its own arguments
	 * before reading the extras.
	 */
	static Intent i;
	Activity mActivity;
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	MainActivity.MyPageAdapter pageAdapter;
	/**
	 * rating, service, value and quality hold the score strings split out of the attributes reply;
	 * callSender is what the call button passes on as "sender".
	 */
	String rating, service, value, quality, imgURL, callSender;
	String sender,jobID,handymanID,name,company,phone,surname, trade;
	String payCash,payTransfer,payMobile;
	RatingBar ratRating, ratService, ratValue, ratQuality;
	RatingBar ratServiceDark, ratValueDark, ratQualityDark;
	ImageView imgERTag, imgNewTag;
	String isER, isNew;
	/**
	 * qualifications, languages and profession come from the attributes reply; profession is also
	 * read by the call button's click handler.
	 */
	SoapObject resultValue;
	String qualifications,languages,profession;
	TextView txtName,txtCompany,txtQualifications,txtLanguages,txtSurname,txtTeam, txtTrade, txtNoComments;
	View v;
	CircularImageView picCash, picTransfer, picMobile;
	LinearLayout relLowerButtons;
	RelativeLayout relTeam;
	/**
	 * Raw SOAP replies kept by the review and team tasks between doInBackground and onPostExecute.
	 */
	SoapObject reviewResultValue, teamResultValue;
	/**
	 * Filled by GetTeamMembers, one entry per returned member in reply order; the three member
	 * image click handlers read indexes 0, 1 and 2.
	 */
	ArrayList<String> teamNames, teamTitles;
	boolean wereDetailsFetched;
	/**
	 * Decoded in onCreateView; the member click handlers compare the tapped image with
	 * defaultBitmap and pass placeholderBitmap on instead when they match.
	 */
	Bitmap defaultBitmap, placeholderBitmap;
	
	/**
	 * The intent is kept in the static field i and in the arguments, from which each instance,
	 * also one re-created through the empty constructor, takes it back in onCreateView.
	 */
	public FragmentPersonView(Intent intent) {
		
		i = intent;
		Bundle args = new Bundle();
		args.putParcelable("intent", intent);
		setArguments(args);
	}
	
	public FragmentPersonView() { }

	public static final FragmentPersonView newInstance(Intent extras) {        
	       
	       return null;
	   }
	
	/**
	 * Builds the view in four steps: it reads the extras, binds the widgets, starts the avatar
	 * load and the three server tasks, and then wires the click handlers. The widget fields set
	 * here are the ones the tasks update later, so this must run before any task finishes.
	 */
	@Override
 	public View onCreateView(LayoutInflater inflater, ViewGroup container,
 			Bundle savedInstanceState) {
 		// Inflate the layout for this fragment
 		 v = inflater.inflate(R.layout.activity_person_view, container, false);
 		 
 		  // mActivity must already be set by onAttach. Both drawables are cast to BitmapDrawable
 		  // so their pixels can be compared later with sameAs.
 		  defaultBitmap = ((BitmapDrawable)mActivity.getResources().getDrawable(R.drawable.avatar)).getBitmap();
          placeholderBitmap = ((BitmapDrawable)mActivity.getResources().getDrawable(R.drawable.place_holder)).getBitmap();
 		
         // set all defaults
         wereDetailsFetched = false;
         
	     //get data from the intent passed in
         i = getArguments().getParcelable("intent");
         // Only jobID gets a default ("-") when missing. sender and imgURL are dereferenced
         // further down, so the intent must carry both.
         handymanID = i.getStringExtra("handymanID");
	     name = i.getStringExtra("name");
	     company = i.getStringExtra("company");
	     phone = i.getStringExtra("phone");
	     imgURL = i.getStringExtra("imgURL");
	     surname = i.getStringExtra("surname");
	     trade = i.getStringExtra("trade");
	     sender = i.getStringExtra("sender");
	     jobID = i.getStringExtra("jobID");
	     if (jobID == null) jobID = "-";
	     
	     txtName = (TextView) v.findViewById(R.id.txtName);
	     txtCompany = (TextView) v.findViewById(R.id.txtCompany);
	     txtQualifications = (TextView) v.findViewById(R.id.txtQualifications);
	     txtLanguages = (TextView) v.findViewById(R.id.txtLanguages);
	     txtSurname = (TextView) v.findViewById(R.id.txtSurname);
	     txtTrade = ((TextView) v.findViewById(R.id.TextView07));
	     imgERTag = (ImageView) v.findViewById(R.id.imgERTag);
	     imgNewTag = (ImageView) v.findViewById(R.id.imgNewTag);
	     
	     ratRating = (RatingBar) v.findViewById(R.id.rat);
	     ratService = (RatingBar) v.findViewById(R.id.RatingBar03);
	     ratValue = (RatingBar) v.findViewById(R.id.RatingBar02);
	     ratQuality = (RatingBar) v.findViewById(R.id.RatingBar01);
	     
	     ratServiceDark = (RatingBar) v.findViewById(R.id.RatingBar03dark);
	     ratValueDark = (RatingBar) v.findViewById(R.id.RatingBar02dark);
	     ratQualityDark = (RatingBar) v.findViewById(R.id.RatingBar01dark);
	     
	     picCash = (CircularImageView) v.findViewById(R.id.RoundedImageView04);
	     picTransfer = (CircularImageView) v.findViewById(R.id.RoundedImageView06);
	     picMobile = (CircularImageView) v.findViewById(R.id.RoundedImageView05);
	     
	     relTeam =  (RelativeLayout) v.findViewById(R.id.relOurTeam);
	     
	     txtTeam =  (TextView) v.findViewById(R.id.TextView10);
	     
	     txtNoComments = (TextView) v.findViewById(R.id.txtNoComments);
	     
	     // set defaults
	     txtName.setText(name);
	     txtSurname.setText(surname);
	     RoundedImageView avatar = (RoundedImageView) v.findViewById(R.id.imageView1); 
	     
	     
	     // figure out what existed before using this screen
	     if (sender.equals("timeline"))
	         callSender = "timeline";
	     else
	    	 callSender = sender;
	     
	    
	    // The cached copy is invalidated and both caches are bypassed, so the avatar is downloaded
	    // again every time this view is built. The avatar drawable shows while loading and on
	    // error, and the image is resized to 400x400.
	    Picasso.with(mActivity).invalidate(imgURL.toString());
		Picasso.with(mActivity)
	    .load(imgURL.toString())
	    .placeholder(R.drawable.avatar) 
	    .memoryPolicy(MemoryPolicy.NO_CACHE )
        .networkPolicy(NetworkPolicy.NO_CACHE)
	    .error(R.drawable.avatar)
	    .resize(400, 400)
	    .into(avatar);
	     
	    // Opens FragmentImageViewer over relFragChild with the full name and the trade text as
	    // currently shown, which stays the layout's initial text until the attributes reply sets
	    // it.
	    avatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent i = new Intent();
				
				i.putExtra("imageURL", imgURL);
				i.putExtra("name", name + " " + surname);
				i.putExtra("title", txtTrade.getText().toString());
		    	
				FragmentManager fragmentManager = ((MainActivity)mActivity).getSupportFragmentManager();
		    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		    	FragmentImageViewer fragImg = new FragmentImageViewer(i);
		    	
		    	fragmentTransaction.add(R.id.relFragChild, fragImg, "View");
		    	fragmentTransaction.commit();
		    	
				
			}
		});
	    	
	    
	     //Spawn a new task to fetch the handyman's details from the server 
	    GetHandymanAttributes task = new GetHandymanAttributes();
	    // AsyncTask.execute() uses the shared serial executor on Android 3.0 and later, so the
	    // reviews and team requests each start only after the one before has finished.
	    task.execute();  
	    	
	    // Get reviews from the server
	    GetReviews revTask = new GetReviews();
	    revTask.execute();
	    
	    // Get team members details
	    GetTeamMembers teamTask = new GetTeamMembers();
	    teamTask.execute();
	   
	     //Set the onclick listener for the call button
	     ImageButton cmdCall = (ImageButton) v.findViewById(R.id.cmdCall);
	     // Dismisses this view first, then opens the second lightbox layer and slides
	     // FragmentCallHandyman into relSecondChild.
	     cmdCall.setOnClickListener(new View.OnClickListener() 
	     {	
	 			@Override
	 			public void onClick(View v) 
	 			{
	 				cancelLightbox();
	 				
	 				// Collects everything the call screen needs, including the original sender and
	 				// the "handy" call target.
	 				Intent i = new Intent();
	 				i.putExtra("name", name + " " + surname);
	 				i.putExtra("phone", phone);
	 				i.putExtra("callTo", "handy");
	 				i.putExtra("company", company);
	 				i.putExtra("calledID", handymanID);
	 				i.putExtra("jobID", jobID);
	 				i.putExtra("imageURL", imgURL);
	 				i.putExtra("sender", callSender);
	 			    // Layer "2" pairs with showSecondBackOfLightBox and relSecondChild, as the erase
	 			    // dialog does: this view's own backdrop is still being removed from the first.
	 			    i.putExtra("layer", "2");
	 				
	 	    		//start the LighBox Screen
	 	 			GlobalVariables gv = new GlobalVariables();
	 	   			gv.showSecondBackOfLightBox(mActivity);
	 	          
	 				//Translate the trade ID to a title
	 				CommonFunctions cf = new CommonFunctions(mActivity);
	 				// profession is filled only by GetHandymanAttributes.
	 				GlobalVariables.tradeForSchedule = cf.getTradeTitle(profession);
	 				
	 				FragmentManager fragmentManager = ((MainActivity)mActivity).getSupportFragmentManager();
	 		    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	 		    	FragmentCallHandyman fragCall = new FragmentCallHandyman(i);
	 		    	fragmentTransaction.setCustomAnimations(R.anim.slideup_info, R.anim.slidedown_info, R.anim.slideup_info, R.anim.slidedown_info );
	 		    	fragmentTransaction.add(R.id.relSecondChild, fragCall, "Call");
	 		    	fragmentTransaction.commit();
	 				
	 			}});
	     
	   //Set the onclick listener for the close button
	     ImageButton cmdCloseBox = (ImageButton) v.findViewById(R.id.ImageButton10);
	     // The close button only runs the slide-down dismissal; the fragment is removed when that
	     // animation ends.
	     cmdCloseBox.setOnClickListener(new View.OnClickListener() 
	     {	
	 			@Override
	 			public void onClick(View v) 
	 			{
	 				cancelLightbox();
			     }});
	     
	     //Set onclicks for the teammates
	     
		final RoundedImageView imgMem1 = (RoundedImageView) v.findViewById(R.id.RoundedImageView01);    
	    final RoundedImageView imgMem2 = (RoundedImageView) v.findViewById(R.id.RoundedImageView02); 
	    final RoundedImageView imgMem3 = (RoundedImageView) v.findViewById(R.id.RoundedImageView03); 
	     
	     // Takes the bitmap this member image currently shows. If it still equals the avatar
	     // default (sameAs compares pixels), the placeholder is shown instead. Name and title come
	     // from index 0 of the lists filled by GetTeamMembers, so those lists must exist before
	     // the tap.
	     imgMem1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
				    // Assumes the image loader left a BitmapDrawable in the view; any other
				    // drawable type fails this cast.
				    final Bitmap bitmap = ((BitmapDrawable)imgMem1.getDrawable()).getBitmap();
					if(bitmap.sameAs(defaultBitmap)) 	
						GlobalVariables.displayBitmap = placeholderBitmap;
					else
						GlobalVariables.displayBitmap = bitmap;
					
					Intent i = new Intent();
					
					i.putExtra("name", teamNames.get(0));
					i.putExtra("title", teamTitles.get(0));
					
					
			    	CommonFunctions cf = new CommonFunctions(mActivity);
    				cf.showTeamImageViewer(mActivity, i);
			    	
					
				}
			});
	     
	     // Same as the first member handler, for index 1 and the second image.
	     imgMem2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					final Bitmap bitmap = ((BitmapDrawable)imgMem2.getDrawable()).getBitmap();
					if(bitmap.sameAs(defaultBitmap)) 	
						GlobalVariables.displayBitmap = placeholderBitmap;
					else
						GlobalVariables.displayBitmap = bitmap;
					
					
					Intent i = new Intent();
					
					i.putExtra("name", teamNames.get(1));
					i.putExtra("title", teamTitles.get(1));
					
					
			    	CommonFunctions cf = new CommonFunctions(mActivity);
    				cf.showTeamImageViewer(mActivity, i);
				}
			});
	     
	     // Same as the first member handler, for index 2 and the third image.
	     imgMem3.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					final Bitmap bitmap = ((BitmapDrawable)imgMem3.getDrawable()).getBitmap();
					if(bitmap.sameAs(defaultBitmap)) 	
						GlobalVariables.displayBitmap = placeholderBitmap;
					else
						GlobalVariables.displayBitmap = bitmap;
					
					Intent i = new Intent();
					
					i.putExtra("name", teamNames.get(2));
					i.putExtra("title", teamTitles.get(2));
					
					
			    	CommonFunctions cf = new CommonFunctions(mActivity);
    				cf.showTeamImageViewer(mActivity, i);
				}
			});
	     
	     
	     
	     return v;
 	}
	
	/**
	 * Runs from onResume, so the rating state is read again each time the fragment resumes. The
	 * bar and divider show only when sender is "contacts"; the listeners are attached in every
	 * case. The rate button turns active only if the handyman is not rated yet and a job has
	 * already happened. For example, not rated with a job done gives an enabled button, while
	 * already rated gives a gray disabled one whatever the job state.
	 */
	public void setUpLowerButtons() {
		
		ImageButton cmdErase = (ImageButton) v.findViewById(R.id.cmdErase);
		ImageButton cmdRateContact = (ImageButton) v.findViewById(R.id.cmdRateContact);
	    relLowerButtons = (LinearLayout) v.findViewById(R.id.linLowerButtons);
	    View bottomLine = v.findViewById(R.id.View02);
	    
	    // show the lower buttons as the screen was called from contacts
	    if (sender.equals("contacts")) {
	    	// show erase button
	    	relLowerButtons.setVisibility(View.VISIBLE);
	    	bottomLine.setVisibility(View.VISIBLE);
	    	
	    	// check if the handyman has been rated before
	    	CommonFunctions cf  = new CommonFunctions(mActivity);
	    	
	    	// Both checks are local lookups through CommonFunctions keyed by handymanID.
	    	boolean isHandymanRated = cf.isHandymanRated(handymanID);
	    	boolean hasJobHappened = cf.isAfterJob(handymanID);
	    	
	    	// button was set to active / green
	    	if (isHandymanRated == false && hasJobHappened == true) {
	    		cmdRateContact.setBackgroundResource(R.layout.btn_rate_contact);
	    		cmdRateContact.setEnabled(true);
				cmdRateContact.setFocusable(true);
	    	}
				
	    	// button was set to gray as handyman had been rated before or no job has happened yet
			else {
				
				cmdRateContact.setBackgroundResource(R.drawable.ratecontact_gray);
				cmdRateContact.setEnabled(false);
				cmdRateContact.setFocusable(false);
			
	    	}
	    }
	    // hide erase button
	    else {
	    	relLowerButtons.setVisibility(View.GONE);
	    	bottomLine.setVisibility(View.GONE);
	    }
	   
	   //Set the onclick listener for the erase button
	     cmdErase.setOnClickListener(new View.OnClickListener() 
	     {	
	 			@Override
	 			public void onClick(View v) 
	 			{
	 				// Publishes this fragment through GlobalVariables before the dialog opens, so
	 				// code outside this class can reach it.
	 				GlobalVariables.personView = FragmentPersonView.this;
	 				
	 				Intent i = new Intent();
		    		i.putExtra("action", "delete_contact");
		    		// The contact to delete is identified by handymanID, carried under the "jobID"
		    		// key together with the "delete_contact" action.
		    		i.putExtra("jobID", handymanID);
		    		i.putExtra("theEditor", "-");
		    		i.putExtra("layer", "2");
		    		
		    		//start the Second LayerLightbox Screen
		    		GlobalVariables gv = new GlobalVariables();
		          	gv.showSecondBackOfLightBox(mActivity);
		    	            
		          	FragmentManager fragmentManager = ((MainActivity)mActivity).getSupportFragmentManager();
			    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			    	FragmentYesNoDialog fragDialog = new FragmentYesNoDialog(i);
			    	fragmentTransaction.add(R.id.relSecondChild, fragDialog, "Dialog");
			    	fragmentTransaction.commit();
	 			}});
	     
	  //Set the onclick listener for the rate contact button
	     cmdRateContact.setOnClickListener(new View.OnClickListener() 
	     {	
	 			@Override
	 			public void onClick(View v) 
	 			{
	 				GlobalVariables.personView = FragmentPersonView.this;
	 				
	 				 Intent i = new Intent(mActivity, RateActivity.class);
	 				 // Packs an empty first part, the ID and the displayed full name,
	 				 // colon-separated; ID 17 with name X and surname Y gives "-:17:X Y".
	 				 i.putExtra("theCode", "-:" + handymanID + ":" + txtName.getText().toString() + " " + txtSurname.getText().toString());
	                 mActivity.startActivity(i);
	 			}});
	}
	
    /**
     * Keeps the host activity, used throughout as the context and cast to MainActivity for its
     * fragment manager.
     */
    @Override
    public void onAttach(Activity myactivity) {
       super.onAttach(myactivity);
       
       mActivity = myactivity;
    }
    
    @Override
    public void onResume() {
    	super.onResume();

        setUpLowerButtons();
        
    }
    
    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    }
	
	/**
	 * Fetches the handyman's attributes as one semicolon-separated string and applies them to the
	 * view.
	 */
	public class GetHandymanAttributes extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) 
		{			
	          // Stays null if the call throws, because the exception is only printed;
	          // onPostExecute then fails on split and is caught there, so the view keeps its
	          // initial values.
	          String result=null;
	           
		    	// Prepare the HTTP call and send the request
		          ConnProperties conProp = new ConnProperties();
		         
		          SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME);
		          request.addProperty("handymanID", handymanID);
		         
		         SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		          envelope.setOutputSoapObject(request);
		          // ksoap2's dotNet flag formats the request for a .NET-style web service.
		          envelope.dotNet = true;
		
		          try {
		               // The timeout is 100000 ms, which is 100 seconds.
		               HttpTransportSE androidHttpTransport = new HttpTransportSE(conProp.URL, 100000);
		               androidHttpTransport.call(Reg_SOAP_ACTION, envelope); // Send the HTTP call
				     
		               result = envelope.getResponse().toString();
		              
		          	   if (result == null)
		          	   { 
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
	    	 // Get all the handyman's details
	    	 String[] handyman = result.split(";");
	    	 // Set before any field is indexed, so it is true even when the mapping then fails.
	    	 wereDetailsFetched = true;
	    	
	    	 // map the details
	    	 qualifications = handyman[1];
	    	 languages = handyman[2];
	    	 rating = handyman[0];
	    	 service = handyman[3];
	    	 value = handyman[4];
	    	 quality = handyman[5];
	    	 payCash = handyman[6];
	    	 payMobile = handyman[7];
	    	 payTransfer = handyman[8];
	    	 profession = handyman[9];
	    	 isER = handyman[10];
	    	 isNew = handyman[11];
	    	 
	    	 // Now set the details on the display
	    	 txtName.setText(name);
	    	 txtCompany.setText(company);
	    	 txtQualifications.setText(qualifications);
	    	 txtLanguages.setText(languages);
	    	 txtSurname.setText(surname);
	    	 
	    	 // The reply order is cash, mobile, transfer, but setPaymentDetails takes cash,
	    	 // transfer, mobile, so the arguments are reordered here.
	    	 setPaymentDetails(payCash, payTransfer, payMobile);
	    	 
	    	 //Save the new details to the database
        	 CommonFunctions cf = new CommonFunctions(mActivity);
        	 
        	 // Stores the trimmed rating, ER flag and new flag against the handyman in the local
        	 // store.
        	 cf.updateContactDetails(handymanID.trim(), rating.trim(), isER.trim(), isNew.trim());
        	 
        	 //Translate the trade ID to a title
     		 txtTrade.setText(cf.getTradeTitle(profession));
             
     		 // Once real values arrive, the four detail texts switch to normal weight and black.
     		 txtTrade.setTypeface(null, Typeface.NORMAL); 
     		 txtCompany.setTypeface(null, Typeface.NORMAL);
     		 txtQualifications.setTypeface(null, Typeface.NORMAL);
     		 txtLanguages.setTypeface(null, Typeface.NORMAL);
     		 
     		 txtTrade.setTextColor(Color.BLACK);
     		 txtCompany.setTextColor(Color.BLACK);
     		 txtQualifications.setTextColor(Color.BLACK);
     		 txtLanguages.setTextColor(Color.BLACK);
     		 
	    	 // set the rating bars
	    	 ratRating.setProgress((int) (Math.round(Double.valueOf(rating).doubleValue() * 2)));
	    	 ratService.setProgress((int) (Math.round(Double.valueOf(service).doubleValue() * 2)));
	    	 ratValue.setProgress((int) (Math.round(Double.valueOf(value).doubleValue() * 2)));
	    	 ratQuality.setProgress((int) (Math.round(Double.valueOf(quality).doubleValue() * 2)));
	    	 
	    	 // The ER flag is trimmed before comparison, so anything other than "0" shows the tag.
	    	 if (isER.trim().equals("0")) {
	    		 imgERTag.setVisibility(View.GONE);
	    	 }
	    	 else {
	    		 imgERTag.setVisibility(View.VISIBLE);
	    	 }
	    	 
	    	 // The new flag is compared without trimming, so only exactly "1" shows the new tag
	    	 // with the unrated bar and the dark rating overlays.
	    	 if (isNew.equals("1")){
	    		 
	    		 // show the rating bars as dark
	    		 
	    		 imgNewTag.setVisibility(View.VISIBLE);
	    		 RatingBar ratUnrated = (RatingBar) v.findViewById(R.id.ratUnrated);
	    		 ratUnrated.setVisibility(View.VISIBLE);
	    		 
	    		 ratQualityDark.setVisibility(View.VISIBLE);
	    		 ratServiceDark.setVisibility(View.VISIBLE);
	    		 ratValueDark.setVisibility(View.VISIBLE);
	    		 
	    		 
	    	 }
	    	 else {
	    		 
	    		 // show the rating bars as normal / unfaded
	    		 
	    		 imgNewTag.setVisibility(View.INVISIBLE);
	    		 RatingBar ratUnrated = (RatingBar) v.findViewById(R.id.ratUnrated);
	    		 ratUnrated.setVisibility(View.GONE);
	    		 ratQualityDark.setVisibility(View.GONE);
	    		 ratServiceDark.setVisibility(View.GONE);
	    		 ratValueDark.setVisibility(View.GONE);
	    		 
	    	 }
	    	 
	    	 if(result.contains("3")) {
	    		 
	         }       
	         Log.i("Connection", result); // Print the response     
	          
	      } catch (Exception ex) {
	         ex.printStackTrace();
	      }
	}
	   
	}

	/**
	 * Each flag shows the coloured icon only when it is exactly "1"; any other value shows the
	 * gray one. A null argument throws, and the caller's catch stops the rest of its display.
	 */
	public void setPaymentDetails(String cashVal, String transVal, String mobileVal) {
		
		// Cash
		if (cashVal.equals("1")) {
			picCash.setImageResource(R.drawable.pay_cash);
		}
		else {
			picCash.setImageResource(R.drawable.pay_cash_gray);
		}
		
		// Mobile
		if (mobileVal.equals("1")) {
			picMobile.setImageResource(R.drawable.pay_mobile);
		}
		else {
			picMobile.setImageResource(R.drawable.pay_mobile_gray);
		}
		// Transfer
		if (transVal.equals("1")) {
			picTransfer.setImageResource(R.drawable.pay_transfer);
		}
		else {
			picTransfer.setImageResource(R.drawable.pay_transfer_gray);
		}
		
	}
	
	/**
	 * Slides the view down. The backdrop is removed as the animation starts, and the fragment is
	 * removed only when it ends, so the view stays on screen until the slide is done. getView()
	 * must be non-null, so this only works while the view exists.
	 */
	public void cancelLightbox() {
		 
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slidedown_info);
		 
		animation.setAnimationListener(new Animation.AnimationListener(){
			
			@Override
			public void onAnimationStart(Animation animation){
				GlobalVariables gv = new GlobalVariables();
				gv.removeBackOfLightBox(mActivity);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation){
			}
		
			@Override
			public void onAnimationEnd(Animation animation) {
				getActivity().getSupportFragmentManager().beginTransaction().remove(FragmentPersonView.this).commit();
		    }
		});
			
		getView().startAnimation(animation);	
	}
	
	/**
	 * Fetches up to five reviews and lists each one as "date;content".
	 */
	public class GetReviews extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) 
		{			
	          String result=null;
	           
		    	// Prepare the HTTP call and send the request
		          ConnProperties conProp = new ConnProperties();
		         
		          SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME2);
		          // Asks the service for at most five reviews.
		          request.addProperty("returnCount", "5");
		          request.addProperty("handymanID", handymanID);
		         
		         SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		          envelope.setOutputSoapObject(request);
		          envelope.dotNet = true;
		
		          try {
		               HttpTransportSE androidHttpTransport = new HttpTransportSE(conProp.URL, 100000);
		               androidHttpTransport.call(Reg_SOAP_ACTION2, envelope); // Send the HTTP call
					   // The reply object is kept in a field, and the returned "1" only marks
					   // success for onPostExecute; any failure leaves the result null.
					   reviewResultValue = (SoapObject) envelope.getResponse();	
					   result = "1";
				 
		          } catch (Exception e) { 
		             e.printStackTrace();
		          } 	    	
		       		    	
				return result;
			
		}
		
	   @Override
	   protected void onPostExecute(String result) {
	      try {	      
	    	 
	    	 // A null result throws on contains and is caught below, so no list is set up.
	    	 if(result.contains("1")) {
	    		  
	    		 // Get all the reviews details
	    	 
		    	 ArrayList <String> allReviews = new ArrayList <String>();
		    	 String content, reviewDate;
		    	 String []resultList ;
		    	 
		    	 // Sized to the reply's property count, one string per review.
		    	 resultList = new String[reviewResultValue.getPropertyCount()];
		    	 	   
		    	 for (int i=0; i < reviewResultValue.getPropertyCount(); i++)
		    	  {
		    	    
		    		   resultList[i]=reviewResultValue.getPropertyAsString(i).toString();
		    		   
		    		   Log.d("response", resultList[i]);
		    		   
		    		   //Seperate the string based on delimeter - ;
		    	   	   String[] rev = resultList[i].split(";");
		    	   	   // Fields 3 and 4 are the date and the text; "p;q;r;D;Great work" gives
		    	   	   // "D;Great work". A row with fewer than five fields throws and ends the
		    	   	   // whole listing.
		    	   	   content = rev[4];
		    	   	   reviewDate =  rev[3];
		    	   	   
		    	   	   allReviews.add(reviewDate + ";" + content);
		    		  	
		    	  }
		    	    
		    	    // Get the listview and populate it
		  	   		ListView lv = (ListView) mActivity.findViewById(R.id.lstComments);
	   				SpecialAdapterComments arrayAdapter = new SpecialAdapterComments(mActivity, android.R.layout.simple_list_item_1, allReviews);

	   				
		  	   		arrayAdapter.notifyDataSetChanged();
			    		    	   
			    	lv.setAdapter(arrayAdapter);
			    	
			    	// An empty reply shows the no-comments label and skips the touch handling.
			    	if(allReviews.size() == 0) {
			    		txtNoComments.setVisibility(View.VISIBLE);
			    	}
			    	else {
			    		
			    		txtNoComments.setVisibility(View.GONE);
					    // On press, the list asks its ancestors to stop intercepting touches so it
					    // can scroll inside the enclosing scroll container; on release it lets
					    // them intercept again. Every event is still handed to the list and
					    // reported as consumed.
					    lv.setOnTouchListener(new View.OnTouchListener() {
					        // Setting on Touch Listener for handling the touch inside ScrollView
					        @Override
					        public boolean onTouch(View v, MotionEvent event) {
					            // Disallow the touch request for parent scroll on touch of child view
					        	int action = event.getAction();
					        	switch (action) {
				                case MotionEvent.ACTION_DOWN:
				                // Disallow ScrollView to intercept touch events.
				                v.getParent().requestDisallowInterceptTouchEvent(true);
				                break;

				                case MotionEvent.ACTION_UP:
				                // Allow ScrollView to intercept touch events.
				                v.getParent().requestDisallowInterceptTouchEvent(false);
				                break;
				            }
					            v.onTouchEvent(event);
					            return true;
					        }
					    });
			    	}
	    	 }
	       
	         else if(result.contains("3")) {
	        	
	        	 Log.d("feedback response", result);
	         }       
	         Log.i("Connection", result); // Print the response     
	          
	      } catch (Exception ex) {
	         ex.printStackTrace();
	      }
	   }  
	}
	
	
	/**
	 * Fetches the handyman's team, fills the name and title lists for every member, and shows at
	 * most the first three members.
	 */
	public class GetTeamMembers extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) 
		{			
	          String result=null;
	           
		    	// Prepare the HTTP call and send the request
		          ConnProperties conProp = new ConnProperties();
		         
		          SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME3);
		          request.addProperty("handymanID", handymanID);
		         
		         SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		          envelope.setOutputSoapObject(request);
		          envelope.dotNet = true;
		
		          try {
		               HttpTransportSE androidHttpTransport = new HttpTransportSE(conProp.URL, 100000);
		               androidHttpTransport.call(Reg_SOAP_ACTION3, envelope); // Send the HTTP call
					   // As in GetReviews, the reply object goes into a field and "1" marks
					   // success.
					   teamResultValue = (SoapObject) envelope.getResponse();	
					   result = "1";
				 
		          } catch (Exception e) { 
		             e.printStackTrace();
		          } 	    	
		       		    	
				return result;
			
		}
		
	   @Override
	   protected void onPostExecute(String result) {
	      try {	      
	    	 
	    	 // A null result throws here and is caught, so the team block and lists stay as they
	    	 // were.
	    	 if(result.contains("1")) {
	    		  
	    		 // Get all the team members details
	    	 
		    	 String id, fname, lname, position, imgURL;
		    	 String []resultList ;
		    	 String []team ;
		    	 
		    	 resultList = new String[teamResultValue.getPropertyCount()];
		    	 
		    	 // New lists replace earlier ones, so the indexes always follow the latest reply.
		    	 teamNames = new ArrayList<String>();
		    	 teamTitles = new ArrayList<String>();
		    	 
		    	 // check if the team is of 0 members
		    	 if(resultList.length == 0) {
		    		 
		    		 // show the label as invisible
		    		 txtTeam.setVisibility(View.GONE);
		    		 relTeam.setVisibility(View.GONE);
		    	 }
		    	 else {
		    		 // show the label as visible
		    		 txtTeam.setVisibility(View.VISIBLE);
		    		 relTeam.setVisibility(View.VISIBLE);
		    		 
		    	 }
		    	 
		    	  // Get an image loader
		    	  ImageLoader imageLoader=ImageLoader.getInstance();
		    	  // The singleton loader gets the default configuration before use. With the
		    	  // options below it shows the avatar while loading, for an empty URI and on
		    	  // failure, and caches images in memory and on disk.
		    	  imageLoader.init(ImageLoaderConfiguration.createDefault(mActivity));
		    	 
		    	  // Get options for displaying the images
		    	 DisplayImageOptions options = new DisplayImageOptions.Builder()
										    	.showImageOnLoading(R.drawable.avatar)
										    	.showImageForEmptyUri(R.drawable.avatar)
										    	.showImageOnFail(R.drawable.avatar)
										    	.cacheInMemory(true)
										    	.cacheOnDisc(true)
										    	.build();
		    	
		    	 TextView txtMem1 = (TextView) v.findViewById(R.id.txtMem1);
		    	 TextView txtMem2 = (TextView) v.findViewById(R.id.txtMem2);
		    	 TextView txtMem3 = (TextView) v.findViewById(R.id.txtMem3);
		    	 
		    	 RoundedImageView imgMem1 = (RoundedImageView) v.findViewById(R.id.RoundedImageView01);
		    	 RoundedImageView imgMem2 = (RoundedImageView) v.findViewById(R.id.RoundedImageView02);
		    	 RoundedImageView imgMem3 = (RoundedImageView) v.findViewById(R.id.RoundedImageView03);
		    	
		    	 
		    	 // Every member goes into teamNames and teamTitles, but only indexes 0 to 2 are
		    	 // shown; a fourth member is listed without being displayed.
		    	 for (int i=0; i < teamResultValue.getPropertyCount(); i++)
		    	  {
		    	    
		    		   resultList[i] = teamResultValue.getPropertyAsString(i).toString();
		    		   
		    		   Log.d("response", resultList[i]);
		    		   
		    		   //Seperate the string based on delimeter - ;
		    	   	   team = resultList[i].split(";");
		    	   	   
		    	   	   // Fields 2 to 5 are first name, last name, position and image base; a base
		    	   	   // P becomes the image address "P.png".
		    	   	   id = team[1];
		    	   	   fname =  team[2];
		    	   	   lname =  team[3];
		    	   	   position =  team[4];
		    	   	   imgURL = team[5]+ ".png";
		    	   	   
		    	   	  teamNames.add(fname + " " + lname);
		    	   	  teamTitles.add(position);
		    	   	   
		    	   	 // Errors while showing one member are swallowed, so the loop goes on with the
		    	   	 // next row.
		    	   	 try
					 {	   
		    	   		if (i==0) {
		    	   			txtMem1.setText(fname);
		    	   			imageLoader.displayImage(imgURL, imgMem1, options);
		    	   			txtMem1.setVisibility(View.VISIBLE);
		    	   			imgMem1.setVisibility(View.VISIBLE);
		    	   		}
		    	   		if (i==1) {
		    	   			txtMem2.setText(fname);
		    	   			imageLoader.displayImage(imgURL, imgMem2, options);
		    	   			txtMem2.setVisibility(View.VISIBLE);
		    	   			imgMem2.setVisibility(View.VISIBLE);
		    	   		}
		    	   		if (i==2) {
		    	   			txtMem3.setText(fname);
		    	   			imageLoader.displayImage(imgURL, imgMem3, options);
		    	   			txtMem3.setVisibility(View.VISIBLE);
		    	   			imgMem3.setVisibility(View.VISIBLE);
		    	   		}
		    	   		
					 } 
					 catch(Exception ex)
					 {
					 }
		    	   	   
		  		  	
		    	  }    	   
	    	 }
	       
	         else if(result.contains("3")) {
	        	 
	         }       
	         // Logs the outcome marker; for a successful call that is "1", not the reply itself.
	         Log.i("Connection", result); // Print the response     
	          
	      } catch (Exception ex) {
	         ex.printStackTrace();
	      }
	   }
	  
	}
}
