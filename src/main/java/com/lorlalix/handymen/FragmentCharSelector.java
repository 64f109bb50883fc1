/*
 * Lets the person choose between the "user" and "handyman" roles by tapping one of two images. The
 * choice is kept in three places: the isUser flag, the enabled and disabled image resources, and
 * the static IntroVariables fields (userType "user"/"handy", userTypeForRetry "U"/"H"). Continue
 * writes IntroVariables.userType to the database and to IntroVariables.saveAnItem, then moves the
 * IntroActivity pager to item 2 and records page 2. Back moves to item 0 and records page 0.
 * isUser starts true, but IntroVariables is set only by a tap, so continuing without a tap saves
 * whatever userType already held.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

public class FragmentCharSelector extends Fragment {
	boolean isUser = true;
	private SQLiteDatabase database;
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	Context mContext;
	View v;

	public static final FragmentCharSelector newInstance(String message)
	{
		FragmentCharSelector f = new FragmentCharSelector();
	    Bundle bdl = new Bundle(1);
	    bdl.putString(EXTRA_MESSAGE, message);
	    f.setArguments(bdl);
	    return f;
	}
	
	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
		mContext = getActivity();
 	    getArguments().getString(EXTRA_MESSAGE);
        View v = inflater.inflate(R.layout.activity_selection, container, false);
 	    this.v = v;
 	    
        return v;
    }
    
    @Override
    public void onAttach(Activity activity) {
     super.onAttach(activity);
    }
 
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
     super.onActivityCreated(savedInstanceState);
     
     // The image views are final so both click listeners can swap the images on either view.
     final ImageView imgUser = (ImageView)v.findViewById(R.id.imgUser);
     final ImageView imgHandyman = (ImageView)v.findViewById(R.id.imgHandyman);
 
    	imgUser.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
  
			// This acts only on a real switch. Tapping the role that is already selected changes
			// nothing.
			if(!isUser)
			{
				imgUser.setImageResource(R.drawable.user_enabled);
				imgHandyman.setImageResource(R.drawable.handyman_disabled);
				isUser = true;
				IntroVariables.userType = "user";
				IntroVariables.userTypeForRetry = "U";
			}
			
        }
       });
       
      imgHandyman.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
  
			if(isUser)
			{
				imgUser.setImageResource(R.drawable.user_disabled);
				imgHandyman.setImageResource(R.drawable.handyman_enabled);
				isUser = false;
				IntroVariables.userType = "handy";
				IntroVariables.userTypeForRetry = "H";
			}
			
        }
       });
     
     // These buttons are found through the host activity's view tree, not through v, so they must
     // already be attached to the activity window when onActivityCreated runs.
     ImageButton cmdAgree = (ImageButton)getActivity().findViewById(R.id.cmdContinueCharSelect);
     ImageButton cmdDisagree = (ImageButton)getActivity().findViewById(R.id.cmdBackCharSelect);
     
     
    	cmdAgree.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
			
			ContentValues insertValues = new ContentValues();
			insertValues.put("userType", IntroVariables.userType);
			
			DBHelper helper = new DBHelper(getActivity());
			database = helper.getReadableDatabase();
			
			// A null where clause updates every row in both tables. If a table is empty, nothing
			// is written to it.
			database.update("tblUserDetails", insertValues, null, null);
			database.update("tblCurrentUserType", insertValues, null, null);
			database.close();
			
			// The role is stored a second time outside the database, through
			// IntroVariables.saveAnItem.
			IntroVariables.saveAnItem(mContext, "userType", IntroVariables.userType);
			
        	((IntroActivity)getActivity()).getPager().setCurrentItem(2, true);
            getActivity().overridePendingTransition(R.anim.slideup_info, R.anim.slideup_info);
        	GlobalVariables gv = new GlobalVariables();
        	gv.saveRegistrationPage(mContext, 2);
			
        }
       });
       
      // Back leaves the role choice and the database untouched; it only moves the pager to item 0
      // and records page 0.
      cmdDisagree.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
      	
        	((IntroActivity)getActivity()).getPager().setCurrentItem(0, true);
            getActivity().overridePendingTransition(R.anim.slideup_info, R.anim.slideup_info);
            
        	GlobalVariables gv = new GlobalVariables();
        	gv.saveRegistrationPage(mContext, 0);
       }
     });

    }

	}
