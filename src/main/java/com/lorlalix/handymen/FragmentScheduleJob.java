/*
 * Shows a slide-in form for booking a job with the handyman held in GlobalVariables, prefills it
 * from the local SQLite tables, and on confirm hands the entries to a FragmentScheduling screen.
 * onCreateView builds the views, sets today and the current time as defaults, and wires the day
 * buttons, the date and time pickers and the location button. The static picker dialogs find this
 * fragment through shownForm and write the choice back into its fields. A GoogleApiClient built in
 * onCreateView is connected in onStart and disconnected in onStop, and its callbacks read the last
 * known location and ask the settings API whether location is on. The chosen date lives in
 * theyear, themonthOfYear and thedayOfMonth, while the time is read back from the time text on
 * confirm.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**Lightbox for scheduling a job with the called handyman.**/
public class FragmentScheduleJob extends Fragment implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult> {

    /**
     * Bundle key under which newInstance stores its message argument.
     */
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    String Reg_SOAP_ACTION = "http://scheduling.example/AddScheduledJob";
    String METHOD_NAME = "AddScheduledJob";

    String Reg_SOAP_ACTION2 = "http://scheduling.example/GetHandymanContactDetails";
    String METHOD_NAME2 = "GetHandymanContactDetails";

    /**
     * Root view of the form; the static pickers reach the date and time texts through it, so it
     * must be set before they report a choice.
     */
    View v;
    String eventName;
    String address;
    /**
     * gpsLocation holds either the placeholder string set in onCreateView or "latitude, longitude"
     * once tryDetermineLocation gets a fix; the confirm check compares against the placeholder to
     * tell whether a location was acquired.
     */
    String gpsLocation, note, theDate, theTime, handymanID, handymanName, theHandymanID;
    String userID, userName, javaTime, jobID, theJobID;

    /**
     * mLatitude and mLongitude keep the last fix as text, set by onConnected and
     * tryDetermineLocation.
     */
    String resultValue;
    String mLatitude;
    String mLongitude;

    ImageView imgLocStatus;

    String phone, company;
    Intent i;
    SQLiteDatabase database;
    MainActivity.MyPageAdapter pageAdapter;
    Context mContext;

    /**
     * Location client built once in initPlayServices, connected in onStart and disconnected in
     * onStop.
     */
    GoogleApiClient mGoogleApiClient;
    Location mLastLocation;

    TextView txtLocStatus;

    RelativeLayout relLocationStatus;

    /**
     * Rebuilt from mLocationRequest before each checkLocationSettings call, which reads it.
     */
    protected LocationSettingsRequest mLocationSettingsRequest;

    TextView lblToday, lblTomorrow, lblOther;

    /**
     * Chosen date, with a 1-based month and four-digit year, set by setDefaultTime, the day
     * buttons and DatePickerFragment; the hour and minute are also set by TimePickerFragment, but
     * confirm overwrites them by parsing the time text.
     */
    int theyear, themonthOfYear, thedayOfMonth, thehourOfDay, theminuteOfHour;

    LocationRequest mLocationRequest;
    /**
     * Request code sent with the location settings dialog; the outcome is delivered to the hosting
     * activity's onActivityResult under this code.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1;

    /**
     * Static factory for creating a new fragment.
     *
     * @param message The message stored in the fragment's arguments.
     * @return New instance of your Fragment.
     */
    public static final FragmentScheduleJob newInstance(String message) {
        FragmentScheduleJob f = new FragmentScheduleJob();
        Bundle bdl = new Bundle(1);
        bdl.putString(EXTRA_MESSAGE, message);
        f.setArguments(bdl);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, as the framework adds the returned view itself; kept in v
        // for the pickers.
        v = inflater.inflate(R.layout.activity_schedule, container, false);
        mContext = getActivity();

        // The day labels must be found before setDefaultTime, which colours them.
        lblToday = (TextView) v.findViewById(R.id.lblToday);
        lblTomorrow = (TextView) v.findViewById(R.id.lblTomorrow);
        lblOther = (TextView) v.findViewById(R.id.lblOther);

        //Initialises the Google API client used for location.
        initPlayServices();
        //contains the co-ordinates of the fused location api.
        gpsLocation = "0000000000000,000000000000";

        // Sets the date fields that confirm uses when neither a day button nor the date picker is
        // touched.
        setDefaultTime();

        final EditText txtEventName = (EditText) v.findViewById(R.id.txtEvent);
        final EditText txtAddress = (EditText) v.findViewById(R.id.txtAddress);
        final EditText txtNote = (EditText) v.findViewById(R.id.txtNote);

        ImageButton cmdShareLocation;

        // Prefills the job's broadcast address, or the user's own address when the job row is
        // missing or its address is withheld.
        txtAddress.setText(getJobAddress());
        // A "-" result from getJob falls back to the trade stored in GlobalVariables for
        // scheduling.
        txtEventName.setText(getJob(GlobalVariables.calledJobID));
        if (txtEventName.getText().toString().trim().equals("-")) {
            txtEventName.setText(GlobalVariables.tradeForSchedule);
        }

        ImageButton cmdCloseBox = (ImageButton) v.findViewById(R.id.cmdClose);

        relLocationStatus = (RelativeLayout) v.findViewById(R.id.relLocationStatus);
        txtLocStatus = (TextView) v.findViewById(R.id.txtLocStatus);
        imgLocStatus = (ImageView) v.findViewById(R.id.imgLocationStatus);

        //Hides the keyboard and closes the lightbox.
        cmdCloseBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keyboard errors are swallowed so the form still closes.
                try {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtNote.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(txtAddress.getWindowToken(), 0);

                    imm.hideSoftInputFromWindow(txtEventName.getWindowToken(), 0);
                } catch (Exception e) {
                }
                cancelLightbox();
            }
        });

        TextView txtView = (TextView) v.findViewById(R.id.TextView11);

        TextView txtEditDate = (TextView) v.findViewById(R.id.txtNewDate);
        TextView txtEditTime = (TextView) v.findViewById(R.id.txtNewTime);

        // Date and time texts start at now, e.g. 14/03/25 and 09:05; confirm splits the time text
        // on ':', so it must stay in HH:mm form.
        DateTime dateTime = new DateTime();
        // Format for output
        DateTimeFormatter dtfOut = DateTimeFormat.forPattern("dd/MM/yy");
        DateTimeFormatter dtfOut2 = DateTimeFormat.forPattern("HH:mm");
        txtEditDate.setText(dtfOut.print(dateTime));
        txtEditTime.setText(dtfOut2.print(dateTime));

        ImageButton cmdShare = (ImageButton) v.findViewById(R.id.cmdShare);

        final ImageButton cmdToday = (ImageButton) v.findViewById(R.id.cmdToday);
        final ImageButton cmdTomorrow = (ImageButton) v.findViewById(R.id.cmdTomorrow);
        final ImageButton cmdOther = (ImageButton) v.findViewById(R.id.cmdOther);

        // Today highlights its own button and label, greys the other two, and moves both the date
        // text and the date fields to today.
        cmdToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cmdToday.setImageResource(R.drawable.today_norm);
                cmdTomorrow.setImageResource(R.drawable.tomorrow_gray);
                cmdOther.setImageResource(R.drawable.other_gray);

                lblToday.setTextColor(Color.BLACK);
                lblTomorrow.setTextColor(Color.LTGRAY);
                lblOther.setTextColor(Color.LTGRAY);

                DateTime dateTime = new DateTime();
                // Format for output
                DateTimeFormatter dtfOut = DateTimeFormat.forPattern("dd/MM/yy");
                txtEditDate.setText(dtfOut.print(dateTime));
                theyear = dateTime.getYear();
                themonthOfYear = dateTime.getMonthOfYear();
                thedayOfMonth = dateTime.getDayOfMonth();
            }
        });

        // Same as Today but one day ahead; plusDays rolls over month and year ends, e.g. 31/12/25
        // becomes 01/01/26.
        cmdTomorrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cmdToday.setImageResource(R.drawable.today_gray);
                cmdTomorrow.setImageResource(R.drawable.tomorrow_norm);
                cmdOther.setImageResource(R.drawable.other_gray);

                lblToday.setTextColor(Color.LTGRAY);
                lblTomorrow.setTextColor(Color.BLACK);
                lblOther.setTextColor(Color.LTGRAY);

                DateTime tomorrowDate = new DateTime().plusDays(1);
                // Format for output
                DateTimeFormatter dtfOut = DateTimeFormat.forPattern("dd/MM/yy");
                txtEditDate.setText(dtfOut.print(tomorrowDate));
                theyear = tomorrowDate.getYear();
                themonthOfYear = tomorrowDate.getMonthOfYear();
                thedayOfMonth = tomorrowDate.getDayOfMonth();
            }
        });

        // Highlights Other before the picker opens; onDateSet recolours the labels once a date is
        // chosen, and if the dialog is dismissed the labels stay on Other while the date fields
        // keep their previous value.
        cmdOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cmdToday.setImageResource(R.drawable.today_gray);
                cmdTomorrow.setImageResource(R.drawable.tomorrow_gray);
                cmdOther.setImageResource(R.drawable.other_norm);

                lblToday.setTextColor(Color.LTGRAY);
                lblTomorrow.setTextColor(Color.LTGRAY);
                lblOther.setTextColor(Color.BLACK);

                DialogFragment newFragment = new DatePickerFragment();
                // The platform fragment manager is needed because DatePickerFragment extends
                // android.app.DialogFragment, not the support one.
                newFragment.show(((MainActivity) mContext).getFragmentManager(), "datePicker");
            }
        });

        TextView txtNewTime = (TextView) v.findViewById(R.id.txtNewTime);
        // Tapping the time text opens TimePickerFragment, which writes HH:mm back into it.
        txtNewTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new TimePickerFragment();
                newFragment.show(((MainActivity) mContext).getFragmentManager(), "timePicker");
            }
        });

        TextView txtNewDate = (TextView) v.findViewById(R.id.txtNewDate);
        txtNewDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(((MainActivity) mContext).getFragmentManager(), "datePicker");
            }
        });

        ImageButton cmdConfirm = (ImageButton) v.findViewById(R.id.cmdConfirm);
        cmdConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtNote.getWindowToken(), 0);
                GlobalVariables gv = new GlobalVariables();

                // Texts are passed through escapeText before the checks, so the emptiness and "-"
                // tests see the escaped text.
                eventName = gv.escapeText(txtEventName.getText().toString().trim());
                address = gv.escapeText(txtAddress.getText().toString().trim());
                note = gv.escapeText(txtNote.getText().toString().trim());
                theDate = txtEditDate.getText().toString().trim();
                theTime = txtEditTime.getText().toString().trim();

                // Handyman and job details are read from GlobalVariables at confirm time, not when
                // the form was built.
                handymanID = GlobalVariables.calledHandymanID;
                handymanName = GlobalVariables.calledHandymanName;

                phone = GlobalVariables.calledPhoneNo;
                company = GlobalVariables.calledCompany;

                // Each call reads the first row of tblUserDetails afresh.
                userID = getUserID();
                userName = getUserName();
                jobID = GlobalVariables.calledJobID;

                theJobID = jobID;

                CommonFunctions cf = new CommonFunctions(mContext);

                // Checks run in order: empty name, then no address together with no location fix,
                // then a name of "-"; only the first failing one is shown, and an address alone or
                // a fix alone is enough.
                if (eventName.trim().isEmpty()) {
                    cf.showMainErrorLightBox(mContext, "Please enter the event name before proceeding!");
                } else if (address.trim().isEmpty() && gpsLocation.equals("0000000000000,000000000000")) {
                    cf.showMainErrorLightBox(mContext, "Please enter the address for the event!");
                } else if (eventName.trim().equals("-")) {
                    cf.showMainErrorLightBox(mContext, "Please enter a valid event name!");
                } else {
                    // theTime is HH:mm, so this gives two parts, e.g. 09:05 yields hour 9 and
                    // minute 5.
                    String[] timeComps = theTime.split(":");
                    thehourOfDay = Integer.valueOf(timeComps[0]);
                    theminuteOfHour = Integer.valueOf(timeComps[1]);

                    // Combines the stored date with the parsed time, e.g. 2025, 3, 14, 9, 5 gives
                    // 2025-03-14 09:05.
                    javaTime = constructJavaTime(theyear, themonthOfYear, thedayOfMonth, thehourOfDay, theminuteOfHour);

                    // Proceeds only when now is not after the chosen minute; because that minute
                    // has zero seconds, picking the current minute is refused, e.g. 09:05 chosen
                    // at 09:05:30.
                    if (!isSetTimeDateAfter(javaTime)) {
                        String schedType = "";
                        // A jobID of "-" selects schedType "unbroadcast"; any other ID selects
                        // "normal".
                        if (jobID.equals("-")) {
                            schedType = "unbroadcast";
                        } else {
                            schedType = "normal";
                        }
                        // Each value goes into the bundle as a string under its own field name.
                        Bundle bundle = new Bundle();
                        bundle.putString("jobID", jobID);
                        bundle.putString("eventName", eventName);
                        bundle.putString("address", address);
                        bundle.putString("gpsLocation", gpsLocation);
                        bundle.putString("note", note);
                        bundle.putString("theDate", theDate);
                        bundle.putString("theTime", theTime);
                        bundle.putString("handymanID", handymanID);
                        bundle.putString("handymanName", handymanName);
                        bundle.putString("userID", userID);
                        bundle.putString("userName", userName);
                        bundle.putString("phone", phone);
                        bundle.putString("javaTime", javaTime);
                        bundle.putString("schedType", schedType);

                        // FragmentScheduling is added over relSecondChild, then this form slides
                        // off through closeLightbox, which unlike cancelLightbox does not call
                        // removeSecondBackOfLightBox.
                        FragmentManager fragmentManager = ((MainActivity) mContext).getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        FragmentScheduling fragSearch = new FragmentScheduling();
                        fragSearch.setArguments(bundle);
                        // Enter and pop-enter slide up; 0 means no exit animation for either.
                        fragmentTransaction.setCustomAnimations(R.anim.slideup_linear, 0,
                                R.anim.slideup_linear, 0);
                        fragmentTransaction.add(R.id.relSecondChild, fragSearch, "Schedule");
                        fragmentTransaction.commit();
                        closeLightbox();
                    } else {
                        Toast.makeText(mContext,
                                "You cannot schedule a date that is before the present time. Please check your date and time and try again.",
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        ImageButton cmdCancel = (ImageButton) v.findViewById(R.id.cmdCancel);
        // Cancel behaves like the close button.
        cmdCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtNote.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(txtAddress.getWindowToken(), 0);

                    imm.hideSoftInputFromWindow(txtEventName.getWindowToken(), 0);
                } catch (Exception e) {
                }
                cancelLightbox();
            }
        });

        cmdShareLocation = (ImageButton) v.findViewById(R.id.cmdShare);
        cmdShareLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryDetermineLocation();
            }
        });

        return v;
    }

    /**
     * Reads the fused provider's last known location and shows the status bar: with a fix it
     * stores the coordinates in gpsLocation, e.g. "51.5, -0.12", and shows the found state;
     * without one it shows the failure state and runs the settings check, which may open a dialog
     * to switch location on. No fresh updates are requested, so another tap is needed after
     * location is enabled.
     */
    public void tryDetermineLocation() {
        // A client that is not connected yet (or failed to) has no fix to give.
        mLastLocation = mGoogleApiClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) : null;
        // The status bar stays visible once shown, and its background, icon and text colour are
        // swapped for each outcome.
        relLocationStatus.setVisibility(View.VISIBLE);
        if (mLastLocation != null) {
            mLatitude = String.valueOf(mLastLocation.getLatitude());
            mLongitude = String.valueOf(mLastLocation.getLongitude());
            gpsLocation = mLatitude + ", " + mLongitude;

            txtLocStatus.setText("Location acquired successfully");
            relLocationStatus.setBackgroundResource(R.drawable.shape_location_found);
            imgLocStatus.setImageResource(R.drawable.blue_location);
            txtLocStatus.setTextColor(mContext.getResources().getColor(R.color.locationBlueLiter));
        } else {
            txtLocStatus.setText("Location unavailable. Please switch on the GPS Location Service and try again!");
            relLocationStatus.setBackgroundResource(R.drawable.shape_location_failed);
            imgLocStatus.setImageResource(R.drawable.red_location);
            txtLocStatus.setTextColor(mContext.getResources().getColor(R.color.locationRed));
            createLocationRequest();
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(mLocationRequest);
            builder.setAlwaysShow(true);
            mLocationSettingsRequest = builder.build();
            checkLocationSettings();
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Returns true when now is after the given time, meaning the slot is in the past; javaTime
     * must be yyyy-MM-dd HH:mm as built by constructJavaTime, or the parse throws.
     */
    public boolean isSetTimeDateAfter(String javaTime) {
        boolean isAfter = false;

        DateTime cellDate = DateTime.parse(javaTime, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm"));
        DateTime todayDate = new DateTime();

        if (todayDate.isAfter(cellDate)) {
            isAfter = true;
        }

        return isAfter;
    }

    /**
     * Resets the date fields to today with hour and minute 0 and colours the day labels; with
     * today's date the Today branch is the one taken.
     */
    public void setDefaultTime() {
        DateTime dateTime = new DateTime();

        theyear = dateTime.getYear();
        themonthOfYear = dateTime.getMonthOfYear();
        thedayOfMonth = dateTime.getDayOfMonth();
        thehourOfDay = 0;
        theminuteOfHour = 0;

        if (isSelectedDateToday(thedayOfMonth, themonthOfYear, theyear)) {
            lblToday.setTextColor(Color.BLACK);
            lblTomorrow.setTextColor(Color.LTGRAY);
            lblOther.setTextColor(Color.LTGRAY);
        } else if (isSelectedDateTomorrow(thedayOfMonth, themonthOfYear, theyear)) {
            lblToday.setTextColor(Color.LTGRAY);
            lblTomorrow.setTextColor(Color.BLACK);
            lblOther.setTextColor(Color.LTGRAY);
        } else {
            lblToday.setTextColor(Color.LTGRAY);
            lblTomorrow.setTextColor(Color.LTGRAY);
            lblOther.setTextColor(Color.BLACK);
        }
    }

    /**
     * Compares dates by their dd/MM/yy text, so only day, month and the last two year digits
     * matter; onDateSet relies on this when it passes a two-digit year, e.g. 25 prints as 25 just
     * as 2025 does.
     */
    public boolean isSelectedDateToday(int day, int month, int year) {
        boolean isToday = false;

        // DateTime rejects an impossible date such as day 31 of month 4 by throwing.
        DateTime chosenDate = new DateTime(year, month, day, 0, 0);
        DateTime today = new DateTime();

        DateTimeFormatter dtfOut = DateTimeFormat.forPattern("dd/MM/yy");
        String chosenStringDate = dtfOut.print(chosenDate);
        String todayStringDate = dtfOut.print(today);

        if (chosenStringDate.equals(todayStringDate)) {
            isToday = true;
        }

        return isToday;
    }

    /**
     * Same text comparison against tomorrow, so month and year ends roll over, e.g. on 31/12/25 it
     * matches 01/01/26.
     */
    public boolean isSelectedDateTomorrow(int day, int month, int year) {
        boolean isTomorrow = false;

        DateTime chosenDate = new DateTime(year, month, day, 0, 0);
        DateTime tomorrow = new DateTime().plusDays(1);

        DateTimeFormatter dtfOut = DateTimeFormat.forPattern("dd/MM/yy");
        String chosenStringDate = dtfOut.print(chosenDate);
        String tomorrowStringDate = dtfOut.print(tomorrow);

        if (chosenStringDate.equals(tomorrowStringDate)) {
            isTomorrow = true;
        }

        return isTomorrow;
    }

    /**
     * Takes userID from the first row of tblUserDetails; with no row, reading the empty cursor
     * throws.
     */
    public String getUserID() {
        DBHelper helper = new DBHelper(mContext);
        SQLiteDatabase database = helper.getReadableDatabase();

        Cursor c = database.rawQuery("SELECT * FROM tblUserDetails", null);
        c.moveToFirst();

        String id = c.getString(c.getColumnIndex("userID"));

        c.close();
        database.close();

        return id.trim();
    }

    /**
     * Joins firstName and surname with a space; trim drops the space when one part is empty, e.g.
     * "Ann" and "" give "Ann".
     */
    public String getUserName() {
        DBHelper helper = new DBHelper(mContext);
        SQLiteDatabase database = helper.getReadableDatabase();

        Cursor c = database.rawQuery("SELECT * FROM tblUserDetails", null);
        c.moveToFirst();

        String id = c.getString(c.getColumnIndex("firstName")) + " " + c.getString(c.getColumnIndex("surname"));

        c.close();
        database.close();

        return id.trim();
    }

    /**
     * Returns lastJobID from tblLastJobID, falling back to "1" when the table is empty, the read
     * throws or the value is blank.
     */
    public String getLastJobID() {
        DBHelper helper = new DBHelper(mContext);
        SQLiteDatabase database = helper.getReadableDatabase();

        String id = "1";
        Cursor c = database.rawQuery("SELECT * FROM tblLastJobID", null);

        try {
            c.moveToFirst();
            id = c.getString(c.getColumnIndex("lastJobID"));
            if (id.trim().equals("")) {
                id = "1";
            }
        } catch (Exception e) {
        }

        c.close();
        database.close();

        return id.trim();
    }

    /**
     * Formats as dd/MM/yy; with the two-digit year onDateSet passes, e.g. 14, 3, 25 gives
     * 14/03/25.
     */
    public String normaliseDate(int day, int month, int year) {
        DateTime dateTime = new DateTime(year, month, day, 0, 0);

        // Format for output
        DateTimeFormatter dtfOut = DateTimeFormat.forPattern("dd/MM/yy");

        return dtfOut.print(dateTime);
    }

    /**
     * Month is 1-based here, e.g. 2025, 3, 14, 9, 5 gives 2025-03-14 09:05; the result is the
     * format isSetTimeDateAfter parses.
     */
    public String constructJavaTime(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minuteOfHour) {
        DateTime dateTime = new DateTime(year, monthOfYear, dayOfMonth, hourOfDay, minuteOfHour);
        DateTimeFormatter dtfOut = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");

        return dtfOut.print(dateTime);
    }

    /**
     * Looks up the called job's row in tblMyBroadcasts; an address of "0" counts as none and
     * becomes empty, while any exception, such as no matching row, and the text "Address withheld"
     * both fall back to the user's physAddress.
     */
    public String getJobAddress() {
        String add = "";

        try {
            DBHelper helper = new DBHelper(getActivity());
            SQLiteDatabase database = helper.getReadableDatabase();

            // Also sets the jobID field as a side effect, before confirm sets it again.
            jobID = GlobalVariables.calledJobID;

            Cursor c = database.rawQuery("SELECT * FROM tblMyBroadcasts WHERE _id = ?", new String[]{String.valueOf(jobID)});
            c.moveToFirst();

            String id = c.getString(c.getColumnIndex("address"));
            // Only an address that trims to exactly "0" is cleared; the final trim removes any
            // spaces left around it.
            if (id.trim().equals("0")) {
                id = id.replace("0", "");
            }
            add = id;

            c.close();
            database.close();
        } catch (Exception e) {
            add = getAddress();
        }

        if (add.trim().equals("Address withheld")) {
            add = getAddress();
        }

        return add.trim();
    }

    /**
     * Reads physAddress from the first row of tblUserDetails and clears a lone "0" the same way;
     * with no row the read throws, including when called from getJobAddress's catch block.
     */
    public String getAddress() {
        DBHelper helper = new DBHelper(getActivity());
        SQLiteDatabase database = helper.getReadableDatabase();

        Cursor c = database.rawQuery("SELECT * FROM tblUserDetails", null);
        c.moveToFirst();

        String id = c.getString(c.getColumnIndex("physAddress"));
        if (id.trim().equals("0")) {
            id = id.replace("0", "");
        }

        c.close();
        database.close();

        return id.trim();
    }

    /**
     * Reads the job's trade from tblMyBroadcasts and maps it through CommonFunctions.getTradeJob;
     * when no row matches, the read inside try throws and "-" is passed instead.
     */
    public String getJob(String jobID) {
        DBHelper helper = new DBHelper(getActivity());
        SQLiteDatabase database = helper.getReadableDatabase();

        Cursor c = database.rawQuery("SELECT * FROM tblMyBroadcasts WHERE _id = ?", new String[]{String.valueOf(jobID)});
        c.moveToFirst();
        String trade = "-";

        try {
            trade = c.getString(c.getColumnIndex("trade"));
        } catch (Exception e) {
        }

        CommonFunctions cf = new CommonFunctions(mContext);
        String theTrade = cf.getTradeJob(trade);

        c.close();
        database.close();

        return theTrade;
    }

    /**
     * Slides the form down, calls removeSecondBackOfLightBox when the animation starts, and
     * removes this fragment when it ends.
     */
    public void cancelLightbox() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slidedown_info);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(FragmentScheduleJob.this).commit();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                GlobalVariables gv = new GlobalVariables();
                gv.removeSecondBackOfLightBox(getActivity());
            }
        });

        getView().startAnimation(animation);
    }

    /**
     * Slides the form up and off and removes this fragment when the animation ends, leaving any
     * lightbox backing in place.
     */
    public void closeLightbox() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slideup_off_linear);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(FragmentScheduleJob.this).commit();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        getView().startAnimation(animation);
    }

    /**
     * Runs once the client connects after onStart: reads the last known location and immediately
     * checks location settings, so the status toast or settings dialog can appear as the form
     * opens. Coordinates go into mLatitude and mLongitude; gpsLocation keeps its placeholder until
     * the share button is pressed.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        createLocationRequest();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        mLocationSettingsRequest = builder.build();
        checkLocationSettings();

        if (mLastLocation != null) {
            mLatitude = String.valueOf(mLastLocation.getLatitude());
            mLongitude = String.valueOf(mLastLocation.getLongitude());


        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Connects each time the fragment starts; the client already exists because onCreateView runs
     * before onStart.
     */
    @Override
    public void onStart() {
        mGoogleApiClient.connect();
        super.onStart();
    }

    /**
     * Pairs with onStart, so the client is connected only while the fragment is started.
     */
    @Override
    public void onStop() {
        // Disconnecting the client invalidates it.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /**
     * The pickers are static, so the framework can re-create them; each finds the form it writes to
     * by the tag the form is added with.
     */
    static FragmentScheduleJob shownForm(Activity activity) {
        // The form must be in the support fragment manager under tag ScheduleJob when a picker
        // reports, since the pickers use the result directly.
        return (FragmentScheduleJob) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("ScheduleJob");
    }

    /**
     * Writes the chosen date into the schedule form's date text, day labels and date fields.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        /**
         * Calendar.MONTH is zero-based, the same as DatePickerDialog expects, e.g. March is 2.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * The picker's zero-based month is shifted to 1-based, and the year is cut to two digits
         * for normaliseDate and the today and tomorrow checks, then restored; e.g. 14 March 2025
         * arrives as 2025, 2, 14, shows 14/03/25 and stores 2025, 3, 14.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            FragmentScheduleJob form = shownForm(getActivity());
            // Do something with the date chosen by the user
            TextView txtEditDate = (TextView) form.v.findViewById(R.id.txtNewDate);
            month = month + 1;
            year = year - 2000;
            txtEditDate.setText(form.normaliseDate(day, month, year));

            // Recolours the labels to match the chosen day; the day button images are left as they
            // are.
            if (form.isSelectedDateToday(day, month, year)) {
                form.lblToday.setTextColor(Color.BLACK);
                form.lblTomorrow.setTextColor(Color.LTGRAY);
                form.lblOther.setTextColor(Color.LTGRAY);
            } else if (form.isSelectedDateTomorrow(day, month, year)) {
                form.lblToday.setTextColor(Color.LTGRAY);
                form.lblTomorrow.setTextColor(Color.BLACK);
                form.lblOther.setTextColor(Color.LTGRAY);
            } else {
                form.lblToday.setTextColor(Color.LTGRAY);
                form.lblTomorrow.setTextColor(Color.LTGRAY);
                form.lblOther.setTextColor(Color.BLACK);
            }

            // Adding 2000 back gives the four-digit year constructJavaTime needs.
            form.theyear = year + 2000;
            form.themonthOfYear = month;
            form.thedayOfMonth = day;
        }

    }

    /**
     * Writes the chosen time into the schedule form's time text and hour and minute fields.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            // Starts at the current hour in 24-hour form; the dialog displays 12- or 24-hour style
            // according to the device setting.
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        /**
         * Formats through a Calendar as HH:mm whatever the dialog style, e.g. 2 pm and 5 minutes
         * shows 14:05, keeping the text parseable by confirm.
         */
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            FragmentScheduleJob form = shownForm(getActivity());
            // Do something with the time chosen by the user
            TextView txtEditTime = (TextView) form.v.findViewById(R.id.txtNewTime);
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            cal.set(Calendar.MINUTE, minute);
            Date date = cal.getTime();
            SimpleDateFormat HHMM = new SimpleDateFormat("HH:mm");
            txtEditTime.setText(HHMM.format(date));

            // Stored as well, though confirm re-reads hour and minute from the text.
            form.thehourOfDay = hourOfDay;
            form.theminuteOfHour = minute;
        }
    }

    //Location functions
    protected void checkLocationSettings() {
        // Asks the settings API asynchronously whether mLocationSettingsRequest can be met, with
        // onResult receiving the answer; both callers build the request first.
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(
                        mGoogleApiClient,
                        mLocationSettingsRequest
                );
        result.setResultCallback(this);
    }


    @Override
    public void onResult(LocationSettingsResult result) {
        // Each handled status code shows a toast naming it; only RESOLUTION_REQUIRED can change
        // the settings, by launching the system dialog through the hosting MainActivity.
        final Status status = result.getStatus();
        result.getLocationSettingsStates();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                // All location settings are satisfied. The client can initialize location
                // requests here.
                Toast.makeText(mContext, "SUCCESS", Toast.LENGTH_SHORT).show();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // Location settings are not satisfied. But could be fixed by showing the user
                // a dialog.
                Toast.makeText(mContext, "RESOLUTION_REQUIRED", Toast.LENGTH_SHORT).show();
                // If the dialog cannot be started, nothing further happens and the failure status
                // stays shown.
                try {
                    // Show the dialog by calling startResolutionForResult().
                    status.startResolutionForResult((MainActivity) mContext, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    // Ignore the error.
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                // Location settings are not satisfied. However, we have no way to fix the
                // settings so we won't show the dialog.
                Toast.makeText(mContext, "SETTINGS_CHANGE_UNAVAILABLE", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Builds the client only once per fragment instance, so a re-created view keeps the client
     * that onStart and onStop already manage.
     */
    public void initPlayServices() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(mContext).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API).build();
        }
    }

    /**
     * Describes high-accuracy updates every 10 seconds and at most every 5; here it only feeds the
     * settings check, as no updates are requested with it.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }
}
