/*
 * Lets the user rate a tradesman, named in the "theCode" extra, on value, service and quality,
 * with an optional comment. The rate button first rejects rating oneself and rating before the
 * scheduled job time, both checked against local SQLite tables. After a 1.5 second pause with the
 * progress panel showing, RateTask sends a RateHandyman SOAP request built from fields that the
 * rating bar listeners keep current. onPostExecute turns the reply into closing the screen, a
 * toast or an overlay panel.
 */
package com.lorlalix.handymen;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class RateActivity extends FragmentActivity {

    RelativeLayout relRating;
    RelativeLayout relNotHappened;
    RelativeLayout relVulgar;
    RelativeLayout relSelfRateError;

    ImageButton cmdCloseVulgar;
    ImageButton cmdCloseNotHappened;

    Intent i;
    Context mContext;

    String theCode;
    String theComment;

    String handymanID;

    String Reg_SOAP_ACTION = "http://tradesapp.example/RateHandyman";
    String METHOD_NAME = "RateHandyman";

    /**
     * Ratings are held as strings such as "3.5", the form in which they are added to the SOAP
     * request.
     */
    String valueRating;
    String qualityRating;
    String serviceRating;

    SQLiteDatabase database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate);

        relRating = (RelativeLayout)findViewById(R.id.relRating);
        relVulgar = (RelativeLayout)findViewById(R.id.relVulgar);
        relNotHappened = (RelativeLayout)findViewById(R.id.relNotHappened);
        cmdCloseNotHappened = (ImageButton)findViewById(R.id.cmdCloseNotHappened);
        cmdCloseVulgar = (ImageButton)findViewById(R.id.cmdCloseVulgar);
        EditText txtComment = (EditText)findViewById(R.id.txtComments);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtComment.getWindowToken(), 0);

        // Initialize Variables
        i = getIntent();
        mContext = this;
        theCode = i.getStringExtra("theCode");
        // theCode is split on colons, with part 1 used as the tradesman ID and part 2 as the name.
        // So "x:42:Ann" gives ID "42" and name "Ann", and a code with fewer than three parts
        // throws here.
        String[] details = theCode.split(":");
        handymanID = "0";
        handymanID = details[1];
        String handymanName = details[2];
        relSelfRateError = (RelativeLayout)findViewById(R.id.relSelfRateError);

        // Tradesman Profile image
        final RoundedImageView avatar = (RoundedImageView) findViewById(R.id.imageView1);
        // For ID "42" this loads profilePicDownloadLink + "42.png", resized to 400×400. The avatar
        // drawable is shown while the image loads and if loading fails.
        String imgURL = GlobalVariables.profilePicDownloadLink + handymanID.trim() + ".png";
        Picasso.with(mContext).load(imgURL).placeholder(R.drawable.avatar).error(R.drawable.avatar).resize(400, 400).into(avatar);
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes the view holds a BitmapDrawable. The bitmap is stored in the static
                // GlobalVariables.displayBitmap, not in fragment arguments, before
                // FragmentImageViewer2 is added into relFragChild.
                Bitmap bitmap = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
                GlobalVariables.displayBitmap = bitmap;
                FragmentManager fragmentManager = ((RateActivity)mContext).getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                FragmentImageViewer2 fragImg = new FragmentImageViewer2();
                fragmentTransaction.add(R.id.relFragChild, fragImg, "View");
                fragmentTransaction.commit();
            }
        });

        ImageButton cmdCloseSelfRateError = (ImageButton)findViewById(R.id.cmdCloseBox);
        cmdCloseSelfRateError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateActivity.this.finish();
            }
        });

        cmdCloseNotHappened.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                relNotHappened.setVisibility(View.GONE);
            }
        });

        cmdCloseVulgar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                relVulgar.setVisibility(View.GONE);
            }
        });

        TextView txtName = (TextView)findViewById(R.id.txtName);
        TextView txtID = (TextView)findViewById(R.id.txtID);

        txtName.setText(handymanName);
        txtID.setText(handymanID);

        final RatingBar ratQuality = (RatingBar)findViewById(R.id.rat);
        final RatingBar ratService = (RatingBar)findViewById(R.id.RatingBar02);
        final RatingBar ratValue = (RatingBar)findViewById(R.id.RatingBar01);

        // Seeded from each bar's starting value, so a bar the user never touches still sends its
        // initial rating, for example "0.0".
        qualityRating = String.valueOf(ratQuality.getRating());
        serviceRating = String.valueOf(ratService.getRating());
        valueRating = String.valueOf(ratValue.getRating());

        ratQuality.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                qualityRating = String.valueOf(ratQuality.getRating());
            }
        });
        ratService.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                serviceRating = String.valueOf(ratService.getRating());
            }
        });
        ratValue.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                valueRating = String.valueOf(ratValue.getRating());
            }
        });

        ImageButton cmdRate = (ImageButton)findViewById(R.id.cmdRate);
        ImageButton cmdExit = (ImageButton)findViewById(R.id.cmdBackContractOne);

        cmdRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation 1 - check self rate
                if(isMyself(handymanID))
                {
                    // This panel's close button finishes the whole activity, while the other two
                    // panels' buttons only hide the panel.
                    relSelfRateError.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Validation 2 - Check if job happened
                    if(!isAfterJob())
                    {
                        relNotHappened.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        EditText txtComment = (EditText)findViewById(R.id.txtComments);

                        relRating.setVisibility(View.VISIBLE);
                        // The comment is read here on the UI thread, because doInBackground later
                        // uses theComment from a background thread.
                        theComment = txtComment.getText().toString();

                        // Created on the UI thread, so the delayed Runnable also runs there, which
                        // is where AsyncTask.execute is called from. The 1500 ms delay keeps the
                        // progress panel visible before the request starts.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ConnProperties conProp = new ConnProperties();
                                RateTask task = new RateTask();
                                task.execute(new String[] {conProp.WebResponse});
                            }
                        }, 1500);
                    }
                }
            }
        });

        cmdExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateActivity.this.finish();
            }
        });
    }

    /**
     * Makes the SOAP call off the UI thread and returns the reply as text, or null when any step
     * of the call throws. onPostExecute runs back on the UI thread and always hides the progress
     * panel first.
     */
    class RateTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            String result = null;

            // Create request
            ConnProperties conProp = new ConnProperties();
            SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME);
            request.addProperty("phoneCombo", handymanID);
            // getUserID runs its SQLite query here, on the background thread.
            request.addProperty("userId", getUserID());
            request.addProperty("valueRating", valueRating);
            request.addProperty("serviceRating", serviceRating);
            request.addProperty("qualityRating", qualityRating);
            request.addProperty("comment", theComment);

            // Create envelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            // Turns on ksoap2's .NET compatibility mode for serializing the request.
            envelope.dotNet = true;

            try {
                // Use HttpTransportSE
                HttpTransportSE androidHttpTransport
                        = new HttpTransportSE(conProp.URL, 100000);

                // The transport timeout is 100000 ms, so a stalled server can hold the task for up
                // to 100 seconds. Any exception, a timeout included, leaves result as null.
                androidHttpTransport.call(Reg_SOAP_ACTION, envelope);
                result = envelope.getResponse().toString();

                if(result == null) {
                    Log.d("conn_error", "Result is NULL");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            relRating.setVisibility(View.GONE);

            try {
                // The checks run in this order and use contains, so a reply holding several digits
                // takes the first matching branch; "14", for example, is treated as success. A
                // reply matching none of them is only logged. A null result throws at the first
                // contains and falls into the catch, which shows the connection error toast.
                if(result.contains("1")) {
                   CommonFunctions cf = new CommonFunctions(mContext);
                    // The tradesman is marked as rated locally before the screen closes.
                    cf.tagHandymanAsRated(handymanID);
                    RateActivity.this.finish();
                } else if(result.contains("3")) {
                    Toast toast = Toast.makeText(RateActivity.this, "An error occured at the server, please try again.", Toast.LENGTH_LONG);
                    toast.show();
                }  else if(result.contains("6")) {
                    relVulgar.setVisibility(View.VISIBLE);
                }  else if(result.contains("4")) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    FragmentCantRate fragPersonView = new FragmentCantRate();
                    fragmentTransaction.add(R.id.relFragChild, fragPersonView, "Dialog");
                    fragmentTransaction.commit();
                }  else if(result.contains("5")) {
                    Toast toast = Toast.makeText(RateActivity.this, "Rating failed: You have already rated this tradesman!", Toast.LENGTH_LONG);
                    toast.show();
                }

                Log.i("Connection", result);
            }
            catch (Exception e) {
                Toast toast = Toast.makeText(RateActivity.this, "Error connecting to the server, please try again.", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Scans confirmed jobs in ascending javaTime order, and each row for this tradesman overwrites
     * the answer. So the latest scheduled row decides, giving true when its time has passed. With
     * no matching row the result stays at its starting value of true. If a query or parse error
     * ends the scan, the value from the last row processed stands.
     */
    public boolean isAfterJob()
    {
        boolean isAfter = true;
        DBHelper helper = new DBHelper(this);
        database = helper.getReadableDatabase();
        Cursor cursor = null;

        try
        {
            // Get all time-confirmed jobs
            cursor = database.rawQuery("SELECT * FROM tblConfirmedJobs ORDER BY javaTime ASC", null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                // Columns are read by position, 7 for the tradesman ID and 16 for the time, so
                // this depends on the column order of tblConfirmedJobs.
                String mhandymanID = cursor.getString(7);
                String javaTime = cursor.getString(16);
                if(handymanID.equals(mhandymanID)) {
                    // A stored time in any other format throws on parse, which ends the scan
                    // through the empty catch.
                    DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
                    DateTime schedTime = DateTime.parse(javaTime, dtf);
                    if(schedTime.isBeforeNow()){
                        isAfter =true;
                    }else
                    {
                        isAfter = false;
                    }
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {}
        finally
        {
            // Closed whether the scan ends or throws.
            if (cursor != null) cursor.close();
            database.close();
        }

        return isAfter;
    }

    /**
     * Compares the trimmed tradesman ID with the trimmed user ID from getUserID, using an exact,
     * case-sensitive match.
     */
    public boolean isMyself(String handymanID)
    {
        boolean myself = false;
        if(handymanID.trim().equals(getUserID()))
        {
            myself = true;
        }

        return myself;
    }

    /**
     * Returns userID from the first row of tblUserDetails. With an empty table moveToFirst finds
     * no row and getString throws. It is called from both the UI thread and RateTask's background
     * thread.
     */
    public String getUserID()
    {
        DBHelper helper = new DBHelper(this);
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor c = database.rawQuery("SELECT * FROM tblUserDetails" , null);
        c.moveToFirst();
        String id = c.getString(c.getColumnIndex("userID"));
        c.close();
        database.close();
        return id.trim();
    }
}
