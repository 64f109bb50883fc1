/*
 * Registration page for a service provider's details. It fills a trade spinner with a placeholder
 * followed by the names from CommonFunctions.getTradeList(), and on each resume it refills the
 * name fields from tblUserDetails. On Continue it checks the trade and both names, turns the
 * chosen trade name into its tblTrades id, writes every field into tblUserDetails and moves the
 * IntroActivity pager to page 8. Back moves the pager to page 5 instead. Each database method
 * opens its own DBHelper connection and closes it before it finishes.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

public class FragmentEnterHDetails extends Fragment {
	
	 public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";  
	 View v;
	 Context mContext;
	 boolean isUser = true;
	 /**
	  * Shared by the Continue handler, getNameIfAny and getTradeCode; each one reassigns it to a
	  * fresh connection and closes it before returning.
	  */
	 SQLiteDatabase database;
	 /**
	  * Spinner labels: index 0 is the placeholder that blocks Continue, and the rest are trade
	  * names that getTradeCode must be able to find in tblTrades.
	  */
	 ArrayList<String> jobList;


	  public final static  FragmentEnterHDetails newInstance(String message) {
		  
		  FragmentEnterHDetails f = new FragmentEnterHDetails();
	        Bundle bdl = new Bundle(1);
	 
	        bdl.putString(EXTRA_MESSAGE, message);
	        f.setArguments(bdl);
	 
	        return f;
	    }



	    @Override
	    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
	    	
	    	mContext = getActivity();
	    	CommonFunctions cf = new CommonFunctions(mContext);
	    	
	    	// onCreateView runs before onActivityCreated, so the list is filled before the adapter
	    	// there wraps it; a new list is built each time the view is re-created.
	    	jobList = new ArrayList<String>();
	    	
	    	// The Continue handler compares against this exact text, so changing one without the
	    	// other would let the placeholder pass the check.
	    	jobList.add("---Choose Field---");
	    	jobList.addAll(cf.getTradeList());
	    	
	    	
	    	getArguments().getString(EXTRA_MESSAGE);
	        v = inflater.inflate(R.layout.frag_enterhdetails, container, false);
	        return v;
	    }

	    @Override
	    public void onAttach(Activity activity) {
	        super.onAttach(activity);
	    }
	    

	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	        
	        ImageButton cmdAgree = (ImageButton) getActivity().findViewById(R.id.cmdContinueEnterH);
	        ImageButton cmdDisagree = (ImageButton) getActivity().findViewById(R.id.cmdBackEnterH);
	        final Spinner spTrades = (Spinner) v.findViewById(R.id.spnTrades);
	        
	        ArrayAdapter<String> tradesAdapter = new ArrayAdapter<String>
	        (mContext, android.R.layout.simple_spinner_dropdown_item, jobList);
	        	spTrades.setAdapter(tradesAdapter);
	        	
	        final EditText txtFirstName = (EditText) v.findViewById(R.id.txtName);	        	        	
	        final EditText txtSurname = (EditText) v.findViewById(R.id.txtSurname);
	        final EditText txtCompany = (EditText) v.findViewById(R.id.txtCompany);
	        final EditText txtAddress = (EditText) v.findViewById(R.id.txtAddress);
	        
	        cmdAgree.setOnClickListener(new View.OnClickListener() {	
	        	
	        	 
				@Override
				public void onClick(View v) {
					
					String firstName = txtFirstName.getText().toString().trim();
					String surname = txtSurname.getText().toString().trim();
					String company = txtCompany.getText().toString().trim();
					String address = txtAddress.getText().toString().trim();
					
									
					// Checks run in the order trade, first name, surname, and only the first one
					// that fails is reported.
					if (spTrades.getSelectedItem().toString().trim().equals("---Choose Field---")){
						
						CommonFunctions cf = new CommonFunctions(mContext);
				        cf.showErrorLightBox(mContext, "Please select your field of work before proceeding");
					} else {
						
						// Looked up before the name checks, so the trade query runs even when a
						// name is then found missing.
						String tradeCode = getTradeCode(spTrades.getSelectedItem().toString().trim());
						
						if(firstName.equals("")) {
							Toast toast = Toast.makeText(mContext, "Please enter the your first name", Toast.LENGTH_LONG);
				       		toast.show();
						} else if(surname.equals("")) {
							Toast toast = Toast.makeText(mContext, "Please enter the your surname", Toast.LENGTH_LONG);
				       		toast.show();
						} else {
							// Company name is optional
							ContentValues insertValues = new ContentValues();
					        // The address, like the company, is stored even when empty, as an
					        // empty string; only the two names are required.
					        insertValues.put("firstName", firstName);
					        insertValues.put("surname", surname);
					        insertValues.put("companyName", company);
					        insertValues.put("physAddress", address);
					        insertValues.put("profession", tradeCode);
					       
							DBHelper helper = new DBHelper(mContext);
							database = helper.getReadableDatabase();				
							// A null where clause updates every row of tblUserDetails, and
							// getNameIfAny later reads the first row back.
							database.update("tblUserDetails", insertValues, null, null);
							database.close();
							
							
							GlobalVariables gv = new GlobalVariables();
							// Saves the same index the pager is moved to next, 8 here.
							gv.saveRegistrationPage(mContext, 8);
							
							((IntroActivity)getActivity()).getPager().setCurrentItem(8, true);
							getActivity().overridePendingTransition(R.anim.slideup_info, R.anim.slideup_info);
						}	
					}

				}
			
			});	
	        
	        cmdDisagree.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
				
					GlobalVariables gv = new GlobalVariables();
					// Saves index 5 and returns to that page without storing anything typed on
					// this page.
					gv.saveRegistrationPage(mContext, 5);
					
					((IntroActivity)getActivity()).getPager().setCurrentItem(5, true);
					getActivity().overridePendingTransition(R.anim.slideup_info, R.anim.slideup_info);
				}
			
			});
		        
	       
	      
	    }
	    
	    
	    @Override
		public void onResume() {
			
			super.onResume();
			// Runs on every resume, so the name fields are reloaded from storage each time the
			// page returns, replacing any edits that were not saved.
			getNameIfAny();
			
			
		}

		/**
		 * Copies firstName and surname from the first row of tblUserDetails into the fields, and
		 * treats a stored "0" as no value, leaving that field as it is. The fields are found
		 * through the activity, so they must be on screen when this runs.
		 */
		public void getNameIfAny(){
			
			DBHelper helper = new DBHelper(getActivity());
			database = helper.getReadableDatabase();
			
			Cursor c = database.rawQuery("SELECT * FROM tblUserDetails", null);
			
			c.moveToFirst();
			
			String firstName, surname;
			firstName = c.getString(c.getColumnIndex("firstName"));
			surname = c.getString(c.getColumnIndex("surname"));
			
			EditText txtFirstName = (EditText) getActivity().findViewById(R.id.txtName);	        	        	
			EditText txtSurname = (EditText) getActivity().findViewById(R.id.txtSurname);
			
			if(! firstName.equals("0")){
				txtFirstName.setText(firstName);
			}
			
			if(! surname.equals("0")){
				txtSurname.setText(surname);
			}
			
			c.close();
			database.close();
			
		}
	    
	    /**
	     * Returns the tradeID of the tblTrades row whose tradeName equals the spinner label. The
	     * label is passed as a bound argument, not spliced into the SQL, and if several rows
	     * match, the first one returned is used.
	     */
	    public String getTradeCode (String tradeName){
			
			DBHelper helper = new DBHelper(getActivity());
			database = helper.getReadableDatabase();
			
			Cursor c = database.rawQuery("SELECT * FROM tblTrades WHERE tradeName = ?", new String[] { tradeName });
			
			c.moveToFirst();
			
			String tradeCode;
			tradeCode = c.getString(c.getColumnIndex("tradeID"));
			
			c.close();
			database.close();
			
			return tradeCode;
			
			
		
		}
	


}
