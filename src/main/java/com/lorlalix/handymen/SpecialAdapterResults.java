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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter for search result rows. Every getter splits the whole entry again, keeping trailing
 * empty fields, so an entry with empty trailing fields still has all its parts.
 */
public class SpecialAdapterResults extends ArrayAdapter<String>
{
	Context mContext;
	ArrayList<String> menuData;
	String imgURL;
	private int[] colors = new int[] { 	Color.parseColor("#F0F0F0"), Color.parseColor("#D2E4FC") 	};
	String currentTrade;
	public SpecialAdapterResults(Context context, int layoutResourceId, ArrayList<String> data) 
	{
		super(context, layoutResourceId, data);
	        
	    this.mContext = context;
	    this.menuData = data;
	}
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {

    	//Fields of each entry, separated by ';':
    	//ID, full name, company, rating, phone, image URL,
    	//new tag, emergency, job ID, trade.
		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        // convertView is ignored, so every call inflates a fresh row.
        View row = inflater.inflate(R.layout.person_row, parent, false);
        TextView txtHandymanID = (TextView)row.findViewById(R.id.txtHandymanID);
        TextView txtName = (TextView)row.findViewById(R.id.txtName);
		TextView txtSurname = (TextView)row.findViewById(R.id.txtSurname);
		TextView txtPhone = (TextView)row.findViewById(R.id.txtPhone);
		RatingBar rat = (RatingBar) row.findViewById(R.id.rat);
		ImageView avatar = (ImageView) row.findViewById(R.id.imgHandymanPic);
		TextView txtCompany = (TextView)row.findViewById(R.id.txtCompany);
		LinearLayout lnDetails = (LinearLayout) row.findViewById(R.id.lnDetails);
		ImageView erTag = (ImageView) row.findViewById(R.id.imgERTag);
		ImageView newTag = (ImageView) row.findViewById(R.id.imgNewTag);
		Button button = (Button) row.findViewById(R.id.cmdMoreInfo);


		//Populating the Menu with Data
		//Set the text
		txtHandymanID.setText(getID(menuData.get(position)));
		txtName.setText(getName(menuData.get(position)));
		txtSurname.setText(getSurname(menuData.get(position)));
		txtPhone.setText(getPhone(menuData.get(position)));
		txtCompany.setText(getCompany(menuData.get(position)));
		// currentTrade is one field shared by all rows and holds the trade of the most recently
		// bound row, so the details listener reads the trade of its own row instead.
		currentTrade = getTrade(menuData.get(position));
		//Show or Hide ImageViews
		String isER = getIsEmergency(menuData.get(position));
		// Only the new flag is trimmed. The emergency flag must be exactly "1" to show.
		String isNew = getIsNew(menuData.get(position)).trim();


		if(isER.equals("1"))
			erTag.setVisibility(View.VISIBLE);
		else
			erTag.setVisibility(View.INVISIBLE);
		
		RatingBar ratUnrated = (RatingBar) row.findViewById(R.id.ratUnrated);
		
		// New entries show the unrated bar. GONE removes it from the layout, while INVISIBLE on
		// the tag keeps its space.
		if(isNew.equals("1"))
		{
			newTag.setVisibility(View.VISIBLE);
			ratUnrated.setVisibility(View.VISIBLE);
		}
		else
		{
			newTag.setVisibility(View.INVISIBLE);
			ratUnrated.setVisibility(View.GONE);
		}
		
		//Set the rating
		Integer ratComplete = getRating(menuData.get(position));
		// Progress is twice the stored rating, rounded. For example, "3.7" gives 7.4 and then 7.
		rat.setProgress(ratComplete);

		//Populating the image
		//Pull in last image URL
		imgURL = getImageURL(menuData.get(position));
				
		//Display the image
		CommonFunctions.showContactImage(mContext, avatar, imgURL);


		ImageButton cmdCall = (ImageButton) row.findViewById(R.id.cmdCall);

		cmdCall.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = new Intent();
				 i.putExtra("name", getName(menuData.get(position)) + " " + getSurname(menuData.get(position)));
				 i.putExtra("phone", getPhone(menuData.get(position)));
				 i.putExtra("callTo","handy");
				 i.putExtra("company", getCompany(menuData.get(position)));
				 i.putExtra("calledID", getID(menuData.get(position)));
        		 i.putExtra("jobID", getJobID(menuData.get(position)));
				 i.putExtra("imageURL",getImageURL(menuData.get(position)));
				 i.putExtra("layer","1");
				 GlobalVariables gv = new GlobalVariables();
				 gv.showBackOfLightBox(mContext);
		    	 FragmentManager fragmentManager = ((MainActivity)mContext).getSupportFragmentManager();
		    	 FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		    	 FragmentCallHandyman fragCall = new FragmentCallHandyman(i);
		    	 fragmentTransaction.setCustomAnimations(R.anim.slideup_info, R.anim.slidedown_info, R.anim.slideup_info, R.anim.slidedown_info);
		    	 fragmentTransaction.add(R.id.relFragChild, fragCall,"Call");
		    	 fragmentTransaction.commit();
	
			}
		});
		
		
		//Onclick for LinearLayout: More Info Dialog.
		lnDetails.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				imgURL = getImageURL(menuData.get(position));

				
				 // These values come from the displayed views. So company is "Freelancer" instead
				 // of "-", name is the first word and surname the rest.
				 String handymanID = txtHandymanID.getText().toString();
		    	 String name = txtName.getText().toString();
		    	 String company = txtCompany.getText().toString();
		    	 String phone = txtPhone.getText().toString();
		    	 String surname = txtSurname.getText().toString();
		    	 
		    	 
		    	 Intent i = new Intent();
		    	 
		    	 i.putExtra("handymanID", handymanID);
		    	 i.putExtra("name", name);
		    	 i.putExtra("company", company);
		    	 i.putExtra("phone", phone);
		    	 i.putExtra("imgURL", imgURL);
		    	 i.putExtra("surname", surname);
		    	 i.putExtra("trade", getTrade(menuData.get(position)));
		    	 
		    	 i.putExtra("sender", "-");
        		 i.putExtra("jobID", getJobID(menuData.get(position)));
			 
			    GlobalVariables gv = new GlobalVariables();
				gv.showBackOfLightBox(mContext);
		    	 FragmentManager fragmentManager = ((MainActivity)mContext).getSupportFragmentManager();
		    	 FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		    	 FragmentPersonView fragPersonView = new FragmentPersonView(i);
		    	 fragmentTransaction.setCustomAnimations(R.anim.slideup_info, R.anim.slidedown_info, R.anim.slideup_info, R.anim.slidedown_info);
		    	 fragmentTransaction.add(R.id.relFragChild, fragPersonView,"Broadcast");
		    	 fragmentTransaction.commit();
			}
		});

		avatar.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				//Display extended avatar and company name in title
				imgURL = getImageURL(menuData.get(position));
				
				Intent i = new Intent();
	        	i.putExtra("imageURL", imgURL);
	        	i.putExtra("name", getName(menuData.get(position)) + " " + getSurname(menuData.get(position)));
	        	i.putExtra("title", getCompany(menuData.get(position)));
	        	//Load the fragment	
		    	FragmentManager fragmentManager = ((MainActivity) mContext).getSupportFragmentManager();
	    	 	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	    	 	FragmentImageViewer fragImg = new FragmentImageViewer(i);
	    	 	fragmentTransaction.add(R.id.relFragChild, fragImg,"View");
	    	 	fragmentTransaction.commit();
			}
		});
		
		return row;
    }
    
    private String getID(String fullString)
    {
    	return fullString.split(";", -1)[0];
    }
    
    private String getJobID(String fullString)
    {
    	return fullString.split(";", -1)[8];
    }
    
    private String getTrade(String fullString)
    {
    	return fullString.split(";", -1)[9];
    }
    
    private String getName(String fullString)
    {
    	//The Handyman's name might have more than one word;
    	//the first word is taken as the name.
    	
       	String strName = fullString.split(";", -1)[1];
       	// For "Jan van Berg" this gives name "Jan" and surname "van Berg".
       	strName = strName.split(" ")[0];
    	return strName;
    }
    
    private String getSurname(String fullString)
    {
       	String strName = fullString.split(";", -1)[1];
       	String[] names = strName.split(" ", 2);
       	
       	strName = "";
   	
    	try
    	{
    		// A one-word name throws here, and the surname stays empty.
    		strName = names[1];
    	}
    	catch(Exception ex)
    	{
    		//nothing to do. Empty surname
    	}
    	return strName;
    }
    
    private String getCompany(String fullString)
    {
    	String strCompany = fullString.split(";", -1)[2];
    	// "-" in the company field marks a handyman without a company.
    	if(strCompany.equals("-"))
    		strCompany = "Freelancer";
    	return strCompany;
    }
    
    private Integer getRating(String fullString)
    {
       	String[] strAll = fullString.split(";", -1);
    	Integer theRating = 0;
    	
    	try
    	{
    		// A missing or non-numeric rating leaves the result at 0.
    		double rat = Double.valueOf(strAll[3]) * 2;
    		theRating = (int) Math.round(rat);
    	}
    	catch(Exception ex)
    	{
    		//ignore and return the 0.
    	}
    	
    	return theRating;
    }
    
    private String getPhone(String fullString)
    {
    	return fullString.split(";", -1)[4];
    }
    
    private String getImageURL(String fullString)
    {
    	//Returns the ImageURL behind the People section.
       	String[] strAll = fullString.split(";", -1);
    	// For a field "pics/12" this returns "pics/12.png".
    	return strAll[5] + ".png";
    }
    
    private String getIsEmergency(String fullString)
    {
    	return fullString.split(";", -1)[7];
    }
    
    private String getIsNew(String fullString)
    {
    	return fullString.split(";", -1)[6];
    }
    

}
