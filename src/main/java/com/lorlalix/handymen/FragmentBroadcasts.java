/*
 * Shows the user's broadcast jobs from the local table tblMyBroadcasts in a pull-to-refresh list,
 * and keeps them in step with a SOAP web service. On resume, on doExternalSourceRefresh, or when
 * the list is pulled into the refreshing state, LoopThruOpenJobs joins every stored job ID into
 * jobIDList and starts two background tasks that send it. GetMyJobResponsesTask stores the
 * returned handyman responses in tblJobResponses. GetJobCountersTask writes total, accepted and
 * rejected counts back onto tblMyBroadcasts. Both tasks then rebuild the list through loadList,
 * and they share the fragment's jobIDList, reply fields and views.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.ContentValues;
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
import org.ksoap2.transport.HttpTransportSE;

public class FragmentBroadcasts extends Fragment{
	
		public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
		/**
		 * Each of getTradename, LoopThruOpenJobs and the task callbacks overwrites this field with
		 * a fresh connection and closes it before returning.
		 */
		private SQLiteDatabase database;
		ArrayList<String> todoList;
		/**
		 * Written on the background thread in doInBackground and read on the main thread in
		 * onPostExecute; each new task run replaces the previous reply.
		 */
		SoapObject resultValue,countResultValue;
		String Reg_SOAP_ACTION = "http://handymeninfo.com/GetMyJobResponses"; 
		String METHOD_NAME = "GetMyJobResponses";  
		
		String Reg_SOAP_ACTION2 = "http://handymeninfo.com/GetMyJobCounts"; 
		String METHOD_NAME2 = "GetMyJobCounts";  
		
	    Activity mActivity;
	    View v; 
	    RelativeLayout relLoading,relNoData; 
	    /**
	     * Each job ID is followed by ';', in reverse cursor order: rows with IDs 1, 2 and 3 give
	     * "3;2;1;", and an empty table gives "". It is null until LoopThruOpenJobs first succeeds,
	     * and both requests send it as their jobIDList property.
	     */
	    String jobIDList;
	    /**
	     * Holds the job ID of the last response entry that GetMyJobResponsesTask parsed.
	     */
	    String jobID;
	    RefreshableListView lv; 
	    RefHelper helper ;
	    ImageView gif1;
	    ImageView gif2; 
	    /**
	     * This is 38 dp in pixels, used as the header height while the list is pulled or
	     * refreshing.
	     */
	    int pixels;
	    RelativeLayout relContentHolder; 
	    
	    public static final FragmentBroadcasts newInstance(String message){	    
			FragmentBroadcasts f = new FragmentBroadcasts();
			Bundle bdl = new Bundle(1);
			bdl.putString(EXTRA_MESSAGE, message);
			f.setArguments(bdl);
			return f;
		}
		
	 	@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // GlobalVariables.myBroadcasts is pointed at this instance here and again in onResume,
	        // onPause and onStop.
	        GlobalVariables.myBroadcasts = this;
	        // Because the instance is retained across configuration changes, its fields survive
	        // while onCreateView builds new views.
	        setRetainInstance(true);	        
	    }
	    
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	        getArguments().getString(EXTRA_MESSAGE);        
	        v = inflater.inflate(R.layout.frag_broadcasts, container, false);
	        setRetainInstance(true);
 			TextView txtMarquee = (TextView) v.findViewById(R.id.txtMarquee);
 			txtMarquee.setSelected(true); 
 			relNoData = (RelativeLayout) v.findViewById(R.id.relNoData);
 			relLoading = (RelativeLayout) v.findViewById(R.id.relRefreshingBroadcasts); 
 			gif1 = (ImageView) v.findViewById(R.id.imgRefresh1);
 			gif2 = (ImageView) v.findViewById(R.id.imgRefresh2);         
 	        Glide.with(mActivity).load(R.drawable.loading3).crossFade().into(gif1);  
 	        Glide.with(mActivity).load(R.drawable.loading3).crossFade().into(gif2);
 	        float scale = (getContext().getResources().getDisplayMetrics().density);
 	       // Adding 0.5 before the cast rounds to the nearest pixel: a density of 2.0 gives 76.5,
 	       // stored as 76, and 1.5 gives 57.5, stored as 57.
 	       pixels = (int) (38 * scale + 0.5f);
 	 
 			helper = new RefHelper();
 			lv = (RefreshableListView) v.findViewById(R.id.lstMyBroadcasts);
 	        lv.setRefreshableHelper(helper); 

	        
	        return v;
	    }

		@Override
		public void onAttach(Activity activity) {
	    	super.onAttach(activity);
	    	mActivity = activity; 
	    	
	    }
		
	    @Override
	    public void onResume(){
	      super.onResume();	    
	      GlobalVariables.myBroadcasts = this;

	      // If getActivity fails, the exception is ignored and the activity stored in onAttach is
	      // kept.
	      try{mActivity = getActivity();} catch(Exception ex) {}
	      
		  // LoopThruOpenJobs sets jobIDList and already starts both tasks, so the
		  // refreshServerData call below starts a second pair.
		  LoopThruOpenJobs();
		  lv = (RefreshableListView) v.findViewById(R.id.lstMyBroadcasts);
		 
	      // Cached rows are shown at once, and the loading overlay stays visible until a task's
	      // onPostExecute hides it.
	      loadList(mActivity); 
	      relLoading.setVisibility(View.VISIBLE);
	      refreshServerData(); 
	       
	    }
	    
	    @Override
	    public void onPause(){
	      super.onPause();
	      GlobalVariables.myBroadcasts = this;
	    }
	    
	  
	    
	    @Override
	    public void onStop(){
	      super.onStop();
	      GlobalVariables.myBroadcasts = this;
	    }
	    
	    /**
	     * Unlike onResume, this does not reload local rows right away; the list is rebuilt when
	     * the tasks finish.
	     */
	    public void doExternalSourceRefresh(){
		  relLoading.setVisibility(View.VISIBLE); 
		  LoopThruOpenJobs();  
		  refreshServerData(); 
	    }
	    
	    public void refreshServerData(){	   	
	  	   GetJobCountersTask countTask = new GetJobCountersTask();
	  	   countTask.execute(); 
	    	 ConnProperties conProp = new ConnProperties(); 
	         GetMyJobResponsesTask responsesTask = new GetMyJobResponsesTask();
	         // Both tasks read jobIDList from the field, and doInBackground does not read the URI
	         // passed here.
	         responsesTask.execute(conProp.WebResponse);
	    }
	     
	    /**
	     * Each row becomes one string of ten ';'-separated fields, in this order: date, trade
	     * name, problem, job ID, max time, paused flag, address, total, accepted, rejected. Rows
	     * are read newest _id first.
	     */
	    public void loadList(Context mContext){
    		 
	        ArrayList<String> broadcastList = new ArrayList<String>();

	        // These local variables shadow the fields of the same names, so the fields are not
	        // touched here.
	        DBHelper helper = new DBHelper(mContext); 
	        SQLiteDatabase database = helper.getReadableDatabase();
	        try{
	            	Cursor cursor = database.rawQuery("SELECT * FROM tblMyBroadcasts ORDER BY _id DESC",null);
	                cursor.moveToFirst();
	                while (!cursor.isAfterLast()) { 
	                	// Columns are read by position, so a change to the column order of
	                	// tblMyBroadcasts moves values into the wrong fields.
	                	String broadcastDate = cursor.getString(10); 
	                	String trade = cursor.getString(1);
	                	String problem = cursor.getString(7);
	                	String jobID = cursor.getString(0); 
	                	String maxTime = cursor.getString(11);
	                	String isPaused = cursor.getString(12);   
	                	String address = cursor.getString(3); 
	                	String totalCount = cursor.getString(13);
	                	String acceptedCount = cursor.getString(14);
	                	String rejectedCount = cursor.getString(15); 
	                	// If getTradename throws, the outer catch ends the loop, and the rows
	                	// gathered so far are still shown.
	                	broadcastList.add(broadcastDate + ";" + getTradename(trade) + ";" + problem + ";" + jobID + ";" + maxTime + ";" + isPaused + ";"
	                	+ address + ";" + totalCount + ";" + acceptedCount + ";" + rejectedCount);

	                	try {
		                	// Cell-state keys are list positions, not job IDs.
		                	GlobalVariables.broadcastCellState.get(cursor.getPosition()).toString(); //fetch the stored cell state of the position
		            	} catch (Exception ex) {
		            	 GlobalVariables.broadcastCellState.put(cursor.getPosition(),"closed");//no cell state stored for this position yet, default to closed
		            	}  
	                    cursor.moveToNext(); 
	                } 
	                // relNoData is shown only when the table has no rows.
	                if (broadcastList.size() == 0) { 
	                	relNoData.setVisibility(View.VISIBLE); 
	                }
	                else {
	                	relNoData.setVisibility(View.GONE); 
	                }
	                cursor.close();  
            		database.close();		
				 
	
	        } catch (Exception ex){
	        }
			
	        // The adapter is rebuilt even after an exception, from whatever rows were collected.
	        lv = (RefreshableListView) v.findViewById(R.id.lstMyBroadcasts);		        
	  	    SpecialAdapterBroadcasts arrayAdapter = new SpecialAdapterBroadcasts(mActivity, 
		        android.R.layout.simple_list_item_1, broadcastList);
		    arrayAdapter.notifyDataSetChanged();	
 	        lv.setAdapter(arrayAdapter); 	         
 	        
	    }
	    
	    /**
	     * Looks up the trade row by ID and returns its third column. If no row matches, getString
	     * throws, and the caller's catch handles it.
	     */
	    public String getTradename(String tradeID){

            DBHelper helper = new DBHelper(mActivity);

            database = helper.getReadableDatabase();

                    Cursor cursor = database.rawQuery("SELECT * FROM tblTrades WHERE tradeID = ?", new String[]{tradeID});

                    cursor.moveToFirst(); 

                    String tradeName = cursor.getString(2);  

                    cursor.close();
                    database.close(); 
                    return tradeName; 
	    }
	     
	 
 	    /**
 	     * Prepending builds the list in reverse: IDs 1, 2, 3 give "1;", then "2;1;", then
 	     * "3;2;1;". On an exception, jobIDList keeps its previous value and no tasks start.
 	     */
 	    public void LoopThruOpenJobs()
    	{

            DBHelper helper = new DBHelper(mActivity);

            database = helper.getReadableDatabase();
            try{
                    Cursor cursor = database.rawQuery("SELECT * FROM tblMyBroadcasts",null); 

                    cursor.moveToFirst();
                    String jobIDs = "";
                    while (!cursor.isAfterLast()) {
                            jobIDs = cursor.getString(0) + ";" + jobIDs;
                            cursor.moveToNext();  
                    }
                    cursor.close();
                    database.close(); 
                    jobIDList = jobIDs;
                    refreshServerData(); 
   

            } catch (Exception ex)
            {
 
            }

    	}
 	   
  	    /**
  	     * Supplies the list's pull-to-refresh header, its heights, and what each refresh state
  	     * shows.
  	     */
  	    private class RefHelper implements RefreshableHelper{
 
  	        @Override
  	        public View onInitRefreshHeaderView() { 
  	            return LayoutInflater.from(mActivity).inflate(R.layout.refresh_head_new,null);
  	        }

  	        @Override
  	        public boolean onInitRefreshHeight(int originRefreshHeight) { 
  	            // With an original header height of 120, the resting height becomes 40, the
  	            // arrived height 120 and the refreshing height pixels.
  	            lv.setRefreshNormalHeight(lv.getOriginRefreshHeight()/3);
  	            lv.setRefreshingHeight(pixels);
  	            lv.setRefreshArrivedStateHeight(lv.getOriginRefreshHeight());  
  	            return false; 
  	        } 

  	        @Override
  	        public void onRefreshStateChanged(View refreshView, int refreshState) {
  	            RelativeLayout relPull = (RelativeLayout) refreshView.findViewById(R.id.relPull);
  	            RelativeLayout relRefreshing = (RelativeLayout) refreshView.findViewById(R.id.relRefreshing);
  	            relContentHolder = (RelativeLayout) refreshView.findViewById(R.id.relContentHolder);
  	        	// After this point, gif1 and gif2 point to the header's images instead of the
  	        	// loading overlay's images.
  	        	gif1 = (ImageView) refreshView.findViewById(R.id.gifImageView);
  	        	gif2 = (ImageView) refreshView.findViewById(R.id.gifImageView2); 
  	            Glide.with(mActivity).load(R.drawable.loading3).crossFade().into(gif1);  
  	   	        Glide.with(mActivity).load(R.drawable.loading3).crossFade().into(gif2); 
  	            
  	            switch (refreshState){
  	                case RefreshableListView.STATE_REFRESH_NORMAL:
  	                	// A 1-pixel height collapses the header in its resting state.
  	                	relContentHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)); 
  	                    relPull.setVisibility(View.GONE);
  	                    relRefreshing.setVisibility(View.GONE); 
 	                    break;
  	                case RefreshableListView.STATE_REFRESH_NOT_ARRIVED:
 	                	relContentHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixels)); 
  	                    relPull.setVisibility(View.VISIBLE);
  	                    relRefreshing.setVisibility(View.GONE);
  	                    break;
  	                case RefreshableListView.STATE_REFRESH_ARRIVED:
  	                	relContentHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixels)); 
  	                    relPull.setVisibility(View.VISIBLE);
  	                    relRefreshing.setVisibility(View.GONE);	 
  	                    break;
  	                case RefreshableListView.STATE_REFRESHING:
  	                	relContentHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixels)); 
  	                    relPull.setVisibility(View.GONE);
  	                    relRefreshing.setVisibility(View.VISIBLE);
		 	           	// This starts a server sync and shows cached rows. GetMyJobResponsesTask
		 	           	// later calls onCompleteRefresh to end the pull.
		 	           	LoopThruOpenJobs();   
  	                    loadList(mActivity); 	              
  	                    break;
  	            }
  	        }
  	    }
  	    
		/**
		 * doInBackground returns "1" when the call succeeds and null on any failure, including a
		 * reply that is not a SoapObject.
		 */
		public class GetMyJobResponsesTask extends AsyncTask<String, String, String>{
	 
			@Override
			protected String doInBackground(String... uri) {     
				  
				String result = null;

			    ConnProperties conProp = new ConnProperties();
			    SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME); 
				request.addProperty("jobIDList", jobIDList);
			    
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

				envelope.setOutputSoapObject(request);
				envelope.dotNet =  true; 
				try {
					// The second argument is the timeout in milliseconds, here 100 seconds.
					HttpTransportSE androidHttpTransport = new HttpTransportSE(conProp.URL, 100000);
					androidHttpTransport.call(Reg_SOAP_ACTION, envelope);
					resultValue = (SoapObject) envelope.getResponse();
					result = "1"; 
				} catch (Exception e) {
				    e.printStackTrace(); 
				}
			return result; 
			}
			
			@Override
			protected void onPostExecute(String result) {
				 
				try { 
					 // When the call failed, result is null and contains throws. The catch below
					 // then skips all storing.
					 if (result.contains("1")) { 
	  				    	String[] handymenList = new String[resultValue.getPropertyCount()];
	  				    	GlobalVariables gv = new GlobalVariables(mActivity); 
	  				    	  
	  				    	for (int i = 0; i < resultValue.getPropertyCount(); i++) { 
	  				    		handymenList[i] = resultValue.getPropertyAsString(i).toString();  
	  				    		// Each entry needs nine fields: job ID, handyman ID, name,
	  				    		// company, rating, new flag, 24-hour flag, image URL and cell
	  				    		// number. split drops trailing empty fields, so an empty cell
	  				    		// number makes handyman[8] throw, and the rest of the entries are
	  				    		// skipped.
	  				    		String[] handyman = handymenList[i].split(";");	
	  				    		jobID = handyman[0];   
	  				    		String handymanID = handyman[1];
	  				    		String fullName = handyman[2];	  
	  				    		String companyName = handyman[3];	
	  				    		String rating = handyman[4];	  
	  				    		String isNew = handyman[5];	 
	  				    		String is24hr = handyman[6];		
	  				    		String imageURL = handyman[7];	
	  				    		String cellNo = handyman[8];	
	  				    		
	  				        	ContentValues insertValues = new ContentValues();
	  				        	insertValues.put("handymanID", handymanID );  
	  				        	insertValues.put("userName", fullName);   				    		
	  				        	insertValues.put("company", companyName);   				    		
	  				        	insertValues.put("rating", rating);   				    		
	  				        	insertValues.put("isNew", isNew);   				    		
	  				        	insertValues.put("isEmergency", is24hr);   				    		
	  				        	insertValues.put("imageURL", imageURL);   				    		
	  				        	insertValues.put("phoneNumber", cellNo);   				    		
	  				        	insertValues.put("jobID", jobID);
	  				        	
	  				            DBHelper helper = new DBHelper(mActivity);

	  				            database = helper.getReadableDatabase();
	  				        	
		  				        // Matching needs a ';' after every paused ID, including the last:
		  				        // ";12;5" does not contain ";5;".
		  				        String currentPausedJobs = gv.getPausedJobs(mActivity);		  				        	
	  				        	// Responses for jobs listed in the paused-jobs string are not
	  				        	// stored. The list is matched by whole IDs, so job 2 is not taken for 12.
	  				        	if (!(";" + currentPausedJobs).contains(";" + jobID + ";")) database.insert("tblJobResponses", null, insertValues);

	  				    		database.close();	
	  				    		
	  				        }	  				   
	  				    	// The list is shown before the counts task runs, and that task
	  				    	// rebuilds it again when it finishes.
	  				    	loadList(mActivity);     

	  				    	GetJobCountersTask countTask = new GetJobCountersTask();
	  				    	countTask.execute(); 
	  				    	
						  
			             }   
				    	else {
				    	   if (result.contains("3")) {
				    		   
				    	   }
			             } 
	  				    
					   }catch(Exception ex){ 
						   ex.printStackTrace(); 
					   }
				// This is a separate try, so the overlay is hidden and the pull is completed even
				// when parsing failed.
				try { 
					 relLoading.setVisibility(View.GONE); 
					 lv = (RefreshableListView) v.findViewById(R.id.lstMyBroadcasts);				   
					 lv.onCompleteRefresh();
				}
				catch (Exception ex){}
			}
		}
		
		/**
		 * Each reply entry is "jobID;total;accepted;rejected". Its counts update the
		 * tblMyBroadcasts row whose _id equals that job ID, and an ID with no such row changes
		 * nothing.
		 */
		public class GetJobCountersTask extends AsyncTask<String, String, String>{
			 
			@Override
			protected String doInBackground(String... uri) {     
				  
				String result = null; 
				ConnProperties conProp = new ConnProperties();
			    SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME2);  
				request.addProperty("jobIDList", jobIDList);

			    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

				envelope.setOutputSoapObject(request);
				envelope.dotNet =  true; 
				try {
					HttpTransportSE androidHttpTransport = new HttpTransportSE(conProp.URL, 100000);
					androidHttpTransport.call(Reg_SOAP_ACTION2, envelope);
					countResultValue = (SoapObject) envelope.getResponse();
					result = "1"; 
				} catch (Exception e) {
				    e.printStackTrace(); 
				}
			return result; 
			}
			
			@Override
			protected void onPostExecute(String result) {
				 
				try { 
					 if (result.contains("1")) { 
	  				    	String[] countList = new String[countResultValue.getPropertyCount()];
	  				    	for (int i = 0; i < countResultValue.getPropertyCount(); i++) { 
	  				    		countList[i] = countResultValue.getPropertyAsString(i).toString();  
	  				    		String[] counts = countList[i].split(";");	
	  				    		String jobID = counts[0];   
	  				    		String total = counts[1];
	  				    		String accepted = counts[2];	  
	  				    		String rejected = counts[3];	  
	  				    		
	  				        	ContentValues insertValues = new ContentValues();
	  				        	insertValues.put("totalCount", total);  				    		
	  				        	insertValues.put("acceptedCount", accepted);   				    		
	  				        	insertValues.put("rejectedCount", rejected);   				    	 
	  				        	
	  				            DBHelper helper = new DBHelper(mActivity);
	  				            database = helper.getReadableDatabase();
	  				        	database.update("tblMyBroadcasts", insertValues, "_id = ?", new String[]{jobID});
	  				        		
	  				    		database.close();
	  				  
	  				        }	  				   
	  				    	loadList(mActivity);   
	  				    	
	
			             }   
				    	else {
				    	   if (result.contains("3")) {
				    		   
				    	   }
			             } 
	  				    
					   }catch(Exception ex){ 
						   ex.printStackTrace();
					   }
				try { 
					 // relLoading is looked up again from v before it is hidden.
					 relLoading = (RelativeLayout) v.findViewById(R.id.relRefreshingBroadcasts);
					 relLoading.setVisibility(View.GONE); 
				}
				catch (Exception ex){}
			}
		}

}
