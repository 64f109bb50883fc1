/*
 * Shows the job offers stored in the local tblNewJobs table as a pull-to-refresh list and keeps
 * that table in step with a SOAP web service. Each resume, and each pull, reloads the list from
 * the database and starts two network tasks. One task fetches new jobs for the user, inserts them
 * and then rebuilds the list. The other sends the IDs currently shown and writes back their total,
 * accepted and rejected counts before rebuilding. The tasks share state through fields: the SOAP
 * responses, the ID string jobsList, the host activity, and the list and overlay views.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * The fragment registers itself in GlobalVariables.hNotifications so code holding that reference
 * can call doExternalSourceRefresh; every AsyncTask here reports back through the fragment's own
 * fields.
 */
public class FragmentHNotifications extends Fragment {

    View v;

    private SQLiteDatabase database;
    String jobsList;
    ArrayList<String> todoList;

    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

    /**
     * Stores the message under EXTRA_MESSAGE in a one-entry argument bundle, which onCreateView
     * reads back; arguments survive the fragment being recreated.
     */
    public static final FragmentHNotifications newInstance(String message) {
        FragmentHNotifications f = new FragmentHNotifications();
        Bundle bdl = new Bundle(1);
        bdl.putString(EXTRA_MESSAGE, message);
        f.setArguments(bdl);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so fields such as jobsList and the SOAP results, across
        // configuration changes instead of building a new fragment.
        setRetainInstance(true);
    }

    RelativeLayout relNoData;
    RelativeLayout relLoading;
    RelativeLayout relContentHolder;

    ImageView gif1, gif2;

    /**
     * Height in pixels of the header while refreshing, set in onCreateView and used by RefHelper
     * for both the refreshing height and the header content height.
     */
    int pixels;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String message = getArguments().getString(EXTRA_MESSAGE);
        v = inflater.inflate(R.layout.frag_notifications, container, false);
        GlobalVariables.hNotifications = this;

        TextView txtRunner = (TextView) v.findViewById(R.id.txtMarquee);
        // A marquee TextView only scrolls while it is selected, so selecting it starts the running
        // text.
        txtRunner.setSelected(true);

        relNoData = (RelativeLayout) v.findViewById(R.id.relNoData);
        relLoading = (RelativeLayout) v.findViewById(R.id.relRefreshingNewJobs);

        gif1 = (ImageView) v.findViewById(R.id.imgRefresh1);
        gif2 = (ImageView) v.findViewById(R.id.imgRefresh2);

        // Both loading images in the fragment layout get the same animated drawable; RefHelper
        // later points gif1 and gif2 at the header's images instead.
        Glide.with(mActivity).load(R.drawable.loading3).crossFade().into(gif1);
        Glide.with(mActivity).load(R.drawable.loading3).crossFade().into(gif2);

        float scale = getContext().getResources().getDisplayMetrics().density;
        // Converts 38 dp to pixels, rounding to nearest: at density 2.0 this gives 38 * 2 + 0.5 =
        // 76.5, truncated to 76; at 1.5 it gives 57.5, so 57.
        pixels = (int) (38 * scale + 0.5f);

        // The list calls back into RefHelper to build its header and to report pull states, which
        // is how a pull starts refreshServerData.
        helper = new RefHelper();
        lv = (RefreshableListView) v.findViewById(R.id.lstNotifications);
        lv.setRefreshableHelper(helper);


        return v;
    }

    /**
     * Works only for a BitmapDrawable; any other drawable type fails the cast. The bitmap is
     * encoded as JPEG at quality 100 into memory.
     */
    public byte[] getByteArray(Drawable myDrawable) {
        Bitmap bitmap = ((BitmapDrawable) myDrawable).getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Set in onAttach and again in onResume. The tasks use it as the Context for DBHelper, Glide
     * and the adapter, so they depend on it being non-null.
     */
    Activity mActivity;

    @Override
    public void onResume() {
        super.onResume();
        try {
            mActivity = getActivity();
        } catch (Exception ex) {
        }

        loadList(mActivity);
        GlobalVariables.hNotifications = this;

        // The loading overlay stays visible until DBSaveTask.onPostExecute hides it after the
        // new-jobs download and save have finished.
        relLoading.setVisibility(View.VISIBLE);
        refreshServerData();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onPause() {
        super.onPause();
        GlobalVariables.hNotifications = this;
    }

    @Override
    public void onStop() {
        super.onStop();
        GlobalVariables.hNotifications = this;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Does the same network refresh as onResume, with the loading overlay shown, but without first
     * reloading the list from the database.
     */
    public void doExternalSourceRefresh() {
        relLoading.setVisibility(View.VISIBLE);
        refreshServerData();
    }

    /**
     * Starts both downloads in this order. Each one ends by rebuilding the list from tblNewJobs,
     * so the list is redrawn once after each download.
     */
    public void refreshServerData() {
        GetJobCountersTask countTask = new GetJobCountersTask();
        countTask.execute();

        ConnProperties conProp = new ConnProperties();
        GetNewJobsTask jobsTask = new GetNewJobsTask();
        jobsTask.execute(conProp.WebResponse);
    }

    /**
     * Filled by the network tasks in their background threads and read later by DBSaveTask and
     * CountersSaveTask. A later request overwrites the previous result.
     */
    SoapObject resultValue;
    SoapObject countResultValue;
    /**
     * Each SOAP action is paired with its method name: the first pair fetches new jobs, and the
     * pair below it fetches job counters.
     */
    String Reg_SOAP_ACTION = "http://handymeninfo.com/GetNewJobs";
    String METHOD_NAME = "GetNewJobs";

    String Reg_SOAP_ACTION2 = "http://handymeninfo.com/GetMyJobCounts";
    String METHOD_NAME2 = "GetMyJobCounts";

    /**
     * The list is not built here; LoadlistTask hands straight on to CountersSaveTask, which
     * queries the table and sets the adapter.
     */
    public void loadList(Context mContext) {
        LoadlistTask task = new LoadlistTask();
        task.execute();
    }

    /**
     * Removes the row for this job only while its _id is 1; rows that deleteNewJob has set to 0
     * are left in place.
     */
    public void deleteJobIfExists(String jobID) {
        DBHelper helper = new DBHelper(mActivity);
        SQLiteDatabase database = helper.getReadableDatabase();
        database.execSQL("DELETE FROM tblNewJobs WHERE jobID = ? AND _id = 1", new Object[]{jobID});
        database.close();
    }

    /**
     * Reads the userID column of the first row of tblUserDetails. An empty table leaves the cursor
     * with no row, so getString throws.
     */
    public String getUserID() {
        SQLiteDatabase database;
        DBHelper helper = new DBHelper(mActivity);
        database = helper.getReadableDatabase();
        String query = "SELECT * FROM tblUserDetails";
        Cursor c = database.rawQuery(query, null);
        c.moveToFirst();
        String userID = c.getString(c.getColumnIndex("userID"));
        c.close();
        database.close();
        return userID.trim();
    }

    /**
     * Hides a job without removing it: setting _id to 0 keeps the row out of the list query, which
     * selects only rows whose _id is not 0.
     */
    public void deleteNewJob(String jobID) {
        DBHelper helper = new DBHelper(mActivity);
        SQLiteDatabase database = helper.getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("_id", "0");
        database.update("tblNewJobs", cv, "jobID=?", new String[]{jobID});
        database.close();
    }

    /**
     * Returns at once and only moves the work on to onPostExecute on the UI thread, where the list
     * rebuild starts.
     */
    private class LoadlistTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... result) {
            return "1";
        }

        @Override
        protected void onPostExecute(String result) {
            // CountersSaveTask.onPostExecute rebuilds the list from tblNewJobs. "0" is neither "1"
            // nor "3", so it saves no counters first.
            CountersSaveTask task = new CountersSaveTask();
            task.execute("0");
        }
    }

    /**
     * Saves the new-jobs response held in resultValue. The string passed in is the network task's
     * result: "1" on success, or null when the call failed.
     */
    private class DBSaveTask extends AsyncTask<String, String, String> {
        SQLiteDatabase database;
        DBHelper helper = new DBHelper(mActivity);

        @Override
        protected String doInBackground(String... result) {
            database = helper.getReadableDatabase();
            try {
                String response = "1";
                // With a null result, calling contains throws; the catch returns "1", nothing is
                // inserted and the list is still rebuilt.
                if (result[0].contains("1")) {

                    String[] handymenList = new String[resultValue.getPropertyCount()];

                    for (int i = 0; i < resultValue.getPropertyCount(); i++) {

                        handymenList[i] = resultValue.getPropertyAsString(i);

                        // Each property is one job with at least 13 semicolon-separated fields. A
                        // shorter entry throws, which ends the loop, but rows inserted before it
                        // stay saved.
                        String[] handyman = handymenList[i].split(";");

                        String jobID = handyman[0];
                        String requestDate = handyman[1];
                        String physicalAddress = handyman[2];
                        String title = handyman[3];
                        String jobDetails = handyman[4];
                        // Field 5 is read but not written to the table.
                        String s = handyman[5];
                        String photoURL = handyman[6];
                        String imageSize = handyman[7];
                        String gpsLocation = handyman[8];
                        String isEmer = handyman[9];
                        String total = handyman[10];
                        String accepted = handyman[11];
                        String rejected = handyman[12];

                        ContentValues insertValues = new ContentValues();
                        // New rows get _id 1, which makes them visible to the list query and
                        // matches deleteJobIfExists.
                        insertValues.put("_id", "1");
                        insertValues.put("jobID", jobID);
                        insertValues.put("receivedDate", requestDate);
                        insertValues.put("address", physicalAddress);
                        insertValues.put("title", title);
                        insertValues.put("info", jobDetails);
                        insertValues.put("imageURL", photoURL);
                        insertValues.put("status", isEmer);
                        insertValues.put("totalCount", total);
                        insertValues.put("acceptedCount", accepted);
                        insertValues.put("rejectedCount", rejected);
                        insertValues.put("imageSize", imageSize);
                        insertValues.put("gpsLocation", gpsLocation);

                        // Plain insert: if a job arrives again, a further row is added unless a
                        // table constraint rejects it.
                        database.insert("tblNewJobs", null, insertValues);

                    }
                } else if (result[0].contains("3")) {

                }
                return response;
            } catch (Exception ex) {
                ex.printStackTrace();
                return "1";
            } finally {
                database.close();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Rebuilds the list from the table, ends the pull animation and hides the loading
            // overlay, whether the save succeeded or not.
            loadList(mActivity);
            lv.onCompleteRefresh();
            relLoading.setVisibility(View.GONE);

        }
    }


    RefreshableListView lv;
    RefHelper helper;

    /**
     * Writes counters from countResultValue into tblNewJobs when given "1", then always rebuilds
     * the list from the table in onPostExecute.
     */
    private class CountersSaveTask extends AsyncTask<String, String, String> {
        DBHelper helper = new DBHelper(mActivity);
        /**
         * This connection opens as soon as the task is constructed, on the creating thread, and
         * doInBackground closes it in its finally block.
         */
        SQLiteDatabase database = helper.getReadableDatabase();

        @Override
        protected String doInBackground(String... result) {
            try {
                String response = "1";

                // A null result from a failed counters call throws here; the catch returns "1", no
                // counters are written, and the list is still rebuilt.
                if (result[0].contains("1")) {
                    String[] countList = new String[countResultValue.getPropertyCount()];

                    for (int i = 0; i < countResultValue.getPropertyCount(); i++) {

                        countList[i] = countResultValue.getPropertyAsString(i);

                        // An entry such as "42;5;2;1" sets totalCount 5, acceptedCount 2 and
                        // rejectedCount 1 on the row whose jobID is 42.
                        String[] counts = countList[i].split(";");

                        String jobID = counts[0];
                        String total = counts[1];
                        String accepted = counts[2];
                        String rejected = counts[3];

                        ContentValues insertValues = new ContentValues();
                        insertValues.put("totalCount", total);
                        insertValues.put("acceptedCount", accepted);
                        insertValues.put("rejectedCount", rejected);

                        // Only rows already in the table change; IDs with no matching row update
                        // nothing.
                        database.update("tblNewJobs", insertValues, "jobID = ?", new String[]{jobID});

                    }
                } else if (result[0].contains("3")) {

                }

                return response;
            } catch (Exception ex) {
                ex.printStackTrace();
                return "1";
            } finally {
                database.close();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            ArrayList<String> newJobList = new ArrayList<String>();
            DBHelper helper = new DBHelper(mActivity);
            // Opens a new connection, because the one from construction was closed at the end of
            // doInBackground.
            database = helper.getReadableDatabase();

            try {

                // Rows with _id 0, hidden by deleteNewJob, are left out, and the newest jobs come
                // first.
                String query = "SELECT * FROM tblNewJobs WHERE _id <> 0 ORDER BY receivedDate DESC";
                Cursor c = database.rawQuery(query, null);

                c.moveToFirst();
                // Reset before each rebuild, so after the loop it holds exactly the IDs now
                // listed, for the next counters request.
                jobsList = "";

                while (!c.isAfterLast()) {
                    String id = c.getString(0);
                    String jobID = c.getString(1);
                    String receivedDateTime = c.getString(2);
                    String address = c.getString(3);
                    String title = c.getString(4);
                    String info = c.getString(5);
                    String imageURL = c.getString(6);
                    String isEmer = c.getString(7);
                    String totalCount = c.getString(8);
                    String acceptedCount = c.getString(9);
                    String rejectedCount = c.getString(10);
                    String imageSize = c.getString(11);
                    String gpsLocation = c.getString(12);

                    // Each ID is put in front of the ones before it, so the order is reversed:
                    // rows A then B give "A;" and then "B;A;".
                    jobsList = c.getString(1) + ";" + jobsList;
                    // Column positions 0 to 12 are read by index, so they depend on the table's
                    // column order. The list string puts date, address and jobID first and the
                    // row's _id and status last, the order SpecialAdapterHNotifications receives.
                    newJobList.add(receivedDateTime + ";" + address + ";" + jobID + ";" + title + ";" + info + ";" + imageURL + ";" + totalCount + ";" + acceptedCount + ";" + rejectedCount + ";" + imageSize + ";" + gpsLocation + ";" + id + ";" + isEmer);
                    c.moveToNext();
                }
                c.close();

            } catch (Exception ex) {
                ex.printStackTrace();

            } finally {
                database.close();
            }

            // The "no data" panel shows only when the query returned no rows, including when it
            // failed before adding one.
            if (newJobList.size() == 0) {
                relNoData.setVisibility(View.VISIBLE);
            } else {
                relNoData.setVisibility(View.GONE);
            }
            // A new adapter is built on every rebuild and replaces the list's current one.
            SpecialAdapterHNotifications arrayAdapter = new SpecialAdapterHNotifications(mActivity, android.R.layout.simple_list_item_1, newJobList);
            arrayAdapter.notifyDataSetChanged();
            lv.setAdapter(arrayAdapter);
        }
    }

    /**
     * Fetches new jobs for the current user and hands the outcome to DBSaveTask: "1" after a
     * successful call, or null when the call or parsing threw.
     */
    public class GetNewJobsTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            ConnProperties conProp = new ConnProperties();

            SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME);
            // Reads the user ID from the local database on this background thread before building
            // the request.
            String id = getUserID();

            request.addProperty("handymanID", id.trim());

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

            try {
                // Timeout of 100000 ms for the HTTP call.
                HttpTransportSE androidHttpTransport = new HttpTransportSE(conProp.URL, 100000);
                androidHttpTransport.call(Reg_SOAP_ACTION, envelope);
                // The cast throws if the response is not a SoapObject; result then stays null.
                resultValue = (SoapObject) envelope.getResponse();
                result = "1";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            DBSaveTask saveTask = new DBSaveTask();
            // Runs on the UI thread, so DBSaveTask is created and started from there.
            saveTask.execute(result);
        }
    }

    /**
     * Asks the service for counters of the jobs listed in jobsList and passes "1" or null on to
     * CountersSaveTask, which rebuilds the list in both cases.
     */
    public class GetJobCountersTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            ConnProperties conProp = new ConnProperties();

            SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME2);
            // The IDs from the last list build. It is null before the first build.
            request.addProperty("jobIDList", jobsList);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

            try {
                HttpTransportSE androidHttpTransport = new HttpTransportSE(conProp.URL, 100000);
                androidHttpTransport.call(Reg_SOAP_ACTION2, envelope);
                // The response holds one "jobID;total;accepted;rejected" string per job, parsed by
                // CountersSaveTask.
                countResultValue = (SoapObject) envelope.getResponse();
                result = "1";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            CountersSaveTask task = new CountersSaveTask();
            task.execute(result);

        }
    }

    /**
     * Supplies the pull header and its heights, and swaps the header's parts as the list reports
     * each pull state.
     */
    private class RefHelper implements RefreshableHelper {
        @Override
        public View onInitRefreshHeaderView() {
            return LayoutInflater.from(mActivity).inflate(R.layout.refresh_head_new, null);
        }

        @Override
        public boolean onInitRefreshHeight(int i) {
            // At rest the header keeps a third of its full height. While refreshing it shrinks to
            // the 38 dp in pixels, and the refresh triggers once the pull reaches the full height.
            lv.setRefreshNormalHeight(lv.getOriginRefreshHeight() / 3);
            lv.setRefreshingHeight(pixels);
            lv.setRefreshArrivedStateHeight(lv.getOriginRefreshHeight());
            return false;
        }

        @Override
        public void onRefreshStateChanged(View view, int state) {

            RelativeLayout relPull = (RelativeLayout) view.findViewById(R.id.relPull);
            RelativeLayout relRefreshing = (RelativeLayout) view.findViewById(R.id.relRefreshing);

            relContentHolder = (RelativeLayout) view.findViewById(R.id.relContentHolder);
            // Each state change looks the header views up again, reassigns gif1 and gif2 to them
            // and reloads the animation.
            gif1 = (ImageView) view.findViewById(R.id.gifImageView);
            gif2 = (ImageView) view.findViewById(R.id.gifImageView2);

            Glide.with(mActivity).load(R.drawable.loading3).crossFade().into(gif1);
            Glide.with(mActivity).load(R.drawable.loading3).crossFade().into(gif2);

            // Refresh states reported by RefreshableListView
            switch (state) {
                case RefreshableListView.STATE_REFRESH_NORMAL:
                    relContentHolder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                    relPull.setVisibility(View.GONE);
                    relRefreshing.setVisibility(View.GONE);
                    break;
                case RefreshableListView.STATE_REFRESH_NOT_ARRIVED:
                    relContentHolder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixels));
                    relPull.setVisibility(View.VISIBLE);
                    relRefreshing.setVisibility(View.GONE);
                    break;
                case RefreshableListView.STATE_REFRESH_ARRIVED:
                    relContentHolder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixels));
                    relPull.setVisibility(View.VISIBLE);
                    relRefreshing.setVisibility(View.GONE);
                    break;
                case RefreshableListView.STATE_REFRESHING:
                    relContentHolder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixels));
                    relPull.setVisibility(View.GONE);
                    relRefreshing.setVisibility(View.VISIBLE);
                    // A pull runs the same two downloads as onResume. DBSaveTask.onPostExecute
                    // calls onCompleteRefresh, which ends this state.
                    refreshServerData();
                    break;
            }
        }
    }
}
