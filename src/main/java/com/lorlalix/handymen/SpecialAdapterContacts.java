/*
 * Turns semicolon-delimited contact records into handyman rows, each wired to open a call, detail
 * or image fragment. getView inflates a new contact_row for every position, fills its views
 * through private getters, and attaches three click listeners. Each getter splits the record on
 * ";" and returns one field by index, in the order id, name, surname, company, image, phone,
 * rating, ER flag and new flag. Each listener builds an Intent of extras and adds a fragment into
 * R.id.relFragChild through MainActivity's support FragmentManager, so the context given to the
 * constructor must be that activity.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;

public class SpecialAdapterContacts extends ArrayAdapter<String>{
	
	Context mContext;
	ArrayList<String> menuData;
	/**
	 * Overwritten on each getView call, so it holds only the image URL of the row rendered last;
	 * the listeners derive their URL from the record again instead of reading this field.
	 */
	String imgURL;

	private int[] colors = new int[] { Color.parseColor("#F0F0F0"), Color.parseColor("#D2E4FC") };
	
	public SpecialAdapterContacts(Context context, int layoutResourceId, ArrayList<String> menuData) {
		super(context, layoutResourceId, menuData);
		this.mContext = context;
		this.menuData = menuData;		
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {		
		// Casting the context to Activity means a non-Activity context fails here with a
		// ClassCastException.
		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        final View row;
        // convertView is ignored, so a fresh row is inflated on every call.
        row = inflater.inflate(R.layout.contact_row, parent, false);

        final TextView txtID = (TextView)row.findViewById(R.id.txtHandymanID);
        final TextView txtName = (TextView)row.findViewById(R.id.txtName);
        final TextView txtSurname = (TextView)row.findViewById(R.id.TextView01);
        final TextView txtPhone = (TextView)row.findViewById(R.id.txtPhone);
        final TextView txtCompany = (TextView)row.findViewById(R.id.txtCompany);
        final ImageView imgERTag = (ImageView)row.findViewById(R.id.imgERTag);
        final ImageView imgNewTag = (ImageView)row.findViewById(R.id.imgNewTag);
        final RatingBar rating = (RatingBar)row.findViewById(R.id.rat);
        RatingBar ratUnrated = (RatingBar)row.findViewById(R.id.ratUnrated);
        final LinearLayout lnDetails = (LinearLayout) row.findViewById(R.id.lnDetails);
        final ImageView avatar = (ImageView) row.findViewById(R.id.imgHandymanPic);
        
        // Every getter splits the record again, and the record needs at least nine fields.
        // String.split drops trailing empty strings, so "7;Ann;Lee;-;pic;0821;4.5;0;" yields eight
        // parts and getIsNew throws ArrayIndexOutOfBoundsException.
        txtID.setText(getID(menuData.get(position)));
        txtName.setText(getName(menuData.get(position)));
        txtSurname.setText(getSurname(menuData.get(position)));
        txtPhone.setText(getPhoneNo(menuData.get(position)));
        txtCompany.setText(getCompany(menuData.get(position)));
        
        // The stored rating is doubled and rounded, so "3.5" sets progress 7 and "4.3" sets 9 (8.6
        // rounded).
        rating.setProgress(getRating(menuData.get(position)));
        String isER = getIsER(menuData.get(position));
        String isNew = getIsNew(menuData.get(position)).trim();
        
        // The ER tag is hidden only for an exact "0" after trimming; any other value leaves the
        // visibility set by the layout.
        if(isER.trim().equals("0")) {
        	imgERTag.setVisibility(View.GONE);
        }
        
        if(isNew.equals("1")) {
        	imgNewTag.setVisibility(View.VISIBLE);
        	ratUnrated.setVisibility(View.VISIBLE);
        } else {
        	// INVISIBLE keeps the tag's space in the row, while the unrated bar is removed
        	// entirely with GONE.
        	imgNewTag.setVisibility(View.INVISIBLE);
        	ratUnrated.setVisibility(View.GONE);
        }
        
        imgURL = getImageURL(menuData.get(position));
        CommonFunctions.showContactImage(mContext, avatar, imgURL);
        
        ImageButton cmdCall = (ImageButton)row.findViewById(R.id.cmdCall);
        cmdCall.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Intent i;
		        i = new Intent();	
		        i.putExtra("name", getName(menuData.get(position)) + " " + getSurname(menuData.get(position)));	
		        i.putExtra("phone", getPhoneNo(menuData.get(position)));
		        i.putExtra("callTo", "handy");
		        i.putExtra("company", getCompany(menuData.get(position)));				        
		        i.putExtra("calledID", getID(menuData.get(position)));
		        i.putExtra("jobID", "-");
		    	i.putExtra("imageURL", getImageURL(menuData.get(position)));
		    	i.putExtra("sender", "contacts");
		    	i.putExtra("layer", "1");
		    	// The lightbox backdrop is shown before the fragment is added over it.
		    	GlobalVariables gv = new GlobalVariables();
		        gv.showBackOfLightBox(mContext);	        
		        
		        FragmentManager fragmentManager = ((MainActivity)mContext).getSupportFragmentManager();
		        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		        
		        // The fragment receives all its data through the Intent passed to its constructor.
		        FragmentCallHandyman fragCall = new FragmentCallHandyman(i);
		        fragmentTransaction.setCustomAnimations(R.anim.slideup_info, R.anim.slidedown_info);
		        fragmentTransaction.add(R.id.relFragChild, fragCall, "Call");
		        fragmentTransaction.commit();
		        
			}
		});
        
        lnDetails.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Values are read back from the row's TextViews, so the company is already
				// "Freelancer" when the record holds "-", and the ID has its asterisks stripped.
				String handymanID = txtID.getText().toString();
				String name = txtName.getText().toString();
				String company = txtCompany.getText().toString();
				String phone = txtPhone.getText().toString();
				String surname = txtSurname.getText().toString();

				Intent i;
		        i = new Intent();					        
				i.putExtra("handymanID", handymanID);
				i.putExtra("name", name);
				i.putExtra("company", company);
				i.putExtra("phone", phone);
				i.putExtra("imgURL", getImageURL(menuData.get(position)));
				i.putExtra("surname", surname);
				i.putExtra("trade", "-");
				i.putExtra("sender", "contacts");	//tells the contact page that the fragment originated from the contacts page
				
				GlobalVariables gv = new GlobalVariables();
				gv.showBackOfLightBox(mContext);	
				
				FragmentManager fragmentManager = ((MainActivity)mContext).getSupportFragmentManager();
		        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		        
		        FragmentPersonView fragPersonView = new FragmentPersonView(i);
		        // The four-argument form sets the pop enter and exit animations as well as the
		        // enter and exit ones.
		        fragmentTransaction.setCustomAnimations(R.anim.slideup_info, R.anim.slidedown_info, R.anim.slideup_info, R.anim.slidedown_info);
		        fragmentTransaction.add(R.id.relFragChild, fragPersonView, "Broadcast");
		        fragmentTransaction.commit();
			}
		});
		
        // Unlike the other two listeners, this one shows no lightbox backdrop and sets no custom
        // animations.
        avatar.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Intent i;
		        i = new Intent();	
		        i.putExtra("imageURL", getImageURL(menuData.get(position)));	
		        i.putExtra("name", txtName.getText().toString() + " " + txtSurname.getText().toString());
		        i.putExtra("title", getCompany(menuData.get(position)));
		        
		        
		        FragmentManager fragmentManager = ((MainActivity)mContext).getSupportFragmentManager();
		        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		        
		        FragmentImageViewer fragImg = new FragmentImageViewer(i);
		        fragmentTransaction.add(R.id.relFragChild, fragImg, "View");
		        fragmentTransaction.commit();
			}
		});
        
        notifyDataSetChanged();
        return row;
	}
	
	private String getName(String fullString){
		String[] parts = fullString.split(";");
		return parts[1];
	}
	
	private String getSurname(String fullString){
		String[] parts = fullString.split(";");
		return parts[2];
	}
	
	private String getCompany(String fullString){
		String[] parts = fullString.split(";");
		String coName = parts[3];
		// A company of "-" is shown as "Freelancer"; the substituted text also flows into the call
		// Intent and the image viewer title.
		if(coName.equals("-")) {
			coName = "Freelancer";
		}
		return coName;
	}
	
	private Integer getRating(String fullString){
		String[] parts = fullString.split(";");
		Integer theRating = 0;
		// Any failure leaves the rating at 0. This covers a non-numeric value such as "null" or an
		// empty field, and also a missing index, since the catch takes every Exception.
		try{
			theRating = (int) Math.round(Double.valueOf(parts[6]) * 2);
		}catch(Exception ex){}
		
		return theRating;
	}
	
	private String getPhoneNo(String fullString){
		String[] parts = fullString.split(";");
		return parts[5];
	}
	
	private String getID(String fullString){
		String[] parts = fullString.split(";");
		// Every asterisk is removed, so "*12" becomes "12".
		return parts[0].replace("*", "");
	}
	
	private String getImageURL(String fullString){
		String[] parts = fullString.split(";");
		// ".png" is always appended, so "abc" becomes "abc.png".
		return parts[4] + ".png";
	}
	
	private String getIsER(String fullString) {
		String[] parts = fullString.split(";");
		
		return parts[7];
    }
	
	private String getIsNew(String fullString) {
		String[] parts = fullString.split(";");
		
		return parts[8];
    }
}
