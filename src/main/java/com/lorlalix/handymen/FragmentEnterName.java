/*
 * Fills its first-name and surname fields from the first row of tblUserDetails on each resume,
 * treating a stored "0" as no value. On Continue it writes them back, including an empty surname.
 * Back saves and shows pager page 5 instead. Each method opens the database handle and closes it
 * before it ends.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

/**
 * Name page. Continuing needs only a non-empty first name, stores the names and leaves the intro
 * for InitActivity.
 */
public class FragmentEnterName extends Fragment {
	
	 public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";  
	 View v;
	 Context mContext;
	 boolean isUser = true;
	 /**
	  * Reassigned by the Continue handler and getNameIfAny, and closed again within the same call.
	  */
	 private SQLiteDatabase database;


	  public final static  FragmentEnterName newInstance(String message) {
		  
		  FragmentEnterName f = new FragmentEnterName();
	        Bundle bdl = new Bundle(1);
	 
	        bdl.putString(EXTRA_MESSAGE, message);
	        f.setArguments(bdl);
	 
	        return f;
	    }



	    @Override
	    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
	        
	    	mContext = getActivity();
	    	getArguments().getString(EXTRA_MESSAGE);
	        v = inflater.inflate(R.layout.frag_entername, container, false);
	        return v;
	    }

	    @Override
	    public void onAttach(Activity activity) {
	        super.onAttach(activity);
	    }
	    

	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	        
	        ImageButton cmdAgree = (ImageButton) v.findViewById(R.id.cmdContinueEnterName);
	        ImageButton cmdDisagree = (ImageButton) v.findViewById(R.id.cmdBackEnterName);
	        
	        final EditText txtFirstName = (EditText) v.findViewById(R.id.txtFName);	        	        	
	        final EditText txtSurname = (EditText) v.findViewById(R.id.txtFSurname);
	        
	        cmdAgree.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					
					
					// Only the first name is checked; a blank surname is accepted and stored as an
					// empty string.
					if(txtFirstName.getText().toString().trim().equals("")) {
						Toast.makeText(getActivity(), "Please enter a name.", Toast.LENGTH_SHORT).show();
						
					} else {
					
						// The names as confirmed here are the ones InitActivity registers.
						ContentValues insertValues = new ContentValues();
						insertValues.put("firstName", txtFirstName.getText().toString().trim());
						insertValues.put("surname", txtSurname.getText().toString().trim());
						
						DBHelper helper = new DBHelper(getActivity());
						database = helper.getReadableDatabase();
						// A null where clause writes the names into every row of tblUserDetails.
						database.update("tblUserDetails", insertValues, null, null);
						database.close();
						
						startActivity(new Intent(getActivity(), InitActivity.class));
						// Finishing the intro activity takes it off the back stack, so pressing
						// Back in InitActivity does not return here.
						getActivity().finish();
					}
					
				}
			
			});
	        
	        cmdDisagree.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
				
					GlobalVariables gv = new GlobalVariables();
					gv.saveRegistrationPage(mContext, 5);
					
					((IntroActivity)getActivity()).getPager().setCurrentItem(5, true);
					getActivity().overridePendingTransition(R.anim.slideup_info, R.anim.slideup_info);
				}
			
			});
		        
	       
	      
	    }
	    
	    
	    @Override
		public void onResume() {
			
			super.onResume();
			// Runs on every resume, so the fields are reloaded from storage each time, replacing
			// any edits that were not saved.
			getNameIfAny();
			
			
		}

		/**
		 * Looks the fields up in this fragment's own view v, which onCreateView has set before
		 * onResume runs.
		 */
		public void getNameIfAny(){
			
			DBHelper helper = new DBHelper(getActivity());
			database = helper.getReadableDatabase();
			
			Cursor c = database.rawQuery("SELECT * FROM tblUserDetails", null);
			
			c.moveToFirst();
			
			String firstName, surname;
			firstName = c.getString(c.getColumnIndex("firstName"));
			surname = c.getString(c.getColumnIndex("surname"));
			
			
			EditText txtFirstName = (EditText) v.findViewById(R.id.txtFName);	        	        	
			EditText txtSurname = (EditText) v.findViewById(R.id.txtFSurname);
			
			// Only a stored "0" is skipped; an empty stored string is still written into the field
			// and clears it.
			if(! firstName.equals("0")){
				txtFirstName.setText(firstName);
			}
			
			if(! surname.equals("0")){
				txtSurname.setText(surname);
			}
			
			c.close();
			database.close();
			
		}

	  

	


}
