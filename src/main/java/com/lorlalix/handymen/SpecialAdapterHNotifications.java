/*
 * Binds each new-job notification, stored as one semicolon-separated string, to a freshly inflated
 * row and wires that row's accept, decline, location and image buttons. getView parses the string
 * with the private field getters, formats the date and sets the emergency, taken, address and GPS
 * views. Where only coordinates are known, it starts a reverse-geocode lookup. Accepting runs
 * AcceptJobTask, which sends a SOAP AcceptJob call with the user ID read from the local database
 * and, on success, marks the job through deleteNewJob and opens the offered-services fragment.
 * Declining a taken job goes straight to deleteNewJob; otherwise a yes/no dialog fragment receives
 * the request. Every overlay fragment is added into R.id.relFragChild of the hosting MainActivity,
 * so the adapter's context must be that activity.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SpecialAdapterHNotifications extends ArrayAdapter<String> {
    Context mContext;
    /**
     * The backing list also held by the superclass. Each entry must split into at least 13 fields
     * (indices 0 to 12) with a non-empty last field, because String.split drops trailing empty
     * strings and the getters index straight into the result.
     */
    ArrayList<String> menuData;
    /**
     * theJobID, id, gpsLocation and the view fields are shared by all rows and overwritten on each
     * getView call, so click handlers re-read their row from menuData by position before use, and
     * the accept task and the address lookup keep their own row's.
     */
    String theJobID;
    TextView txtNotifAddress, txtlocationShared;
    String gpsLocation;
    /**
     * Status field (index 11) of the row last bound or clicked; the value "2" marks the job as
     * taken in both display and click handling.
     */
    String id;
    /**
     * SOAP action header that AcceptJobTask sends together with METHOD_NAME.
     */
    String Reg_SOAP_ACTION = "http://handymen.example/AcceptJob";
    String moreRowState = "closed";
    private int[] colors = new int[] { Color.parseColor("#F0F0F0"), Color.parseColor("#D2E4FC")};
    String METHOD_NAME = "AcceptJob";
    /**
     * The context is later cast to Activity and to MainActivity, so it must be a MainActivity or
     * those casts throw ClassCastException.
     */
    public SpecialAdapterHNotifications(Context context, int layoutResourceId,
                                      ArrayList<String> data) {
        super(context, layoutResourceId, data);
        mContext = context;
        menuData = data;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        // A new row is inflated on every call and convertView is not reused, so each row owns its
        // own views and listeners.
        View row = inflater.inflate(R.layout.row_newnotification, parent, false);
        theJobID = getJobID(menuData.get(position));
        TextView txtJobID = (TextView) row.findViewById(R.id.txtJobID);
        TextView txtWhen = (TextView) row.findViewById(R.id.txtWhen);
        TextView txtInfo = (TextView) row.findViewById(R.id.txtInfo);
        txtNotifAddress = (TextView) row.findViewById(R.id.txtNotifAddress);
        Button cmdDownload = (Button) row.findViewById(R.id.button1);
        txtlocationShared = (TextView) row.findViewById(R.id.txtlocationShared);
        ImageButton cmdLocation = (ImageButton) row.findViewById(R.id.cmdLocation);
        RelativeLayout relJobTaken = (RelativeLayout) row.findViewById(R.id.relJobTaken);
        TextView txtPending = (TextView) row.findViewById(R.id.txtPending);
        TextView txtAccepted = (TextView) row.findViewById(R.id.txtAccepted);
        TextView txtRejected = (TextView) row.findViewById(R.id.txtRejected);
        String imageURL = getImageURL(menuData.get(position));
        RelativeLayout relImagePreview = (RelativeLayout) row.findViewById(R.id.relImages);
        ImageView imgImageIcon = (ImageView) row.findViewById(R.id.ImageButton03);
        final Button imgDownload = (Button) row.findViewById(R.id.button1);
        final ImageView imgPicPreview = (ImageView) row.findViewById(R.id.imgPreview);
        RelativeLayout relEmer = (RelativeLayout) row.findViewById(R.id.relEmer);
        final ImageButton cmdAccept = (ImageButton)row.findViewById(R.id.cmdAcceptJob);
        final ImageButton cmdDecline = (ImageButton)row.findViewById(R.id.cmdRejectJob);
        txtJobID.setText(getJobID(menuData.get(position)));
        txtWhen.setText(getDateText(getDate(menuData.get(position))));
        txtNotifAddress.setText(getAddress(menuData.get(position)));
        txtInfo.setText(getInfo(menuData.get(position)));
        cmdDownload.setText("Download Image: " + getImageSize(menuData.get(position)));
        // Expected as "latitude,longitude", since loadAddress splits it on the comma.
        gpsLocation = getGPSLocation(menuData.get(position));
        String add = getAddress(menuData.get(position)).trim();
        id = getID(menuData.get(position)).trim();
        //If emergancy job, show text
        if (getIsEmer(menuData.get(position)).trim().equals("1")) {
            relEmer.setVisibility(View.VISIBLE);
        }
        else
        {
            relEmer.setVisibility(View.GONE);
        }

        // Status "2" shows the taken banner and swaps in the grey tick; the accept and decline
        // handlers check the same status again when tapped.
        if (id.equals("2"))
        {
            relJobTaken.setVisibility(View.VISIBLE);
            cmdAccept.setImageResource(R.drawable.tick_grey);
        }
        else
        {
            relJobTaken.setVisibility(View.GONE);
            cmdAccept.setImageResource(R.drawable.tick);
        }
        // The literal "Address withheld" greys and italicises the address and shows the disabled
        // location icon. The location handler checks the same literal and does nothing for it.
        if (txtNotifAddress.getText().toString().equals("Address withheld")) {
            txtNotifAddress.setTextColor(Color.GRAY);
            txtNotifAddress.setTypeface(null, Typeface.ITALIC);
            cmdLocation.setImageResource(R.drawable.location_disabled);
        }

        else
        {
            txtNotifAddress.setTextColor(Color.BLACK);
            txtNotifAddress.setTypeface(null, Typeface.NORMAL);
            cmdLocation.setImageResource(R.drawable.location);

        }
        // An all-zero coordinate pair or "-" means no location was shared, so the notice is
        // hidden; anything else is treated as coordinates.
        if ( gpsLocation.trim().equals("0000000000000,000000000000") || gpsLocation.trim().equals("-"))
        {
            txtlocationShared.setVisibility(View.GONE);

        } else
        {
            txtlocationShared.setText(
                    "A GPS Location has been shared for this job. Please use the blue button below to view the location in Google Maps."
            );
            txtlocationShared.setVisibility(View.VISIBLE);
            // getAddress turns a blank address into this placeholder, so a shared location with no
            // address yet starts a lookup whose handler later writes into this row's address view.
            if (add.equals("Determining shared location address...") || add.equals("-")){
                loadAddress(gpsLocation);
            }

        }

        // Pending is derived from three fields rather than read directly; see getPending.
        txtPending.setText(getPending(menuData.get(position)));
        txtAccepted.setText(getAccepted(menuData.get(position)));
        txtRejected.setText(getRejected(menuData.get(position)));


        // Download image
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));

        new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.imagepreview) // resource or drawable
                .showImageForEmptyUri(R.drawable.imagepreview) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        // An image URL ending in "-" means the job has no picture, so both the preview area and
        // its icon are hidden.
        if (imageURL.endsWith("-")) {
            relImagePreview.setVisibility(View.GONE);
            imgImageIcon.setVisibility(View.GONE);
        } else {

            relImagePreview.setVisibility(View.VISIBLE);
            imgImageIcon.setVisibility(View.VISIBLE);
            imgDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    GlobalVariables gv = new GlobalVariables();
                    // The data-use warning appears only while the stored opened count is at most
                    // 1, and each showing raises the count, so it stops appearing once the count
                    // passes 1.
                    if (gv.getOpenedCount(mContext) <= 1) {
                        gv.showBackOfLightBox(mContext);
                        FragmentManager fragmentManager = ((MainActivity) mContext).getSupportFragmentManager();
                        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        final FragmentImageDataWarning fragWarn = new FragmentImageDataWarning();
                        fragmentTransaction.setCustomAnimations(R.anim.slideup_info, R.anim.slidedown_info);
                        fragmentTransaction.add(R.id.relFragChild, fragWarn, "");
                        fragmentTransaction.commit();
                        gv.incOpenedCount(mContext);
                    }
                    String imgURL = getImageURL(menuData.get(position));
                    // Picasso shows the loading drawable both while fetching and on error, then
                    // the download button is replaced by the preview.
                    Picasso.with((MainActivity) mContext)
                            .load(imgURL)
                            .placeholder(R.drawable.loading_image)
                            .error(R.drawable.loading_image)
                            .into(imgPicPreview);


                    imgPicPreview.setVisibility(View.VISIBLE);
                    imgDownload.setVisibility(View.GONE);


                }
            });

        }

        //Click events for the accept, decline and location buttons
        cmdAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                id = getID(menuData.get(position));
                // A taken job only has its button disabled. Otherwise the button stays disabled
                // until AcceptJobTask.onPostExecute re-enables it, which blocks a second request
                // while one is in flight.
                if (id.equals("2")) {
                    cmdAccept.setClickable(false);
                    cmdAccept.setEnabled(false);
                } else {
                    Toast.makeText(mContext, "Connecting to server. Please wait...", Toast.LENGTH_LONG).show();
                    cmdAccept.setClickable(false);
                    cmdAccept.setEnabled(false);

                    // The task is handed this row's job and button, since the shared fields
                    // move on as other rows bind.
                    ConnProperties conProp = new ConnProperties();
                    AcceptJobTask task = new AcceptJobTask();
                    task.theJobID = getJobID(menuData.get(position));
                    task.cmdAccept = cmdAccept;
                    //passes values for the urls string array
                    task.execute(conProp.WebResponse);

                }
            }
        });

        cmdDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                theJobID = getJobID(menuData.get(position));
                id = getID(menuData.get(position));
                // A taken job is cleared locally at once. For any other status, the decline button
                // is disabled and the yes/no dialog receives the action, job ID, editor and layer
                // as Intent extras.
                if (id.equals("2")) {
                    deleteNewJob(theJobID);
                } else {

                    cmdDecline.setClickable(false);
                    cmdDecline.setEnabled(false);

                    Intent i = new Intent();
                    i.putExtra("action", "decline_job");
                    i.putExtra("jobID", theJobID);
                    i.putExtra("theEditor", "-");
                    i.putExtra("layer", "1");
                    GlobalVariables gv = new GlobalVariables();
                    gv.showBackOfLightBox(mContext);
                    FragmentManager fragmentManager = ((MainActivity) mContext).getSupportFragmentManager();
                    final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    FragmentYesNoDialog fragPersonView = new FragmentYesNoDialog(i);
                    fragmentTransaction.add(R.id.relFragChild, fragPersonView, "Dialog");
                    fragmentTransaction.commit();
                }
            }
        });

        cmdLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A withheld address makes the button inert, matching the disabled icon set in
                // getView.
                if (!getAddress(menuData.get(position)).equals("Address withheld")) {
                    Intent i = new Intent();
                    gpsLocation = getGPSLocation(menuData.get(position));
                    // Without shared coordinates, the map query is built from the trimmed address
                    // text with type "Address". Otherwise the raw coordinate string is passed with
                    // type "GPS".
                    if (gpsLocation.trim().equals("0000000000000,000000000000") || gpsLocation.trim().equals("-")) {
                        i.putExtra("type", "Address");
                        i.putExtra("gpsLocation", "http://maps.google.co.in/maps?q=" + getAddress(menuData.get(position)).trim());
                    }
                    else {
                        i.putExtra("type", "GPS");

                        i.putExtra("gpsLocation", gpsLocation);
                    }
                    GlobalVariables gv = new GlobalVariables();
                    gv.showBackOfLightBox(mContext);
                    FragmentManager fragmentManager = ((MainActivity) mContext).getSupportFragmentManager();
                    final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    FragmentGPSWarning fragCall = new FragmentGPSWarning(i);
                    fragmentTransaction.setCustomAnimations(R.anim.slideup_info, R.anim.slidedown_info);
                    fragmentTransaction.add(R.id.relFragChild, fragCall, "Call");
                    fragmentTransaction.commit();
                }
            }
        });

        return row;
    }

    /**
     * Each getter splits the whole row string again and returns one field: 0 date, 1 address, 2
     * job ID, 3 name, 4 info, 5 image URL, 6 total, 7 accepted, 8 rejected, 9 image size, 10 GPS
     * location, 11 status, 12 emergency flag.
     */
    private String getJobID(String fullString) {
        return fullString.split(";")[2];
    }

    private String getName(String fullString) {
        return fullString.split(";")[3];
    }

    private String getInfo(String fullString) {
        return fullString.split(";")[4];
    }

    private String getDate(String fullString) {
        return fullString.split(";")[0];
    }

    private String getAddress(String fullString) {
        String add = fullString.split(";")[1];
        // A blank or whitespace-only address becomes the placeholder that getView uses as its
        // signal to start a geocoder lookup.
        if(add.trim().equals(""))
        {
            add="Determining shared location address...";
        }
        return add;
    }

    private String getImageURL(String fullString) {
        return fullString.split(";")[5];
    }

    private String getPending(String fullString) {
        // Total minus accepted minus rejected; for example, fields 6, 7 and 8 of "5", "2" and "1"
        // give "2". Any non-numeric field throws NumberFormatException.
        return String.valueOf(Integer.valueOf(fullString.split(";")[6]) - Integer.valueOf(getAccepted(fullString)) - Integer.valueOf(getRejected(fullString)));
    }

    private String getAccepted(String fullString) {
        return fullString.split(";")[7];
    }

    private String getRejected(String fullString) {
        return fullString.split(";")[8];
    }

    private String getImageSize(String fullString) {
        return fullString.split(";")[9];
    }

    private String getGPSLocation(String fullString) {
        return fullString.split(";")[10];
    }

    private String getID(String fullString) {
        return fullString.split(";")[11];
    }


  private String getIsEmer(String fullString) {
    return fullString.split(";")[12];
}

    /**
     * Reads the userID column of the first row of tblUserDetails. An empty table leaves the cursor
     * with no current row, so getString throws.
     */
    public String getUserID()
    {
        DBHelper helper = new DBHelper(mContext);
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor c = database.rawQuery("SELECT * FROM tblUserDetails" , null);
        c.moveToFirst();
        String id = c.getString(c.getColumnIndex("userID"));
        c.close();
        database.close();
        return id.trim();
    }

    /**
     * The job row is not removed: its _id is set to "0" for the matching jobID. The list is then
     * refreshed through the static GlobalVariables.hNotifications fragment, which must already be
     * set, first from the server and then from the local data.
     */
    public void deleteNewJob(String jobID) {
        DBHelper helper = new DBHelper(mContext);
        SQLiteDatabase database = helper.getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("_id", "0");
        database.update("tblNewJobs", cv, "jobID=?", new String[]{jobID});

        database.close();
        notifyDataSetChanged();
        FragmentHNotifications frag = GlobalVariables.hNotifications;
        frag.refreshServerData();
        frag.loadList(mContext);
    }

    /**
     * Parses the server's month-first date and returns "Today", "Yesterday" or the same date
     * printed day-first. The two-digit yy pattern applies both when parsing and when printing.
     */
    public String getDateText(String stringDate) {
        DateTimeFormatter dtfIn = DateTimeFormat.forPattern("MM/dd/yy"); //Your server side pattern
        DateTimeFormatter dtfOut = DateTimeFormat.forPattern("dd/MM/yy"); //Your local pattern
        DateTime jobDateTime = dtfIn.parseDateTime(stringDate);
        DateTime todayDateTime = new DateTime();
        DateTime yesterdayDateTime = todayDateTime.minusDays(1);
        String theDateString;
        // Comparing formatted strings ignores the time of day, so any job date on the current
        // calendar day matches; a parse failure in the line above throws IllegalArgumentException.
        if (todayDateTime.toString(dtfIn).equals(jobDateTime.toString(dtfIn))) {
            theDateString = "Today";
        } else if (yesterdayDateTime.toString(dtfIn).equals(jobDateTime.toString(dtfIn))) {
            theDateString = "Yesterday";
        } else {
            theDateString = dtfOut.print(jobDateTime);
        }
        return theDateString;
    }

    public void loadAddress(String gpsLocation) {
        // A string without a comma or with non-numeric parts throws in Double.valueOf before any
        // lookup starts.
        String[] locationComponents = gpsLocation.split(",");
        double latitude = Double.valueOf(locationComponents[0]);
        double longitude = Double.valueOf(locationComponents[1]);
        LocationAddress locationAddress = new LocationAddress();
        locationAddress.getAddressFromLocation(latitude, longitude,
                mContext, new GeocoderHandler());
    }

    /**
     * Constructed inside getView on the UI thread, so its messages are handled on that thread,
     * where the TextView may be updated.
     */
    private class GeocoderHandler extends Handler {
        // The address view of the row whose lookup this is, taken when getView starts it.
        final TextView txtNotifAddress = SpecialAdapterHNotifications.this.txtNotifAddress;

        @Override
        public void handleMessage(Message message) {
            String locationAddress;
            // what == 1 carries the address under the "address" key. Any other value sets the
            // view's text to null, which clears the placeholder.
            switch (message.what) {
                case 1:
                    Bundle bundle = message.getData();
                    locationAddress = bundle.getString("address");
                    break;
                default:
                    locationAddress = null;
            }
            txtNotifAddress.setText(locationAddress);
        }
    }

    public class  AcceptJobTask extends AsyncTask<String, String, String> {
        // The tapped row's job and accept button.
        String theJobID;
        ImageButton cmdAccept;

        @Override
        //Runs the main code
        protected String doInBackground(String... params) {

            String result = null;
            ConnProperties conProp = new ConnProperties();
            // Built from the shared namespace and METHOD_NAME, with the user ID from the local
            // database and this task's own job ID.
            SoapObject request =new SoapObject(conProp.NAMESPACE, METHOD_NAME);
            request.addProperty("handymanID", getUserID().trim());
            request.addProperty("jobID",theJobID);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            // Makes the envelope use the encoding that .NET SOAP services expect.
            envelope.dotNet=true;
            try {
                // The timeout is 100000 ms, that is 100 seconds.
                HttpTransportSE androidHttpTransport =new HttpTransportSE(conProp.URL, 100000);
                androidHttpTransport.call(Reg_SOAP_ACTION,envelope);
                result = envelope.getResponse().toString();
                if(result == null)
                {
                    Log.d("conn_error","Result is NULL");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns null if the call throws, for example on a network error or an empty
            // response.
            return result;
        }

        @Override
        //Is called after doInBackGround finishes it's execution,
        // where it sets the action performed after a sucessful or error reponse
        protected void onPostExecute(String result) {

            // Re-enabled first, so the button is usable again whichever branch follows.
            cmdAccept.setEnabled(true);
            cmdAccept.setClickable(true);

            try {

                // Matches by substring, and "1" is checked first, so a reply containing both "1"
                // and "3" counts as success. A reply containing neither shows nothing beyond the
                // log line.
                if (result.contains("1")) {
                    GlobalVariables gv = new GlobalVariables();
                    gv.showBackOfLightBox(mContext);
                    deleteNewJob(theJobID);

                    FragmentManager fragmentManager = ((MainActivity) mContext).getSupportFragmentManager();
                    final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    FragmentOfferedServices fragPersonView = new FragmentOfferedServices();
                    fragmentTransaction.add(R.id.relFragChild, fragPersonView, "Dialog");
                    fragmentTransaction.commit();

                } else if (result.contains("3")) {

                    Toast toast = Toast.makeText(mContext, "An error occured " +
                            "at the server, please try again.", Toast.LENGTH_LONG);
                    toast.show();
                }
                Log.i("Connection", result);
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast toast = Toast.makeText(mContext, "Error connecting to the server, " +
                        "please try again.", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }
}
