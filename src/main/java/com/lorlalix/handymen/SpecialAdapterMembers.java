/*
 * Binds team member entries, each a ';'-separated string, to member_row views and lets the user
 * remove a member. A delete click stores the row's ID in memID, shows the removing light box on
 * GlobalVariables.delFragment and runs RemoveMemberTask, which sends DeleteTeamMember over SOAP on
 * a background thread. onPostExecute then reads the reply. On success it deletes the member from
 * the local tblMyTeam table and reloads the delete list. It hides the light box for a success or
 * server-error reply, and in every case asks GlobalVariables.editProfile to refresh its team
 * details.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SpecialAdapterMembers extends ArrayAdapter<String> 
{
	Context mContext;
	ArrayList<String> menuData;
	String imgURL;
	/**
	 * ID of the member whose delete button was clicked last; set in onClick and read by
	 * RemoveMemberTask in doInBackground and onPostExecute, both of which run after it is set.
	 */
	String memID;
	String Reg_SOAP_ACTION = "http://service.example/DeleteTeamMember";
	String METHOD_NAME = "DeleteTeamMember";
	private int[] colors = new int[] { 	Color.parseColor("#F0F0F0"), Color.parseColor("#D2E4FC") 	};

    public SpecialAdapterMembers(Context context, int layoutResourceId, ArrayList<String> data) 
    {
        super(context, layoutResourceId, data);
        
        this.mContext = context;
        this.menuData = data;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) 
    {
  
    	// A fresh row is inflated on every call and convertView is not reused; the cast needs
    	// mContext to be an Activity.
    	LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
    	View row = inflater.inflate(R.layout.member_row, parent, false);
    	
    	final TextView txtID = (TextView)row.findViewById(R.id.txtHandymanID);
    	TextView txtName = (TextView)row.findViewById(R.id.txtName);
		TextView txtSurname = (TextView)row.findViewById(R.id.txtSurname);
		TextView txtPosition = (TextView)row.findViewById(R.id.txtPosition);
		ImageView avatar = (ImageView) row.findViewById(R.id.imgMemPic);
		
		//Images
		ImageLoader imageLoader = ImageLoader.getInstance();
		
		imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));
		
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.avatar)
			.showImageForEmptyUri(R.drawable.avatar)
			.showImageOnFail(R.drawable.avatar)
			.cacheInMemory(false)
			.cacheOnDisc(false)
			.build();

		//populating the cells
		txtID.setText(getID(menuData.get(position)));
		// Entry fields by index: 0 ID, 1 name, 2 surname, 3 position, 4 image base name, e.g.
		// "7;Ann;Lee;Plumber;pics/ann".
		txtName.setText(getName(menuData.get(position)));
		txtSurname.setText(getSurname(menuData.get(position)));
		txtPosition.setText(getPos(menuData.get(position)));
		
		//Populating the image
		//Pull in last image URL
		imgURL = getImageURL(menuData.get(position));		
		
		//Display the image
		imageLoader.displayImage(imgURL, avatar, options);
		ImageButton cmdDelete = (ImageButton) row.findViewById(R.id.cmdDelete);

		cmdDelete.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The ID is read from this row's entry through the captured position, not from the
				// txtID view.
				memID = getID(menuData.get(position));
				FragmentDeleteMember frag = GlobalVariables.delFragment; 
				// The light box is shown before the task starts; onPostExecute hides it for a
				// reply containing "1" or "3", or when it catches an exception.
				frag.showRemovingLightBox();
				RemoveMemberTask removeMembers = new RemoveMemberTask();
				removeMembers.execute();
			}
		});
        return row;
    }
    
    private String getName(String fullString)
    {
    	return fullString.split(";")[1];
    }
    
    private String getSurname(String fullString)
    {
    	return fullString.split(";")[2];
    }
    
    private String getPos(String fullString)
    {
    	return fullString.split(";")[3];
    }
    
    private String getID(String fullString)
    {
    	return fullString.split(";")[0];
    }
    
    private String getImageURL(String fullString)
    {
    	//Returns the ImageURL behind the People section.
       	String[] strAll = fullString.split(";");
    	// For the entry "7;Ann;Lee;Plumber;pics/ann", strAll[4] is "pics/ann" and the result is
    	// "pics/ann.png".
    	return strAll[4] + ".png";
    }
    
    public void deleteMember(String memberID)
	{
    	DBHelper myDBHelper = new DBHelper(mContext);
		SQLiteDatabase database = myDBHelper.getReadableDatabase();
		
		ContentValues values1 = new ContentValues();
		values1.put("_id", "0");
		// Removes every tblMyTeam row whose personID equals memberID; an ID with no matching row
		// deletes nothing.
		database.delete("tblMyTeam", "personID=?", new String [] {memberID});
		
		database.close();  //VERY IMPORTANT WHEN COMPLETED!!!	
    	
    	FragmentDeleteMember frag = GlobalVariables.delFragment; 
    	// The delete fragment's list is reloaded only after the row is removed and the database
    	// closed.
    	frag.loadList(mContext);
	}
    
    public class RemoveMemberTask extends AsyncTask<String, String, String>
	{
		protected String doInBackground(String... params)
		{
			// Stays null when the call or getResponse throws; onPostExecute then ends up in its
			// catch branch because result.contains throws on null.
			String result = null;
			
			//Create an object that holds all the Connection properties
			ConnProperties conProp = new ConnProperties();
			
			//SOAP Object
			SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME);
			
			//Add properties to the SOAP Object
			request.addProperty("memberID", memID);
			
			//The Envelope
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);

			// dotNet set to true makes ksoap2 serialize the request in the form a .NET web service
			// expects.
			envelope.dotNet = true;	
			
			try 
			{
				//Initiate the connection
				HttpTransportSE androidHttpTransport = new HttpTransportSE(conProp.URL, 100000);
				
				//Send the Envelope and assign the Result
				androidHttpTransport.call(Reg_SOAP_ACTION, envelope);


				// The reply is used only as text; onPostExecute checks whether it contains "1" or
				// "3".
				result = envelope.getResponse().toString();
				
				if(result == null)
					Log.d("conn_error","Result is NULL");
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			return result;
		}
		
		
		protected void onPostExecute(String result)
		{	
			try	
			{
				// "1" is tested before "3", so a reply such as "13" counts as success.
				if(result.contains("1"))
				{
					deleteMember(memID);
					
					Toast toast = Toast.makeText(mContext, "Member successfully deleted", Toast.LENGTH_LONG);
					toast.show();
					FragmentDeleteMember frag = GlobalVariables.delFragment; 
					frag.hideRemovingLightBox();
				}
				else if(result.contains("3"))
				{
					Toast toast = Toast.makeText(mContext, "An error occured at the server, please try again.", Toast.LENGTH_LONG);
					toast.show();
					FragmentDeleteMember frag = GlobalVariables.delFragment; 
					frag.hideRemovingLightBox();
				}
				
				// Logged for every non-null reply; a reply containing neither "1" nor "3" shows no
				// toast and hides no light box.
				Log.i("Connection", result);
		    }	
			catch(Exception ex)
			{
				Toast toast = Toast.makeText(mContext, "Error connecting to the server, please try again.", Toast.LENGTH_LONG);
				toast.show();
				FragmentDeleteMember frag = GlobalVariables.delFragment; 
				frag.hideRemovingLightBox();
			}
			
			// Runs after every outcome, including failures, so the profile screen asks for its
			// team details again even when nothing was deleted.
			FragmentEditHProfile frag = GlobalVariables.editProfile;
			frag.getTeamDetails();
		}
	}
}
