/*
 * Shows the signed-in user's confirmed jobs as a pull-to-refresh timeline, split into a present
 * list and a history list, built from rows of the local tblConfirmedJobs table. A refresh sends
 * the stored job IDs to the GetJobEdits SOAP method and the user ID to GetMyUserScheduledJobs,
 * each on an AsyncTask. Each reply is handed to a second AsyncTask that inserts its rows into
 * tblEdits or tblConfirmedJobs and reloads the list in onPostExecute. loadList reads the table on
 * the calling thread, sorts each job into present or history by comparing its javaTime with now,
 * and hands ';'-joined strings to SpecialAdapterTimeline. The SOAP results, jobIDList, the showing
 * flags and the database handle are fields shared across these steps, so each must be set before
 * the step that reads it.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lorlalix.handymen.refreshablehelper.RefreshableHelper;
import com.lorlalix.handymen.refreshableview.RefreshableListView;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpTransportSE;

public class FragmentTimeline extends Fragment {
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    /**
     * Replies of the two SOAP tasks; each is written in doInBackground and read afterwards by the
     * matching database save task.
     */
    SoapObject resultValue,resultValue2;
    Activity mActivity;
    RelativeLayout relLoading;
    RelativeLayout relNoData;
    RefHelper helper;
    RefreshableListView lv;
    /**
     * Height in pixels of the refresh header while it is open, computed in onCreateView from 38
     * dp.
     */
    int pixels;
    /**
     * These flags select which list loadList shows; loadList tests only the present flag, so false
     * there means the history list.
     */
    boolean showingPresent;
    boolean showingPast;
    View vw;
    String Reg_SOAP_ACTION = "http://handymeninfo.com/GetMyUserScheduledJobs";
    String METHOD_NAME = "GetMyUserScheduledJobs";
    String Reg_SOAP_ACTION2 = "http://handymeninfo.com/GetJobEdits";
    String METHOD_NAME2 = "GetJobEdits";
    ImageView gif1,gif2;
    boolean isUser=true;
    /**
     * Semicolon-joined job IDs built by LoopThruConfirmedJobs and sent by GetJobEditsTask; it has
     * to be filled before that task starts.
     */
    String jobIDList;
    /**
     * loadList, historyItemsPresent and LoopThruConfirmedJobs each open and close this one handle
     * in turn, which is why loadList calls historyItemsPresent before opening its own.
     */
    private SQLiteDatabase database;
    RelativeLayout relContentHolder;
    public static final FragmentTimeline newInstance(String message)
    {
        // Stores the message under EXTRA_MESSAGE so that getArguments is not null when
        // onCreateView reads it.
        FragmentTimeline f = new FragmentTimeline();
        Bundle bdl = new Bundle(1);
        bdl.putString(EXTRA_MESSAGE, message);
        f.setArguments(bdl);
        return f;

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fields, the showing flags among them, across activity re-creation, so
        // onCreateView can tell a retained instance from a new one.
        setRetainInstance(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getArguments().getString(EXTRA_MESSAGE);
        View v = inflater.inflate(R.layout.frag_timeline, container, false);
        vw=v;
        final TextView txtMarquee = (TextView) v.findViewById(R.id.txtMarquee);
        // A TextView only runs a marquee scroll while it is selected.
        txtMarquee.setSelected(true);


        relLoading=(RelativeLayout)v.findViewById(R.id.relRefreshingTimeline);
        relNoData=(RelativeLayout)v.findViewById(R.id.relNoData);

        gif1=(ImageView)v.findViewById(R.id.imgRefresh1);
        gif2=(ImageView)v.findViewById(R.id.imgRefresh2);


        // Glide shows the loading3 drawable in both loading images; RefHelper later points gif1
        // and gif2 at the images in the refresh header.
        Glide.with(mActivity).load(R.drawable.loading3)
                .crossFade()
                .into(gif1);
        Glide.with(mActivity).load(R.drawable.loading3)
                .crossFade()
                .into(gif2);

        // A retained instance keeps the list it showed; only a new one starts on the present list.
        if(!showingPresent && !showingPast) {
            showingPresent=true;
            showingPast=false;
        }

        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Converts 38 dp to pixels and rounds to the nearest pixel: at density 2.0 this is 38 * 2
        // + 0.5 = 76.5, truncated to 76.
        pixels = (int) (38 * scale + 0.5f);

        // The list asks RefHelper for its header view, its header heights and what to show in each
        // pull state.
        helper = new RefHelper();
        lv = (RefreshableListView) v.findViewById(R.id.lstTimeline);
        lv.setRefreshableHelper(helper);

        return v;


    }
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // mActivity is the context for every DBHelper, CommonFunctions and Glide call in this
        // class, including those in onCreateView.
        mActivity=activity;

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Publishes this instance through a static field in GlobalVariables.
        GlobalVariables.timeline=this;

        try {
            mActivity = getActivity();
        }catch (Exception ex)
        {

        }
        // Looks the list up again in vw, the view kept from onCreateView.
        lv = (RefreshableListView) vw.findViewById(R.id.lstTimeline);
        // Starts the request for job edits and, through refreshServerData, the request for the job
        // list; both replies reload the list later, while the loadList call below shows the stored
        // rows at once.
        LoopThruConfirmedJobs();

        relLoading.setVisibility(View.VISIBLE);
            refreshServerData();

        loadList(showingPresent, showingPast);


    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        lv = (RefreshableListView) vw.findViewById(R.id.lstTimeline);
        // Shows the present list from the database before any server reply arrives.
        loadList(true,false);
    }


    /**
     * Runs the same server refresh as onResume but without the immediate local reload; the list
     * updates when the database save tasks finish.
     */
    public void doExternalSourceRefresh() {
        relLoading.setVisibility(View.VISIBLE);
        LoopThruConfirmedJobs();
        refreshServerData();

    }
    public void refreshServerData()
    {
        LoopThruConfirmedJobs();

        ConnProperties conProp = new ConnProperties();
        GetMyHandymanScheduledJobsTask task = new GetMyHandymanScheduledJobsTask();
        // conProp.WebResponse is passed as the task parameter, but doInBackground builds its
        // request from the user ID alone.
        task.execute(new String[] { conProp.WebResponse });
    }
    public void changeListView(boolean showPresent,boolean showPast)
    {
        showingPresent=showPresent;
        showingPast=showPast;
        // The present list slides up and the history list slides down.
        if(showingPresent)
            lv.setAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.slideup_accdec));
        else
            lv.setAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.slidedown_accdec));

        loadList(showPresent,showPast);

    }
    /**
     * Runs on the calling thread. It keeps rows in the requested category whose handymanID differs
     * from the current user ID and whose job ID is not "-".
     */
    public void loadList(boolean showPresent,boolean showPast)
    {
        LoadlistTask task = new LoadlistTask();
        task.execute(new Boolean[] { showPresent, showPast });

        ArrayList<String> todoList=new ArrayList<String>();
        DBHelper helper;
        String category;
        if(showPresent) {
            category="PRESENT";
            // The present list starts with a twelve-field "*" row when any history job exists, and
            // the history list ends with a "$" row; both markers have at least ten fields, so
            // getJavaTime can read index 9 from them.
            boolean hasHistory=historyItemsPresent();
            if(hasHistory)
                todoList.add("*;*;*;*;*;*;*;*;*;*;*;*");
        }
        else
        {
            category="HISTORY";
        }
        // Opened only after historyItemsPresent has closed the shared handle.
        helper = new DBHelper(mActivity);
        database = helper.getReadableDatabase();

        String query = "SELECT * FROM tblConfirmedJobs ORDER BY javaTime ASC";
        try {
            Cursor cursor = database.rawQuery(query,null);
            cursor.moveToFirst();
            String jobId,name,note,theDate,theTime,handymanID,handymanName,imgURL,handymanCompany,javaTime,handymanPhone,rating,isER,isNew,cellCategory;
            while (cursor.isAfterLast() == false) {
                // Columns are read by position, so this depends on the column order of
                // tblConfirmedJobs; position 16 is used as javaTime and position 7 as handymanID.
                jobId = cursor.getString(0);
                name = cursor.getString(1);
                note=cursor.getString(4);
                theDate=cursor.getString(5);
                theTime=cursor.getString(6);
                handymanID=cursor.getString(7);
                handymanName=cursor.getString(8);
                handymanCompany=cursor.getString(13);
                handymanPhone=cursor.getString(11);
                javaTime=cursor.getString(16);
                imgURL=cursor.getString(17);
                rating=cursor.getString(15);
                isER=cursor.getString(18);
                isNew=cursor.getString(19);

                // A job dated today counts as present even if its time has passed, because
                // determineCellType returns "today" rather than "past" for it.
                String cellType=determineCellType(javaTime);
                if(cellType.equals("past"))
                {
                    cellCategory="HISTORY";
                }
                else
                {
                    cellCategory="PRESENT";
                }
                //check each job to see if it belongs in present or history
                if(!handymanID.equals(new CommonFunctions(mActivity).getUserID()) && !(jobId.equals("-")) && cellCategory.equals(category))
                    todoList.add(jobId+";"+name+";"+note+";"+ theDate+ ";"+ theTime +";"+handymanID+";"+handymanName+";"+handymanCompany+";"+handymanPhone+";"+
                            javaTime+";"+imgURL+";"+rating+";"+isER+";"+isNew);
                cursor.moveToNext();
            }
            //the history list ends with the "divider" row
            if(category.equals("HISTORY"))
                todoList.add("$;$;$;$;$;$;$;$;$;$;$;$");
            cursor.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();

        }
        finally{
            database.close();}

        GlobalVariables.todayCount=0;
        // In history mode the closing "$" row keeps the list non-empty unless the query throws
        // first, so the empty view mostly appears for a present list that has no jobs and no
        // history.
        if(todoList.size()==0){
            relNoData.setVisibility(View.VISIBLE);
        }
        else{
            relNoData.setVisibility(View.GONE);
        }

        SpecialAdapterTimeline arrayAdapter =new SpecialAdapterTimeline(
                mActivity,
                android.R.layout.simple_list_item_1,

                todoList );
        arrayAdapter.notifyDataSetChanged();

        lv.setAdapter(arrayAdapter);
        // Runs after setAdapter, so setSelection scrolls the list that was just filled.
        determineStopPosition(todoList);

    }
    /**
     * Scans the table for the first job not assigned to the current user whose time is "past" and
     * stops there; jobs dated today are not counted because they come back as "today".
     */
    public boolean historyItemsPresent()
    {
        boolean arePresent=false;
        DBHelper helper = new DBHelper(mActivity);
        database = helper.getReadableDatabase();
        String query = "SELECT * FROM tblConfirmedJobs ORDER BY javaTime ASC";
        Cursor cursor = database.rawQuery(query,null);
        cursor.moveToFirst();
        String javaTime,handymanID;
        CommonFunctions cf=new CommonFunctions(mActivity);

        while (cursor.isAfterLast() == false) {
            javaTime=cursor.getString(16);
            handymanID=cursor.getString(7);
            if(!handymanID.equals(cf.getUserID()))
            {
                if(determineCellType(javaTime).equals("past"))
                {
                    arePresent=true;
                    break;
                }
            }

            cursor.moveToNext();
        }
        cursor.close();
        database.close();
        return arePresent;
    }
    /**
     * Selects the first row whose type is not past. For rows [past, past, today] the selection is
     * 2; if every row is past it stays 0; a leading "*" marker parses as "normal", so the
     * selection is 0.
     */
    public void determineStopPosition(ArrayList<String> arrList)
    {
        int stopPosition=0;
        for(int i =0;i<arrList.size();i++)
        {
            String currentLine=arrList.get(i);
            String cellDateString=getJavaTime(currentLine);
            String cellType=determineCellType(cellDateString);
            if(!cellType.contains("past"))
            {
                stopPosition=i;
                break;
            }
        }
        lv.setSelection(stopPosition);
    }

    private String getJavaTime(String fullString)
    {
        String[] dets=(fullString.split(";"));
        // A string with fewer than ten ';' fields throws ArrayIndexOutOfBoundsException here.
        return dets[9];
    }
    /**
     * Parses "yyyy-MM-dd HH:mm" in the default time zone. A time before now gives "past",
     * otherwise "normal", and a time on the same calendar day as now gives "today" in either case.
     * A job at 08:00 checked at 10:00 the same day is "today"; unparseable text such as the "*" or
     * "$" marker gives "normal".
     */
    public String determineCellType(String cellTimeString)
    {
        String theType="normal";
        try {
            DateTime dateTime = new DateTime();
            DateTime cellDate = DateTime.parse(cellTimeString, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm"));


            DateTimeFormatter dtfOut = DateTimeFormat.forPattern("yyyy-MM-dd");

            String todayDateString=dtfOut.print(dateTime);
            String cellDateString = dtfOut.print(cellDate);

            if(cellDate.isBeforeNow())
            {
                theType="past";
            }
            else
            {
                theType= "normal";
            }

            if(todayDateString.equals(cellDateString.trim()))
            {

                theType="today";
            }
        }
        catch (Exception e) {

        }
        return theType;
    }

    //collects the stored job IDs and asks the server for their edits
    public void LoopThruConfirmedJobs()
    {
        DBHelper helper = new DBHelper(mActivity);
        database = helper.getReadableDatabase();
        try {
            Cursor cursor = database.rawQuery("SELECT * FROM tblConfirmedJobs", null);
            cursor.moveToFirst();
            String jobIDs = "";
            while (cursor.isAfterLast() == false) {
                // Each ID is put in front of the string, so the IDs come out in reverse cursor
                // order with a trailing separator: rows 5 then 7 give "7;5;".
                jobIDs = cursor.getString(0) + ";" + jobIDs;
                cursor.moveToNext();
            }
            cursor.close();
            jobIDList = jobIDs;

            // The task is started inside the try, so when the query throws, no edits request is
            // sent; jobIDList is assigned first because doInBackground reads that field on the
            // worker thread.
            ConnProperties conProp = new ConnProperties();
            GetJobEditsTask task = new GetJobEditsTask();
            task.execute(new String[] { conProp.WebResponse });
        }
        catch (Exception ex)
        {
            return;
        }
        finally{
            database.close();}
    }

    /**
     * Drives the header of the pull-to-refresh list: its layout, its heights and what it shows in
     * each pull state.
     */
    private class RefHelper implements RefreshableHelper {
        @Override
        public View onInitRefreshHeaderView() {
            return LayoutInflater.from(mActivity).inflate(
                    R.layout.refresh_head_new, null);
        }

        @Override
        public boolean onInitRefreshHeight(int originRefreshHeight) {


            // With an original header height of 120 px, the idle height becomes 40, the refreshing
            // height becomes pixels and the arrived height stays 120.
            lv.setRefreshNormalHeight(lv.getOriginRefreshHeight()/3);
            lv.setRefreshingHeight(pixels);
            lv.setRefreshArrivedStateHeight(lv.getOriginRefreshHeight());
            return false;
        }

        @Override
        public void onRefreshStateChanged(View refreshView, int refreshState) {
            final RelativeLayout relPull,relRefreshing;

            // The header views are looked up again and the GIFs reloaded on every state change,
            // and gif1 and gif2 are repointed at the header's images.
            relPull=(RelativeLayout)refreshView.findViewById(R.id.relPull);

            relRefreshing=(RelativeLayout)refreshView.findViewById(R.id.relRefreshing);
            relContentHolder=(RelativeLayout)refreshView.findViewById(R.id.relContentHolder);
            gif1=(ImageView)refreshView.findViewById(R.id.gifImageView);
            gif2=(ImageView)refreshView.findViewById(R.id.gifImageView2);


            Glide.with(mActivity).load(R.drawable.loading3)
                    .crossFade()
                    .into(gif1);
            Glide.with(mActivity).load(R.drawable.loading3)
                    .crossFade()
                    .into(gif2);


            switch (refreshState) {
                case RefreshableListView.STATE_REFRESH_NORMAL:
                    // A 1 px holder collapses the header while idle; every other state opens it to
                    // the pixels height.
                    relContentHolder.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,1));

                    relPull.setVisibility(View.GONE);
                    relRefreshing.setVisibility(View.GONE);

                    break;
                case RefreshableListView.STATE_REFRESH_NOT_ARRIVED:
                    relContentHolder.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,pixels));

                    relPull.setVisibility(View.VISIBLE);
                    relRefreshing.setVisibility(View.GONE);

                    break;
                case RefreshableListView.STATE_REFRESH_ARRIVED:
                    relContentHolder.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,pixels));
                    relPull.setVisibility(View.VISIBLE);
                    relRefreshing.setVisibility(View.GONE);
                    break;
                case RefreshableListView.STATE_REFRESHING:

                    relContentHolder.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,pixels));
                    relPull.setVisibility(View.GONE);
                    relRefreshing.setVisibility(View.VISIBLE);

                    // Starting the refresh here is what ends the pull: DBSaveEditsTask calls
                    // lv.onCompleteRefresh once the edits are saved.
                    refreshServerData();

                    break;
            }
        }

    }

    private class LoadlistTask extends AsyncTask<Boolean, String, String> {



        @Override
        protected String doInBackground(Boolean... result) {
            return "1";
        }
        @Override
        protected void onPostExecute(String result) {

        }
    }
    /**
     * Sends jobIDList and the user ID to GetJobEdits and keeps the reply in resultValue2 for
     * DBSaveEditsTask.
     */
    public class GetJobEditsTask extends
            AsyncTask<String, String, String> {


        @Override
        protected String doInBackground(String... params) {

            String result=null;

            ConnProperties conProp = new ConnProperties();

            SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME2);

            CommonFunctions cf=new CommonFunctions(mActivity);


            request.addProperty("jobIDList", jobIDList);

            request.addProperty("userID", cf.getUserID());
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);

            envelope.setOutputSoapObject(request);
            // Sets the ksoap2 flag for .NET-style services, which changes how the request
            // parameters are encoded.
            envelope.dotNet = true;
            try {

                HttpTransportSE androidHttpTransport = new HttpTransportSE(
                        conProp.URL, 100000);

                try {

                    androidHttpTransport.call(Reg_SOAP_ACTION2, envelope);
                    // Only a reply that is not a SOAP fault sets result to "1"; otherwise null is
                    // passed on to DBSaveEditsTask.
                    if(!(envelope.bodyIn instanceof SoapFault)) {
                        resultValue2 = (SoapObject) envelope.getResponse();
                        result="1";
                    }
                } catch (HttpResponseException ex)
                {
                    ex.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }


        @Override
        protected void onPostExecute(String result) {
            // Always chains the save task, so the list reload and the refresh completion run even
            // when the call failed.
            DBSaveEditsTask task = new DBSaveEditsTask();
            task.execute(new String[] { result });
        }


    }
    /**
     * Sends the user ID to GetMyUserScheduledJobs and keeps the reply in resultValue for
     * DBSaveTask.
     */
    public class GetMyHandymanScheduledJobsTask extends
            AsyncTask<String, String, String> {


        @Override
        protected String doInBackground(String... params) {

            String result=null;

            ConnProperties conProp = new ConnProperties();

            SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME);

            CommonFunctions cf=new CommonFunctions(mActivity);


            request.addProperty("userID", cf.getUserID());
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);

            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            try {

                HttpTransportSE androidHttpTransport = new HttpTransportSE(
                        conProp.URL, 100000);

                try {

                    androidHttpTransport.call(Reg_SOAP_ACTION, envelope);

                    // A fault or transport error ends in one of the catches before this point and
                    // leaves result null.
                    resultValue = (SoapObject) envelope.getResponse();
                    result="1";
                } catch (HttpResponseException ex)
                {
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            DBSaveTask task = new DBSaveTask();
            task.execute(new String[] { result });
        }


    }
    /**
     * The database is opened when the task object is created, in GetJobEditsTask's onPostExecute
     * on the UI thread, and closed in finally.
     */
    private class DBSaveEditsTask extends AsyncTask<String, String, String> {
        private DBHelper helper = new DBHelper(mActivity);
        private SQLiteDatabase database = helper.getReadableDatabase();

        @Override
        protected String doInBackground(String... result) {
            String jobID,oldDate,oldTime,id,editor,wasDateChanged,wasTimeChanged;
            try {
                // After a failed call result[0] is null, so this line throws; the catch returns,
                // and onPostExecute still reloads the list and hides the loading view.
                if (result[0].contains("1")) {

                    String[] handymenList = new String[resultValue2.getPropertyCount()];
                    //store each returned edit in the database table
                    for (int i = 0; i < resultValue2.getPropertyCount(); i++) {
                        handymenList[i]=resultValue2.getPropertyAsString(i).toString();
                        // Each reply row must hold at least seven ';' fields; a shorter row
                        // throws, ends the loop and leaves the later rows unsaved.
                        String[] handyman = handymenList[i].split(";");


                        jobID = handyman[0];
                        oldDate = handyman[1];
                        oldTime = handyman[2];
                        id = handyman[3];
                        editor = handyman[4];
                        wasDateChanged= handyman[5];
                        wasTimeChanged = handyman[6];


                        ContentValues insertValues = new ContentValues();
                        insertValues.put("_id", id);
                        insertValues.put("jobID", jobID.toString());
                        insertValues.put("oldTime",oldTime);


                        insertValues.put("oldDate", oldDate);
                        insertValues.put("editor", editor);
                        insertValues.put("wasDateChanged", wasDateChanged);
                        insertValues.put("wasTimeChanged", wasTimeChanged);


                        // If the table rejects a row, insert returns -1 and the loop goes on with
                        // the next one.
                        database.insert("tblEdits", null, insertValues);

                    }
                }
                else
                {
                    if (result[0].contains("3")) {


                    }
                }
            }
            catch (Exception ex)
            {

                ex.printStackTrace();
                return "1";
            }
            finally{database.close();}
            return "1";
        }

        @Override
        protected void onPostExecute(String result) {

            // Reloads whichever list is showing, then closes the pull header and hides the loading
            // overlay.
            loadList(showingPresent,showingPast);
            lv.onCompleteRefresh();
            relLoading.setVisibility(View.GONE);
        }
    }
    /**
     * Same pattern as DBSaveEditsTask, but for the job list reply, which is stored in
     * tblConfirmedJobs.
     */
    private class DBSaveTask extends AsyncTask<String, String, String> {
        private DBHelper helper = new DBHelper(mActivity);
        private SQLiteDatabase database = helper.getReadableDatabase();

        @Override
        protected String doInBackground(String... result) {
            String _id;
            String eventName;
            String address;
            String gpsLocation;
            String note;
            String theDate;
            String theTime;
            String handymanID;
            String handymanName;
            String userID;
            String userName;
            String phoneNo;
            String statusID;
            String isEdited;
            String javaTime;
            String rating;
            String imgURL;
            String isNew,isER,company;
            try {
                if (result[0].contains("1")) {

                    String[] handymenList = new String[resultValue.getPropertyCount()];
                    //store each returned job in the database table
                    for (int i = 0; i < resultValue.getPropertyCount(); i++) {
                        handymenList[i] = resultValue.getPropertyAsString(i).toString();
                        // Each reply row must hold twenty ';' fields. They are stored by column
                        // name here, while loadList reads them back by column position.
                        String[] handyman = handymenList[i].split(";");

                        _id = handyman[0];
                        eventName = handyman[1];
                        address = handyman[2];
                        gpsLocation = handyman[3];
                        note = handyman[4];
                        theDate = handyman[5];
                        theTime = handyman[6];
                        handymanID = handyman[7];
                        handymanName = handyman[8];
                        userID = handyman[9];
                        userName = handyman[10];
                        phoneNo = handyman[11];
                        statusID = handyman[12];
                        isEdited = handyman[13];
                        javaTime = handyman[14];


                        imgURL = handyman[15];
                        company=handyman[16];
                        rating=handyman[17];
                        isER=handyman[18];
                        isNew=handyman[19];

                        ContentValues insertValues = new ContentValues();
                        insertValues.put("_id", _id);
                        insertValues.put("eventName", eventName);
                        insertValues.put("address", address);
                        insertValues.put("gpsLocation", gpsLocation);
                        insertValues.put("note", note);
                        insertValues.put("theDate", theDate);
                        insertValues.put("theTime", theTime);
                        insertValues.put("handymanID", handymanID);
                        insertValues.put("handymanName", handymanName);
                        insertValues.put("userID", userID);
                        insertValues.put("userName", userName);
                        insertValues.put("phone", phoneNo);
                        insertValues.put("isEdited", isEdited);

                        insertValues.put("javaTime",javaTime);
                        insertValues.put("imgURL",imgURL );
                        insertValues.put("handymanCompany",company );
                        insertValues.put("rating", rating);
                        insertValues.put("isEmergency", isER);
                        insertValues.put("isNew", isNew);


                        // If the table rejects a row, insert returns -1 and the remaining rows are
                        // still tried.
                        database.insert("tblConfirmedJobs", null, insertValues);

                    }
                }
                else
                {
                    if (result[0].contains("3")) {


                    }
                }
            }
            catch (Exception ex)
            {

                ex.printStackTrace();
                return "1";
            }
            finally{database.close();}
            return "1";

        }

        @Override
        protected void onPostExecute(String result) {
            // Reloads the showing list and hides the loading overlay; completing the pull header
            // is left to DBSaveEditsTask.
            loadList(showingPresent,showingPast);
            relLoading.setVisibility(View.GONE);


        }
    }





}
