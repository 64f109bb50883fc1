/*
 * Groups contacts by trade. Each record's first field is a trade code, and each row holds a nested
 * ListView of that trade's contacts. getView inflates the heading row, shows the profession text
 * from CommonFunctions, then calls loadList for the same code. loadList queries tblContacts, joins
 * each row's first nine columns into the semicolon record that SpecialAdapterContacts parses, and
 * sets that adapter on the nested list. setListViewHeightBasedOnItems then sizes the nested list
 * to its full content height.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SpecialAdapterContactsHeadings extends ArrayAdapter<String>{
	
	Context mContext;
	ArrayList<String> menuData;
	String imgURL;
	SQLiteDatabase database;
	/**
	 * Set by getView and then read by loadList, so loadList must run after getView has assigned
	 * it, or it uses a null or stale list.
	 */
	ListView lv;

	private int[] colors = new int[] { Color.parseColor("#F0F0F0"), Color.parseColor("#D2E4FC") };
	
	public SpecialAdapterContactsHeadings(Context context, int layoutResourceId, ArrayList<String> menuData) {
		super(context, layoutResourceId, menuData);
		this.mContext = context;
		this.menuData = menuData;		
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {		
		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
		final View row = inflater.inflate(R.layout.row_contact_group, parent, false);
		
		TextView txtTrade = (TextView)row.findViewById(R.id.txtTrade);
		lv = (ListView)row.findViewById(R.id.lstResults);
		
		CommonFunctions cf = new CommonFunctions(mContext);
		txtTrade.setText(cf.getTradeProfession(getTrade(menuData.get(position))));
		loadList(mContext, getTrade(menuData.get(position)));
		
        return row;
	}
	
	private String getTrade(String fullString) {
		String[] parts = fullString.split(";");
		return parts[0];
	}
	
	//----------------------------------------------MAKE LIST-----------------------------------------
	public void loadList(Context mContext, String tradeCode){
	    ArrayList<String> contacts = new ArrayList<String>();
		DBHelper helper = new DBHelper(mContext);
	    database = helper.getReadableDatabase();
	    
	    try {
	    	// SELECT * makes the nine getString indexes below rely on the table's column order
	    	// matching the record order SpecialAdapterContacts expects.
	    	Cursor cursor = database.rawQuery("SELECT * FROM tblContacts WHERE trade = ? ORDER BY name DESC", new String[] { String.valueOf(tradeCode) });
		    cursor.moveToFirst();  
		      
		    while (cursor.isAfterLast() == false) {
		    	String _id = cursor.getString(0);
		    	String name = cursor.getString(1);
		    	String surname = cursor.getString(2);
		    	String company = cursor.getString(3);
		    	String imageURL = cursor.getString(4);
		    	String phoneNo = cursor.getString(5);
		    	String rating = cursor.getString(6);
		    	String isER = cursor.getString(7);
		    	String isNew = cursor.getString(8);

		    	  
		    	// Concatenation turns a null column into the text "null"; for example, a null
		    	// rating becomes "null", which getRating turns into 0.
		    	contacts.add(_id + ";" + name + ";" + surname + ";" + company + ";" + imageURL + ";" +
		    			phoneNo + ";" + rating + ";" + isER + ";" + isNew);
		    	cursor.moveToNext(); 
		    }
		    cursor.close();
		    database.close(); 
	    }catch(Exception ex){
	    	ex.printStackTrace();
	    }
	    
	    SpecialAdapterContacts arrayAdapter;
		// The adapter is built even when the query failed or matched nothing, giving an empty
		// nested list.
		arrayAdapter = new SpecialAdapterContacts(mContext, android.R.layout.simple_list_item_1, contacts);		
		arrayAdapter.notifyDataSetChanged();
		lv.setAdapter(arrayAdapter);
		arrayAdapter.notifyDataSetChanged();
		lv.setAdapter(arrayAdapter);
		setListViewHeightBasedOnItems(lv);
	}
	//-------------------------------------------------------------------------------------------------
	
	
	
	//SET LIST VIEW HEIGHT TO ITS CONTENTS-------------------------------------------------------
	public static boolean setListViewHeightBasedOnItems(ListView listView) {

	    // Without an adapter nothing is measured, the height is left unchanged, and false is
	    // returned.
	    ListAdapter listAdapter = listView.getAdapter();
	    if (listAdapter != null) {

	        int numberOfItems = listAdapter.getCount();

	        // Get total height of all items.
	        int totalItemsHeight = 0;
	        for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
	            // Each item is built with a null convertView only to be measured; for
	            // SpecialAdapterContacts this inflates another row per item.
	            View item = listAdapter.getView(itemPos, null, listView);
	            // measure(0, 0) passes UNSPECIFIED for both dimensions, so each item reports its
	            // unconstrained height.
	            item.measure(0, 0);
	            totalItemsHeight += item.getMeasuredHeight();
	        }

	        // Get total height of all item dividers.
	        int totalDividersHeight = listView.getDividerHeight() * 
	                (numberOfItems - 1);

	        // Set list height. An empty list has no dividers.
	        ViewGroup.LayoutParams params = listView.getLayoutParams();
	        // For three 120px items and a 2px divider, the height is 360 + 4 = 364. With no items
	        // the divider total is negative, and max clamps it to 0.
	        params.height = totalItemsHeight + Math.max(totalDividersHeight, 0);
	        listView.setLayoutParams(params);
	        listView.requestLayout();

	        return true;

	    } else {
	        return false;
	    }
	}
	//-----------------------------------------------------------------------------------------------
}
