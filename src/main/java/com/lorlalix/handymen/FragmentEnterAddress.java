/*
 * Registration step that collects a postal address from three text lines and two spinners.
 * Continue requires a non-blank first line, writes the joined address into physAddress of
 * tblUserDetails, records page 9 through GlobalVariables and moves IntroActivity's pager there;
 * Back does the same for page 7 without saving anything. The two lookup helpers each open a
 * database through DBHelper, read the first matching row and close it again.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

public class FragmentEnterAddress extends Fragment {

	 public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	 Context mContext;
	 SQLiteDatabase database;
	 boolean isUser = true;
	 
	 View v;
	//newInstance constructor for creating fragment with arguments
	    public static final FragmentEnterAddress newInstance(String message)
	    {
	        // Stores the message in the arguments under EXTRA_MESSAGE, where onCreateView reads it
	        // back.
	        FragmentEnterAddress f = new FragmentEnterAddress();
	        Bundle bdl = new Bundle(1);
	        bdl.putString(EXTRA_MESSAGE, message);
	        f.setArguments(bdl);
	        return f;
	    }
	 
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
		    mContext = getActivity();
		           
		    String message = getArguments().getString(EXTRA_MESSAGE);
		    v =  inflater.inflate(R.layout.frag_enteraddress, container, false);
		    return v;
		  }
			 
			@Override
			public void onAttach(Activity activity) {
			    super.onAttach(activity);
			}
			
			 
		  @Override
		    public void onActivityCreated(Bundle savedInstanceState){
		        super.onActivityCreated(savedInstanceState);
		        
		        // Buttons and fields are wired here rather than in onCreateView, which relies on v
		        // having already been inflated there.
		        ImageButton cmdAgree = (ImageButton) v.findViewById(R.id.cmdContinueEnterAdd);
		        ImageButton cmdDisagree = (ImageButton) v.findViewById(R.id.cmdBackEnterAdd);
		        
		        final Spinner spTradeCity = (Spinner) v.findViewById(R.id.spnTradeCity);
		        
		        final Spinner spnTradeCountry = (Spinner) v.findViewById(R.id.spnTradeCountry);
		        
		        final EditText txtAddressLine1 = (EditText) v.findViewById(R.id.txtAddressLine1);
		        final EditText txtAddressLine2 = (EditText) v.findViewById(R.id.txtAddressLine2);
		        final EditText txtAddressLine3 = (EditText) v.findViewById(R.id.txtAddressLine3);
		        
		        cmdAgree.setOnClickListener(new OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	
		            	String add1 = txtAddressLine1.getText().toString().trim();
		            	String add2 = txtAddressLine2.getText().toString().trim();
		            	String add3 = txtAddressLine3.getText().toString().trim();
		            	// The selected items are read as text, so each spinner needs a selection
		            	// when Continue is pressed.
		            	String tradeCity = spTradeCity.getSelectedItem().toString().trim();
		            	String tradeCountry = spnTradeCountry.getSelectedItem().toString().trim();
		            	
		            	// Check that the first address line was entered
		            	if (add1.equals("")){
		            		Toast.makeText(mContext,
		                        	"Please enter your address", 
		                        	Toast.LENGTH_LONG).show();
		            	}else 
		            	{
		            		
		                	ContentValues insertValues = new ContentValues();
		                	// Lines are joined even when empty, then the chosen city and country, so
		                	// "12 High St" alone in Harare is stored as "12 High St, , , Harare, Zimbabwe".
		                	insertValues.put("physAddress", add1 + ", " + add2 + ", " + add3 + ", " + tradeCity + ", " + tradeCountry);
		                	
		                	DBHelper helper = new DBHelper(getActivity());
							database = helper.getReadableDatabase();
		                	// With null for the where clause and its arguments, the update changes
		                	// every row of tblUserDetails.
		                	database.update("tblUserDetails", insertValues, null, null);
		                	database.close();
		                	
			        		GlobalVariables gv = new GlobalVariables();
			        		// The page number saved and the page then shown are the same: 9 here
			        		// and 7 for Back.
			        		gv.saveRegistrationPage(mContext, 9);
			        		((IntroActivity) getActivity()).getPager().setCurrentItem(9, true);
			            	getActivity().overridePendingTransition(R.anim.slideup_info, R.anim.slideup_info);
			            	
		            	}
		            }
		        });
		        
		        
		        cmdDisagree.setOnClickListener(new OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	
                		GlobalVariables gv = new GlobalVariables();
                		gv.saveRegistrationPage(mContext, 7);
                		((IntroActivity) getActivity()).getPager().setCurrentItem(7, true);
                		getActivity().overridePendingTransition(R.anim.slideup_info, R.anim.slideup_info);
		            }
		        });
		    }
		  
		  @Override
		  public void onResume() {
		    super.onResume();
		  }
		  
		  /**
		   * Reads the first row of tblUserDetails and fills the name fields, leaving a field
		   * untouched when its stored value is "0". An empty table leaves the cursor with no row,
		   * so getString throws; the txtName and txtSurname views must exist in v.
		   */
		  public void getNameIfAny()
		  {
								
		        DBHelper helper = new DBHelper(getActivity());
				database = helper.getReadableDatabase();
				Cursor c = database.rawQuery("SELECT * FROM tblUserDetails", null);
				c.moveToFirst();
				
				String firstName = c.getString(c.getColumnIndex("firstName"));
				String surname = c.getString(c.getColumnIndex("surname"));
				
				EditText txtFirstName = (EditText) v.findViewById(R.id.txtName);
				EditText txtSurname = (EditText) v.findViewById(R.id.txtSurname);
				
				if (!firstName.equals("0"))
				{ 
					txtFirstName.setText(firstName);
				}
			
				if (!surname.equals("0"))
				{ 
					txtSurname.setText(surname);
				}				
				
				c.close();
				database.close();			
		  }

		    /**
		     * Looks up tblTrades by exact tradeName through a bound parameter and returns the
		     * tradeID of the first match; with no match the cursor likewise has no row, and
		     * getString throws.
		     */
		    public String getTradeCode(String tradeName){
		    	
				DBHelper helper = new DBHelper(getActivity());
				database = helper.getReadableDatabase();
		    	Cursor c = database.rawQuery("SELECT * FROM tblTrades WHERE tradeName = ?", new String[] { String.valueOf(tradeName) });
		    	c.moveToFirst();
		    	
		    	String tradeCode = c.getString(c.getColumnIndex("tradeID"));
		    	
		    	c.close();
		    	database.close();
		    	
		    	return tradeCode;
		    }
}
