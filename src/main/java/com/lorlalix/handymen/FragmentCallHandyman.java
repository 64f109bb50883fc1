/*
 * Shows a confirmation lightbox for phoning a client or a tradesman, filled from the extras of an
 * Intent kept in the fragment's arguments. The call button dials the number straight away, shows a
 * toast, and for tradesman calls not started from the timeline, records the call details in
 * GlobalVariables. cancelLightbox plays a slide-down animation. When the animation starts it
 * removes one backdrop layer, chosen by layer and sender, and when it ends it removes the
 * fragment.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

public class FragmentCallHandyman extends Fragment {

		public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
		Intent i;
		String phoneNo;
		String name;
		String callTo;
		String company;
		String sender;
		String jobID;
		String imageURL;
		String calledID;
		/**
		 * "1" selects the first backdrop, any other non-null value selects the second, and null
		 * leaves the choice to sender.
		 */
		String layer;
		
		Activity mActivity;

		MainActivity.MyPageAdapter pageAdapter; 
	 	
		/**
		 * onCreateView reads every value from this Intent. It is also kept in the arguments, so a
		 * fragment re-created through the empty constructor gets it back.
		 */
		public FragmentCallHandyman(Intent intent) {
	 		i = intent;
	 		Bundle args = new Bundle();
	 		args.putParcelable("intent", intent);
	 		setArguments(args);
	     }
		
		/**
		 * On re-creation, the Intent is restored from the arguments set by the other constructor.
		 */
		public FragmentCallHandyman(){ }
	    
	    public static final FragmentCallHandyman newInstance(String message){	

			return null;		
		}

	    
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	        View v = inflater.inflate(R.layout.frag_callhandyman, container, false);
	        mActivity = getActivity();
	        // The arguments must hold an "intent" parcelable; without any arguments, getArguments
	        // returns null and this line throws.
	        i = getArguments().getParcelable("intent");
	  
	        ImageButton cmdCloseBox = (ImageButton) v.findViewById(R.id.cmdClose);
	        ImageButton cmdCall = (ImageButton) v.findViewById(R.id.cmdMakeCall);
	        final TextView txtName = (TextView) v.findViewById(R.id.txtName); 
	        TextView txtCaption = (TextView) v.findViewById(R.id.textView2); 
	        TextView txtCompany = (TextView) v.findViewById(R.id.txtCompany);
	        RoundedImageView avatar = (RoundedImageView) v.findViewById(R.id.imageView1);   
	        

	        phoneNo = i.getStringExtra("phone");
	        name = i.getStringExtra("name"); 
	        callTo = i.getStringExtra("callTo");  
	        company = i.getStringExtra("company"); 
	        jobID = i.getStringExtra("jobID");
	        imageURL = i.getStringExtra("imageURL"); 
	        sender = i.getStringExtra("sender"); 
	        calledID = i.getStringExtra("calledID");
	        layer = i.getStringExtra(("layer"));


	        // Only sender gets a default. callTo, imageURL and, for tradesman calls, company must
	        // be present, or the calls on them below throw.
	        if (sender ==null) sender = "-"; 
	        // "user" selects the client caption; any other value selects the tradesman caption.
	        if (callTo.equals("user")) {
	        	txtCaption.setText("Would you like to call this client?");
	        	txtCompany.setText("");
	        }
	        else {
	        	txtCaption.setText("Would you like to call this tradesman?");
	        	// An empty company, "null" or "-" is shown as "Freelancer" in grey italics, and
	        	// that text is also what gets recorded for the call.
	        	if (company.equals("") || company.equals("null") || company.equals("-")) {
	        		company = "Freelancer";  
	        		txtCompany.setTextColor(Color.GRAY); 
	        		txtCompany.setTypeface(null,Typeface.ITALIC);
	        	}
	        	txtCompany.setText(company);

	        }

	        // The avatar image appears both while loading and on error. The cast requires the host
	        // activity to be MainActivity.
	        Picasso.with((MainActivity) mActivity).load(imageURL.toString())
       		.placeholder(R.drawable.avatar) 
       		.error(R.drawable.avatar)    
       		.resize(300, 300)
       		.into(avatar);
       
	        txtName.setText(name); 
	         
	        cmdCloseBox.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View arg0) {
	        		cancelLightbox(); 
	        	}
	        });
	        
	        cmdCall.setOnClickListener(new View.OnClickListener() {
		        	@Override
		        	public void onClick(View arg0) {
		        		// ACTION_CALL dials without a confirm step and needs the CALL_PHONE
		        		// permission.
		        		Intent callIntent = new Intent(Intent.ACTION_CALL); 
		                callIntent.setData(Uri.parse("tel:" + phoneNo));    
		                mActivity.startActivity(callIntent);
			        	Toast.makeText(mActivity, "Calling " + name + "...", Toast.LENGTH_LONG).show();   
			        	// Only the exact value "handy" records the call, even though any
			        	// non-"user" value gets the tradesman caption.
			        	if (callTo.equals("handy") && !sender.equals("timeline")) {                                        // remember the last call details
				        	GlobalVariables.madeCall = true;                                      
				        	GlobalVariables.calledHandymanID = calledID;                     
				        	GlobalVariables.calledHandymanName = name; 
				        	GlobalVariables.calledPhoneNo = phoneNo;                        
				        	GlobalVariables.calledCompany = company;
				        	GlobalVariables.calledJobID = jobID; 
			        	}
			        	cancelLightbox(); 
		        	}
		        });	 
	       		 
	        return v;
	    }
	      
		
		
	   @Override
	   public void onAttach(Activity activity) {
	    	super.onAttach(activity);
	    	mActivity = activity; 
	    	
	    }
		 
		
		@Override
		public void onActivityCreated (Bundle savedInstanceState) {
		    super.onActivityCreated(savedInstanceState);
		    
		}

		 

		   /**
		    * This needs the fragment's view, so it works only between onCreateView and the
		    * destruction of that view.
		    */
		   public void cancelLightbox() {

				Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slidedown_info); 
				animation.setAnimationListener(new Animation.AnimationListener() {
		 			@Override
		 			public void onAnimationStart(Animation anim) {
		 				GlobalVariables gv = new GlobalVariables();
		 				
					    // For example, layer null with sender "-" removes the first backdrop,
					    // while layer null with sender "personview" removes the second.
					    if ("1".equals(layer)) { 
					    	gv.removeBackOfLightBox(mActivity); 
					    	 
					    }
					    else if (layer != null) {
					    	gv.removeSecondBackOfLightBox(mActivity); 
					    	 
					    }
					    else
					    {
					    	if (sender.equals("personview")) {
					    		gv.removeSecondBackOfLightBox(mActivity);
					    	}
					    	else { 
					    		gv.removeBackOfLightBox(mActivity); 
					    	}
					    } 
		 			}

		 			@Override
		 			public void onAnimationEnd(Animation anim) {
		 				 try {

		 				// If the activity is already gone when the animation ends, the exception
		 				// is ignored and no removal happens.
		 				getActivity().getSupportFragmentManager().beginTransaction().remove(FragmentCallHandyman.this).commit();

		 				 }catch (Exception ex) {} 
		 			}

		 			@Override
		 			public void onAnimationRepeat(Animation anim) { 
		 				
		 			} 

		 		});  
				getView().startAnimation(animation);
		    } 
 
}
