/*
 * Shows the locally stored contacts as a list of distinct trades and refreshes their details from
 * a SOAP service. The refresh runs on each onResume and on each pull-to-refresh. The flow is:
 * loadList reads tblContacts and builds both contactList and tradeList. RefreshContactsTask then
 * sends contactList to the RefreshContacts method and keeps the reply in the shared field
 * resultValue. Its onPostExecute starts DBSaveTask, which passes each returned record to
 * CommonFunctions.updateContactDetails. DBSaveTask's onPostExecute reloads the list, ends the
 * pull-to-refresh, and hides the loading panel. The fragment also publishes itself as
 * GlobalVariables.contactsFrag.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lorlalix.handymen.refreshablehelper.RefreshableHelper;
import com.lorlalix.handymen.refreshableview.RefreshableListView;

import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpTransportSE;

public class FragmentContacts extends Fragment {
	ImageView gif1;
	ImageView gif2;

	/**
	 * pixels is the height of the refresh header in pixels. onCreateView derives it from 38 dp,
	 * and RefHelper uses it for the refreshing header height.
	 */
	int pixels;
    RelativeLayout relNoData;
    RelativeLayout relLoading;
    private SQLiteDatabase database;
    
	View v;
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	String contactList;
	RelativeLayout relContentHolder;
	RefreshableListView lv;
	Activity mActivity;
 			
 	ArrayList <String> tradeList;
 	
	public static final FragmentContacts newInstance(String message)
	{
		FragmentContacts f = new FragmentContacts();
	    Bundle bdl = new Bundle(1);
	    bdl.putString(EXTRA_MESSAGE, message);
	    f.setArguments(bdl);
	    return f;
	}
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
         super.onCreate(savedInstanceState);
         // Because the instance is retained, fields such as contactList and resultValue survive
         // when the activity is re-created.
         setRetainInstance(true);
    }
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
 	    getArguments().getString(EXTRA_MESSAGE);
        v = inflater.inflate(R.layout.frag_contacts, container, false);
 	    
 	   TextView txtMarquee = (TextView) v.findViewById(R.id.txtMarquee);
 	    txtMarquee.setSelected(true);
 	    
        relNoData = (RelativeLayout) v.findViewById(R.id.relNoData);
 	    relLoading = (RelativeLayout) v.findViewById(R.id.relRefreshingContacts);
        gif1 = (ImageView) v.findViewById(R.id.imgRefresh1);
        gif2 = (ImageView) v.findViewById(R.id.imgRefresh2);
        
        // Both loading-panel image views get the same loading3 drawable through Glide. mActivity
        // was set earlier in onAttach.
        Glide.with(mActivity)
        .load(R.drawable.loading3)
        .crossFade()
        .into(gif1);
        
        Glide.with(mActivity)
        .load(R.drawable.loading3)
        .crossFade()
        .into(gif2);
        
        // Adding 0.5 before the int cast rounds to the nearest pixel. At density 2.0, 38*2+0.5 =
        // 76.5 gives 76; at density 1.5, 57+0.5 = 57.5 gives 57.
        final float scale = getContext().getResources().getDisplayMetrics().density;
        pixels = (int) (38 * scale + 0.5f);

 	    // The helper must exist before setRefreshableHelper, which asks it for the header view and
 	    // heights.
 	    helper = new RefHelper();
       	lv = (RefreshableListView) v.findViewById(R.id.lstContacts);
       	lv.setRefreshableHelper(helper);
 	    
        return v;
    }
    
    @Override
    public void onAttach(Activity activity) {
     super.onAttach(activity);
     mActivity = activity;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	mActivity = getActivity();
    	
    	// The same static reference is set again in onPause and onStop, so
    	// GlobalVariables.contactsFrag points at this instance through the whole visible and
    	// stopped life.
    	GlobalVariables.contactsFrag = this;

         lv = (RefreshableListView) v.findViewById(R.id.lstContacts);
    	// loadList runs before RefreshServerData, so contactList already holds the current ids
    	// when the background task reads it.
    	loadList(mActivity);
    	
    	// The loading panel stays visible until DBSaveTask.onPostExecute hides it.
    	relLoading.setVisibility(View.VISIBLE);
    	RefreshServerData();
    }
    
    @Override
	public void onPause() {
		super.onPause();
		
		GlobalVariables.contactsFrag = this;
		
	}
    
    @Override
    public void onStop() {
    	super.onStop();
		GlobalVariables.contactsFrag = this;
    }

    public void RefreshServerData()
    {
    	RefreshContactsTask task = new RefreshContactsTask();
    	task.execute();
    }
    
    
    /**
     * Rows are read newest first by _id. Column 0 is trimmed, stripped of "*" and joined with a
     * trailing ";", so rows " 12 " and "7*" give "12;7;". Column 9 feeds tradeList, which keeps
     * each trade only once, in first-seen order.
     */
    public void loadList(Context mContext)
    {
    	tradeList = new ArrayList<String>();
		DBHelper helper = new DBHelper(mContext);			
		database = helper.getReadableDatabase();		
		
		contactList = "";

		try
		{
	        Cursor cursor = database.rawQuery("SELECT * FROM tblContacts ORDER BY _id DESC", null);
	        cursor.moveToFirst();
	        while(!cursor.isAfterLast())
	        {
	        	String trade = cursor.getString(9);
	        	
	        	contactList += cursor.getString(0).trim().replace("*", "") + ";";
	        	
	        	if(!tradeList.contains(trade))
	        	{
	        		tradeList.add(trade);
	        	}
	        	
	            cursor.moveToNext();
	        }
	        
	        // Each row adds its trade unless that trade is already present, so tradeList is empty
	        // exactly when the table has no rows.
	        if(tradeList.size() == 0)
	        {
	        	relNoData.setVisibility(View.VISIBLE);
	        }
	        else
	        {
	        	relNoData.setVisibility(View.GONE);
	        }
	        
	        
	        cursor.close();		
			database.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// The adapter is built from the trade names even after a caught exception, using whatever
		// tradeList gathered up to that point.
		lv = (RefreshableListView) v.findViewById(R.id.lstContacts);
		SpecialAdapterContactsHeadings arrayAdapter = new SpecialAdapterContactsHeadings(mActivity, android.R.layout.simple_list_item_1, tradeList);
  	  	arrayAdapter.notifyDataSetChanged();
  	  	lv.setAdapter(arrayAdapter);
    }
    
    RefHelper helper;
    
    /**
     * RefHelper supplies the pull-to-refresh header and switches its panels for each refresh
     * state.
     */
    private class RefHelper implements RefreshableHelper {  
        @Override  
        public View onInitRefreshHeaderView() { 
            //可返回null,表示不使用刷新头,但实际上null值是没必要的  
            return LayoutInflater.from(mActivity).inflate(R.layout.refresh_head_new, null);  
        }
  
        @Override  
        public boolean onInitRefreshHeight(int originRefreshHeight) {  
        	// The collapsed height is a third of the header's original height and the refreshing
        	// height is pixels. The "arrived" threshold is the full original height, so the header
        	// must be pulled all the way out before a release refreshes.
        	lv.setRefreshNormalHeight(lv.getOriginRefreshHeight() / 3);  
        	lv.setRefreshingHeight(pixels);  
        	lv.setRefreshArrivedStateHeight(lv.getOriginRefreshHeight());  
            return false;  
        }  
 
        @Override  
        public void onRefreshStateChanged(View refreshView, int refreshState) { 

            // 查找出下拉刷新头中的组件  
            RelativeLayout relPull = (RelativeLayout)refreshView.findViewById(R.id.relPull);
            RelativeLayout relRefreshing = (RelativeLayout)refreshView.findViewById(R.id.relRefreshing);
            relContentHolder = (RelativeLayout) refreshView.findViewById(R.id.relContentHolder);
            gif1 = (ImageView) refreshView.findViewById(R.id.gifImageView);
            gif2 = (ImageView) refreshView.findViewById(R.id.gifImageView2);
            
            // Every state change looks up the header views again and reloads the animation into
            // both of them.
            Glide.with(mActivity)
            .load(R.drawable.loading3)
            .crossFade()
            .into(gif1);
            
            Glide.with(mActivity)
            .load(R.drawable.loading3)
            .crossFade()
            .into(gif2);
            
            switch (refreshState) {  
            case RefreshableListView.STATE_REFRESH_NORMAL:  // header collapsed
            	
            	 // When collapsed, the content holder shrinks to 1 pixel and both the pull and
            	 // refreshing panels are hidden.
            	 relContentHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                 relPull.setVisibility(View.GONE);
                 relRefreshing.setVisibility(View.GONE);
                 
                break;  
            case RefreshableListView.STATE_REFRESH_NOT_ARRIVED:
            	relContentHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixels));
                relPull.setVisibility(View.VISIBLE);
                relRefreshing.setVisibility(View.GONE);
            	
                break;  
            // Entering the refreshing state starts a server refresh. The list leaves this state
            // only when DBSaveTask.onPostExecute calls lv.onCompleteRefresh.
            case RefreshableListView.STATE_REFRESHING:  // 刷新状态  
            	relContentHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixels));
                relPull.setVisibility(View.GONE);
                relRefreshing.setVisibility(View.VISIBLE);
            	
            	RefreshServerData();
                break;  
                
            case RefreshableListView.STATE_REFRESH_ARRIVED:
            	relContentHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixels));
                relPull.setVisibility(View.VISIBLE);
                relRefreshing.setVisibility(View.GONE);
            	
                break;
              
            }  
        }  
    }
 
    /**
     * The task's own helper and database are opened when the task is constructed on the UI thread,
     * and the finally block of doInBackground closes them. This database field hides the
     * fragment's field of the same name.
     */
    private class DBSaveTask extends AsyncTask<String, String, String >     
    {
    	DBHelper helper = new DBHelper(mActivity);
		SQLiteDatabase database = helper.getReadableDatabase();
    	
		protected String doInBackground(String... result) 
		{
            try 
        	{      
            	// result[0] is "1" after a successful call and null otherwise. A null throws in
            	// contains; the outer catch then returns "1", so onPostExecute still reloads the
            	// list and ends the refresh.
            	if(result[0].contains("1"))
            	{
        			// Each property of the reply is one ';'-separated record. Field 0 holds the
        			// rating, fields 10 and 11 hold isER and isNew, and field 12 holds the
        			// handyman id.
        			String[] contact = new String[resultValue.getPropertyCount()];

        			for(int i = 0; i < resultValue.getPropertyCount(); i++)
        			{
        				contact[i] = resultValue.getPropertyAsString(i).toString();
        				
        				String[] handyman = contact[i].split(";");
        				
        				// A record with fewer than 13 fields throws ArrayIndexOutOfBoundsException
        				// here. The empty catch skips only that record, and the loop goes on with
        				// the next one.
        				try
        				{
	        				String rating = handyman[0];
	        				String isER = handyman[10];
	        				String isNew = handyman[11];
	        				String handymanID = handyman[12];
	        				
	        				CommonFunctions cf = new CommonFunctions(mActivity);
	        				cf.updateContactDetails(handymanID.trim(), rating.trim(), isER.trim(), isNew.trim());
        				}
        				catch(Exception ex)
        				{
        					
        				}
        			}             		
            	}  
            	else if (result[0].contains("3"))
        		{
            		
        		}
        	}
            catch(Exception ex)
            {
            	ex.printStackTrace();
            	return "1";
            }
            finally
            {
            	database.close();
            }

            // The task reports "1" whatever happened, so the completion steps in onPostExecute
            // always run.
            return "1";
        }
        @Override
        protected void onPostExecute(String result) 
        {
        	loadList(mActivity);

        	lv.onCompleteRefresh();
        	
        	relLoading.setVisibility(View.GONE);
        }
    }
    
    /**
     * RefreshContactsTask writes this field on its background thread and DBSaveTask reads it
     * later. Because DBSaveTask is started from RefreshContactsTask.onPostExecute, the write
     * always finishes before the read. After a failed call the field keeps the previous reply, but
     * the null result keeps DBSaveTask from reading it.
     */
    SoapObject resultValue;
    
    String Reg_SOAP_ACTION = "http://handymeninfo.com/RefreshContacts";
    String METHOD_NAME = "RefreshContacts";
    
    /**
     * Sends contactList as a SOAP 1.1 request with .NET encoding and a 100000 ms timeout. The
     * result is "1" only when the call succeeds and the reply casts to SoapObject. An
     * HttpResponseException or any other exception, including a failed cast, leaves the result
     * null.
     */
    public class RefreshContactsTask extends AsyncTask<String, String, String> 
    {	
        protected String doInBackground(String... params) 
        {
        	String result = null;
	        
	        ConnProperties conProp = new ConnProperties();	
		    // Create request
		    SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME);
		    
		    //Property which holds input parameters
		    new CommonFunctions(mActivity);
		    
		    // contactList is read here on the background thread; loadList writes it on the UI
		    // thread.
		    request.addProperty("contactList", contactList);
		    //Soap Envelope
		    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		    envelope.setOutputSoapObject(request);
		    envelope.dotNet = true;
		    
	        try
	        {
	            //Create an HTTP call object
		    	HttpTransportSE androidHttpTransport = new HttpTransportSE(conProp.URL, 100000); 

		    	try 
	            {
	    			//Invole web service
		    	    androidHttpTransport.call(Reg_SOAP_ACTION, envelope);
		    	    resultValue = (SoapObject)envelope.getResponse();
		    	    
	    		    result = "1";
	            }
				catch (HttpResponseException ex)
				{
					
				}	 
	        }
	        catch(Exception ex)
	        {
	        	ex.printStackTrace();
	        }
        	return result;
        }

        @Override    
        protected void onPostExecute(String result) {     
        	// The hand-off happens even when the result is null, so the loading panel and the
        	// pull-to-refresh are always cleared afterwards.
        	DBSaveTask task = new DBSaveTask();
        	task.execute(result);
        }

    }
}
