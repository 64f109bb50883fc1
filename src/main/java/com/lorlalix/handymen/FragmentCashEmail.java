/*
 * A step in the IntroActivity registration pager. Its continue button starts InitActivity and
 * closes the host activity. Its back button records page 16 through GlobalVariables and then moves
 * the pager to item 16. markAsRegistered writes one registration-status row to the local database
 * on its own; no code here calls it.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class FragmentCashEmail extends Fragment {
	boolean isUser = true;
	private SQLiteDatabase database;
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	Context mContext;
	View v;

	/**
	 * onCreateView calls getArguments().getString, which throws on a null Bundle, so the fragment
	 * must be created through this factory rather than the bare constructor.
	 */
	public static final FragmentCashEmail newInstance(String message)
	{
		FragmentCashEmail f = new FragmentCashEmail();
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
        // The local variable shadows the field, so it is copied into this.v; onActivityCreated
        // runs after onCreateView and looks up both buttons in that stored view.
        View v = inflater.inflate(R.layout.frag_emailcashdetails, container, false);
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
     
     final ImageButton cmdAgree = (ImageButton)v.findViewById(R.id.cmdContinueCashEmail);
     ImageButton cmdDisagree = (ImageButton)v.findViewById(R.id.cmdBackCashEmail);
     
     
     
    	cmdAgree.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
			
			// finish() closes the host after InitActivity is started, so the back key does not
			// return to this registration screen.
			startActivity(new Intent(getActivity(), InitActivity.class));
			getActivity().finish();
			
        }
       });
       
      cmdDisagree.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
        	// Page 16 is saved first and then the same pager item is shown; the cast assumes the
        	// host activity is an IntroActivity.
        	GlobalVariables gv = new GlobalVariables();
        	gv.saveRegistrationPage(mContext, 16);
        	
        	((IntroActivity)getActivity()).getPager().setCurrentItem(16, true);
            getActivity().overridePendingTransition(R.anim.slideup_info, R.anim.slideup_info);
       }
     });
    }
    
    /**
     * Every call inserts a new row with setting "1" into tblregstatus, with no check for an
     * existing row, so repeated calls add duplicate rows.
     */
    public void markAsRegistered()
    {
    	ContentValues insertValues = new ContentValues();
		insertValues.put("setting", "1");
		
		DBHelper helper = new DBHelper(getActivity());
		database = helper.getReadableDatabase();
		
		database.insert("tblregstatus", null, insertValues);
		database.close();
    }

	}
