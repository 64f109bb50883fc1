/*
 * Renders a timeline of scheduled jobs, where each list entry is one semicolon-separated string
 * whose fields the private getters pick out by index (0 job ID, 1 title, 2 note, 3 date, 4 time, 5
 * handyman ID, 6 full name, 7 company, 8 phone, 9 job time as "yyyy-MM-dd HH:mm", 10 image base,
 * 11 rating, 12 ER flag, 13 new flag). getView turns each string into a row, or into a
 * show/hide-history toggle row when the first field is "*" or "$". For job rows it classifies the
 * time as today, past or normal, sets an alarm for upcoming jobs, and fills a nested list of past
 * edits from the local tblEdits table. Button handlers open fragments over the main activity.
 * CancelJobTask cancels a job through a SOAP web service and then deletes the job's local row.
 */
package com.lorlalix.handymen;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * ArrayAdapter whose items are the raw semicolon strings; several fields below are overwritten on
 * every getView call and read later by click handlers or the cancel task.
 */
public class SpecialAdapterTimeline extends ArrayAdapter<String> {


    /**
     * The adapter's context, cast to Activity for inflation and to MainActivity for fragment
     * transactions, so it must be a MainActivity.
     */
    Context mContext;
    /**
     * The same list handed to the superclass, so menuData.get(position) is the item that
     * ArrayAdapter reports for that position.
     */
    ArrayList<String> menuData;
    /**
     * SOAP action and method name that CancelJobTask sends; the namespace and endpoint come from
     * ConnProperties.
     */
    String Reg_SOAP_ACTION = "http://handymeninfo.com/CancelScheduledJob";
    String METHOD_NAME = "CancelScheduledJob";
    private int[] colors = new int[]{Color.parseColor("#F0F0F0"), Color.parseColor("#D2E4FC")};
    /**
     * Position of the first row drawn as "today" while GlobalVariables.todayCount was 0; a later
     * "today" row shows its top section only if it has this position.
     */
    int pos = 0;
    /**
     * Nested edits list and its divider line from the row most recently built; loadList writes
     * into these, so getView must assign them before calling it.
     */
    ListView lv;
    /**
     * Set by the delete button handler and read by CancelJobTask, so a cancel reports the job
     * whose delete button was pressed last.
     */
    String theJobID;
    String theEditor;
    String theMeetingTitle;
    String theJavaTime;
    String theUserName;
    View topLine;


    /**
     * Passes the list to ArrayAdapter and keeps the same reference, so later changes to the list
     * are seen by both.
     */
    public SpecialAdapterTimeline(Context context, int layoutResourceId, ArrayList<String> data) {
        super(context, layoutResourceId, data);
        this.mContext = context;
        this.menuData = data;

    }

    /**
     * Inflates a fresh job row and both toggle rows on every call without reusing convertView,
     * then returns the one that matches the entry's first field.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        View row = inflater.inflate(R.layout.row_user_event, parent, false);
        View showRow = inflater.inflate(R.layout.row_show_history, parent, false);
        View hideRow = inflater.inflate(R.layout.row_hide_history, parent, false);

        // The first field doubles as a row kind: "*" gives the show-history toggle, "$" the
        // hide-history toggle, and anything else is treated as a job ID.
        String cellKind = getJobID(menuData.get(position));
        if (cellKind.equals("*") || cellKind.equals("$")) {

            if (cellKind.equals("*")) {
                row = showRow;
                ImageButton cmdChange = (ImageButton) row.findViewById(R.id.imageButton1);
                cmdChange.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks the shared timeline to rebuild its list with the opposite pair of
                        // flags from the "$" row, so each toggle row switches the list to the
                        // other mode.
                        GlobalVariables.timeline.changeListView(false, true);

                    }

                });

            } else {
                row = hideRow;
                ImageButton cmdChange = (ImageButton) row.findViewById(R.id.imageButton1);
                cmdChange.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GlobalVariables.timeline.changeListView(true, false);

                    }

                });
            }

        } else {

            // Stored in a field rather than a local because loadList hides or shows this line
            // depending on whether the job has any edits.
            topLine = row.findViewById(R.id.View03);

            ImageButton cmdEdit = (ImageButton) row.findViewById(R.id.cmdEdit);
            ImageButton cmdDelete = (ImageButton) row.findViewById(R.id.cmd_delete);
            ImageButton cmdCall = (ImageButton) row.findViewById(R.id.cmdCall);
            LinearLayout lnDetails = (LinearLayout) row.findViewById(R.id.lnDetails);
            final RoundedImageView avatar = (RoundedImageView) row.findViewById(R.id.imgHandymanPic);

            final TextView txtJobID = (TextView) row.findViewById(R.id.txtJobID);
            final TextView txtName = (TextView) row.findViewById(R.id.txtMeetingTitle);
            final TextView txtNote = (TextView) row.findViewById(R.id.txtNote);
            final TextView txtWhen = (TextView) row.findViewById(R.id.txtWhen);
            final TextView txtTime = (TextView) row.findViewById(R.id.txtTime);
            final TextView txtHandymanID = (TextView) row.findViewById(R.id.txtHandymanID);
            final TextView txtHandymanName = (TextView) row.findViewById(R.id.txtSchedHandymanName);
            final TextView txtSurname = (TextView) row.findViewById(R.id.txtSchedSurname);
            final TextView txtPhone = (TextView) row.findViewById(R.id.txtPhoneNo);
            final TextView txtCompany = (TextView) row.findViewById(R.id.txtCompany);
            final TextView txtCellType = (TextView) row.findViewById(R.id.txtCellType);
            RelativeLayout relCellTop = (RelativeLayout) row.findViewById(R.id.relativeLayout1);
            RelativeLayout relTodayBadge = (RelativeLayout) row.findViewById(R.id.RelativeLayout02);
            RatingBar rat = (RatingBar) row.findViewById(R.id.rat);
            RelativeLayout relNotes = (RelativeLayout) row.findViewById(R.id.relNotes);

            ImageView imgERTag = (ImageView) row.findViewById(R.id.imgERTag);
            ImageView imgNewTag = (ImageView) row.findViewById(R.id.imgNewTag);
            // Field 10 plus ".png"; the same value is reused by the details and avatar handlers,
            // so all three share one image address.
            final String imgURL = getImageURL(menuData.get(position));

            CommonFunctions.showContactImage(mContext, avatar, imgURL.toString());

            // The per-row edits list is kept in the lv field, where loadList at the end of this
            // branch fills it and sizes it.
            lv = (ListView) row.findViewById(R.id.lstEdits);
            txtJobID.setText(getJobID(menuData.get(position)));
            txtName.setText(getName(menuData.get(position)));
            txtNote.setText(getNote(menuData.get(position)));
            txtWhen.setText(getDate(menuData.get(position)));
            txtTime.setText(getTime(menuData.get(position)));
            txtHandymanID.setText(getHandymanID(menuData.get(position)));
            txtHandymanName.setText(getHandymanName(menuData.get(position)));
            txtSurname.setText(getSurname(menuData.get(position)));
            txtPhone.setText(getPhone(menuData.get(position)));
            txtCompany.setText(getCompany(menuData.get(position)));
            // getRating gives twice the numeric rating, for example "3.5" becomes progress 7, and
            // 0 when field 11 does not parse.
            rat.setProgress(getRating(menuData.get(position)));

            // The ER tag stays in the layout's state unless field 12 is exactly "0" after
            // trimming; the new flag is trimmed once here and compared below.
            final String isER = getIsER(menuData.get(position));
            final String isNew = getIsNew(menuData.get(position)).trim();

            if (isER.trim().equals("0")) {
                imgERTag.setVisibility(View.GONE);
            }

            RatingBar ratUnrated = (RatingBar) row.findViewById(R.id.ratUnrated);

            // Only a new flag of "1" shows the new tag and the unrated bar; any other value hides
            // the tag but keeps its space, while the unrated bar is removed from layout.
            if (isNew.equals("1")) {
                imgNewTag.setVisibility(View.VISIBLE);
                ratUnrated.setVisibility(View.VISIBLE);
            } else {
                imgNewTag.setVisibility(View.INVISIBLE);
                ratUnrated.setVisibility(View.GONE);
            }

            String note = getNote(menuData.get(position));

            // Empty notes and the literal text "null" both hide the notes area, since the note
            // field can carry either for a job without notes.
            if (note.trim().isEmpty() || note.trim().equals("null")) {
                relNotes.setVisibility(View.GONE);
            }

            // Kept in a field; the same string drives both the alarm decision and the colour
            // scheme below.
            theJavaTime = getJavaTime(menuData.get(position));

            try {
                // Past jobs get no alarm; for other jobs the alarm is set unless its moment has
                // already passed or AlarmMan reports one active for this job ID, so redrawing a
                // row does not stack duplicate alarms. Any exception, such as an unparseable time,
                // skips the alarm silently.
                if (!determineCellType(theJavaTime).equals("past")) {
                    AlarmMan alm = new AlarmMan(mContext);

                    // Check if alarm went off if so don't bother to set it again.
                    String jobID = getJobID(menuData.get(position));

                    // Only set the alarm when it is not already active.
                    if (!isNowAfterAlarmWentOff(theJavaTime) && !alm.isAlarmActive(jobID)) {
                        alm.setAlarm(theJavaTime, getJobID(menuData.get(position)));
                    }
                }
            } catch (Exception e) {
            }

            // Determine row type.
            if (determineCellType(theJavaTime).equals("today")) {
                // Today rows get the orange background, the today badge and white title text.
                relCellTop.setBackgroundResource(R.drawable.blackborderorangeinside);
                relTodayBadge.setVisibility(View.VISIBLE);
                txtName.setTextColor(Color.WHITE);

                // todayCount lives in GlobalVariables, so this check spans all rows and outlasts a
                // single redraw: the first today row drawn while it is 0 shows its top section and
                // records its position in pos. Example: rows 2 and 3 are today; row 2 shows its
                // top, row 3 does not, and row 2 still shows its top when redrawn later because
                // pos equals 2.
                if (GlobalVariables.todayCount == 0) {
                    relCellTop.setVisibility(View.VISIBLE);
                    GlobalVariables.todayCount++;
                    pos = position;
                } else {

                    RelativeLayout relCell = (RelativeLayout) row.findViewById(R.id.relMain);

                    if (pos != position) {
                        RelativeLayout.LayoutParams  params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        params.setMargins(0, 0, 0, 0);
                        params.addRule(RelativeLayout.ALIGN_BOTTOM, relCell.getId());
                        params.addRule(RelativeLayout.ALIGN_TOP, relCell.getId());
                    } else {
                        relCellTop.setVisibility(View.VISIBLE);
                    }
                }

                // determineCellType is called again here, so a row classified as today above is
                // restyled as past if the job time is now before the current moment.
                if (determineCellType(theJavaTime).equals("past")) {
                    relCellTop.setBackgroundResource(R.drawable.blackbordergreyinside);
                    relTodayBadge.setVisibility(View.GONE);
                    txtName.setTextColor(Color.GRAY);
                    txtWhen.setTextColor(Color.GRAY);
                    txtTime.setTextColor(Color.GRAY);

                    // The rate button is offered only when CommonFunctions says the handyman is
                    // not yet rated and the job has happened; otherwise it is greyed and disabled.
                    String handymanID = getHandymanID(menuData.get(position));
                    CommonFunctions cf = new CommonFunctions(mContext);
                    boolean isHandymanRated = cf.isHandymanRated(handymanID);
                    boolean hasJobHappened = cf.isAfterJob(handymanID);

                    if (isHandymanRated == false && hasJobHappened == true) {

                        cmdEdit.setImageResource(R.drawable.shed_rate);
                        cmdEdit.setEnabled(true);
                        cmdEdit.setFocusable(true);
                    } else {

                        cmdEdit.setImageResource(R.drawable.shed_rate_gray);
                        cmdEdit.setEnabled(false);
                        cmdEdit.setFocusable(false);
                    }
                    // Past jobs can never be deleted, so the delete button is always greyed and
                    // disabled for them.
                    cmdDelete.setImageResource(R.drawable.shed_delete_gray);
                    cmdDelete.setEnabled(false);
                    cmdDelete.setFocusable(false);
                    // txtCellType is a marker read by the delete and edit handlers: "past" turns
                    // edit into rate and disables delete.
                    txtCellType.setText("past");
                }

            } else if (determineCellType(theJavaTime).equals("normal")) {

                // Upcoming jobs on other days keep the plain grey background with no badge and
                // black title text.
                relCellTop.setBackgroundResource(R.drawable.blackbordergreyinside);
                relTodayBadge.setVisibility(View.GONE);
                txtName.setTextColor(Color.BLACK);

            } else if (determineCellType(theJavaTime).equals("past")) {

                // Past rows use the same styling and rating rules as the past case nested inside
                // the today branch.
                relCellTop.setBackgroundResource(R.drawable.blackbordergreyinside);
                relTodayBadge.setVisibility(View.GONE);
                txtName.setTextColor(Color.GRAY);
                txtWhen.setTextColor(Color.GRAY);
                txtTime.setTextColor(Color.GRAY);

                String handymanID = getHandymanID(menuData.get(position));
                CommonFunctions cf = new CommonFunctions(mContext);
                boolean isHandymanRated = cf.isHandymanRated(handymanID);
                boolean hasJobHappened = cf.isAfterJob(handymanID);

                if (isHandymanRated == false && hasJobHappened == true) {

                    cmdEdit.setImageResource(R.drawable.shed_rate);
                    cmdEdit.setEnabled(true);
                    cmdEdit.setFocusable(true);
                } else {

                    cmdEdit.setImageResource(R.drawable.shed_rate_gray);
                    cmdEdit.setEnabled(false);
                    cmdEdit.setFocusable(false);
                }
                cmdDelete.setImageResource(R.drawable.shed_delete_gray);
                cmdDelete.setEnabled(false);
                cmdDelete.setFocusable(false);
                txtCellType.setText("past");
            }

            // The call handler reads fields again from the entry string, not from the text views,
            // and uses "-" as the job ID with layer "1".
            cmdCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent();
                    // Passes first name and surname joined by a space; when the name has one word
                    // the surname is empty and the result ends in a space.
                    i.putExtra("name", getHandymanName(menuData.get(position)) + " " + getSurname(menuData.get(position)));
                    i.putExtra("phone", getPhone(menuData.get(position)));
                    i.putExtra("callTo", "handy");
                    i.putExtra("company", getCompany(menuData.get(position)));
                    i.putExtra("calledID", getHandymanID(menuData.get(position)));
                    i.putExtra("jobID", "-");
                    i.putExtra("imageURL", getImageURL(menuData.get(position)));
                    i.putExtra("layer", "1");

                    // Show back of lightbox.
                    GlobalVariables gv = new GlobalVariables();
                    // The dimmed backdrop is shown before the fragment is added to relFragChild,
                    // so the fragment appears over it.
                    gv.showBackOfLightBox(mContext);

                    FragmentManager fragmentManager = ((MainActivity) mContext).getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    FragmentCallHandyman fragCall = new FragmentCallHandyman(i);
                    fragmentTransaction.setCustomAnimations(R.anim.slideup_info, R.anim.slidedown_info, R.anim.slideup_info, R.anim.slidedown_info);
                    fragmentTransaction.add(R.id.relFragChild, fragCall, "Call");
                    fragmentTransaction.commit();
                }
            });


            cmdDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Rows marked "past" ignore delete taps; the flag is read from txtCellType, so
                    // it reflects the classification made when this row was built.
                    if (!txtCellType.getText().toString().equals("past")) {
                        // Written into adapter fields rather than passed along, because
                        // CancelJobTask reads theJobID and theEditor when it runs.
                        theJobID = txtJobID.getText().toString().trim();
                        // Display confirm and no boxes.
                        CommonFunctions cf = new CommonFunctions(mContext);

                        theEditor = cf.getUserID();

                        Intent i = new Intent();
                        i.putExtra("action", "delete_schedule");
                        i.putExtra("jobID", theJobID);
                        i.putExtra("theEditor", theEditor);
                        i.putExtra("layer", "1");

                        GlobalVariables gv = new GlobalVariables();
                        gv.showBackOfLightBox(mContext);

                        FragmentManager fragmentManager = ((MainActivity) mContext).getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        // The confirmation dialog receives this adapter along with the action, the
                        // job ID, the editor ID and layer "1".
                        FragmentYesNoDialog fragPersonView = new FragmentYesNoDialog(i, SpecialAdapterTimeline.this);
                        fragmentTransaction.add(R.id.relFragChild, fragPersonView, "Dialog");
                        fragmentTransaction.commit();
                    }
                }
            });


            lnDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Open a small frame that has the details of the handyman.
                    String handymanID = txtHandymanID.getText().toString();
                    // Values are read back from the row's text views, so the company is already
                    // "Freelancer" where field 7 was "-", and the surname may be empty.
                    String name = txtHandymanName.getText().toString();
                    String company = txtCompany.getText().toString();
                    String phone = txtPhone.getText().toString();
                    String surname = txtSurname.getText().toString();

                    // Capture data and call new fragment.
                    Intent i = new Intent();
                    i.putExtra("handymanID", handymanID);
                    i.putExtra("name", name);
                    i.putExtra("company", company);
                    i.putExtra("phone", phone);
                    // Unlike the other extras, the image address comes from the variable captured
                    // when the row was built.
                    i.putExtra("imgURL", imgURL);
                    i.putExtra("surname", surname);
                    i.putExtra("trade", "-");
                    i.putExtra("sender", "timeline");

                    // Show back of lightbox.
                    GlobalVariables gv = new GlobalVariables();
                    gv.showBackOfLightBox(mContext);
                    FragmentManager fragmentManager = ((MainActivity) mContext).getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    FragmentPersonView fragPersonView = new FragmentPersonView(i);
                    fragmentTransaction.setCustomAnimations(R.anim.slideup_info, R.anim.slidedown_info, R.anim.slideup_info, R.anim.slidedown_info);
                    fragmentTransaction.add(R.id.relFragChild, fragPersonView, "Broadcast");
                    fragmentTransaction.commit();

                }
            });

            // Opens the image viewer without the lightbox backdrop or slide animations that the
            // other handlers use.
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent();
                    i.putExtra("imageURL", imgURL);
                    i.putExtra("name", getHandymanName(menuData.get(position)) + " " + getSurname(menuData.get(position)));
                    i.putExtra("title", getCompany(menuData.get(position)));

                    FragmentManager fragmentManager = ((MainActivity) mContext).getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    FragmentImageViewer fragImg = new FragmentImageViewer(i);
                    fragmentTransaction.add(R.id.relFragChild, fragImg, "View");
                    fragmentTransaction.commit();
                }
            });

            cmdEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // For past rows the edit button acts as the rate button and launches
                    // RateActivity instead of a fragment.
                    if (txtCellType.getText().toString().equals("past")) {

                        Intent i = new Intent(mContext, RateActivity.class);
                        // theCode joins "-", the handyman ID and the full name with colons, for
                        // example ID 42 and name "John Smith" give "-:42:John Smith".
                        i.putExtra("theCode", "-" + ":" + txtHandymanID.getText().toString() + ":" + txtHandymanName.getText().toString() + " " + txtSurname.getText().toString());
                        mContext.startActivity(i);

                    } else {

                        // Upcoming jobs open the reschedule fragment seeded with the row's current
                        // title, date and time as trimmed strings.
                        Intent i = new Intent();
                        i.putExtra("jobID", txtJobID.getText().toString().trim());
                        i.putExtra("jobTitle", txtName.getText().toString().trim());
                        i.putExtra("oldDate", txtWhen.getText().toString().trim());
                        i.putExtra("oldTime", txtTime.getText().toString().trim());

                        // Show back of lightbox.
                        GlobalVariables gv = new GlobalVariables();
                        gv.showBackOfLightBox(mContext);

                        FragmentManager fragmentManager = ((MainActivity) mContext).getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        FragmentEditSchedule fragCall = new FragmentEditSchedule(i);
                        fragmentTransaction.setCustomAnimations(R.anim.slideup_info, R.anim.slidedown_info, R.anim.slideup_info, R.anim.slidedown_info);
                        fragmentTransaction.add(R.id.relFragChild, fragCall, "Call");
                        fragmentTransaction.commit();
                    }
                }
            });

            // These fields hold the title and first name of the last row built; they are
            // overwritten on each call.
            theMeetingTitle = getName(menuData.get(position));
            theUserName = getHandymanName(menuData.get(position));
            // Must come after lv and topLine are assigned above, since loadList fills and sizes
            // this row's nested list through those fields.
            loadList(getJobID(menuData.get(position)));
        }
        // Returns the inflated toggle row, or the job row, according to the first field.
        return row;
    }

    /**
     * Each getter splits the whole string again and indexes one field; a string with fewer fields
     * throws ArrayIndexOutOfBoundsException from getView.
     */
    private String getJobID(String fullString) {
        return fullString.split(";")[0];
    }

    private String getName(String fullString) {
        return fullString.split(";")[1];
    }

    private String getNote(String fullString) {
        return fullString.split(";")[2];
    }

    private String getDate(String fullString) {
        return fullString.split(";")[3];
    }

    private String getTime(String fullString) {
        return fullString.split(";")[4];
    }

    private String getHandymanID(String fullString) {
        return fullString.split(";")[5];
    }

    /**
     * Field 6 is a full name split on single spaces; the first word is the first name, for example
     * "Mary Ann Smith" gives "Mary".
     */
    private String getHandymanName(String fullString) {

        String firstName = fullString.split(";")[6].split(" ")[0];
        return firstName;
    }

    /**
     * Returns the second word of field 6, so "Mary Ann Smith" gives "Ann" and a one-word name
     * gives an empty string through the caught exception.
     */
    private String getSurname(String fullString) {

        String[] fullName = fullString.split(";")[6].split(" ");
        String surname = "";
        try {
            surname = fullName[1];
        } catch (Exception e) {
        }
        return surname;
    }

    /**
     * A company of "-" is shown as "Freelancer"; any other value is returned as is.
     */
    private String getCompany(String fullString) {
        String coName = fullString.split(";")[7];
        if (coName.equals("-")) {
            coName = "Freelancer";
        }
        return coName;
    }

    private String getPhone(String fullString) {
        return fullString.split(";")[8];
    }

    private String getJavaTime(String fullString) {
        return fullString.split(";")[9];
    }

    private String getImageURL(String fullString) {

        String[] parts = fullString.split(";");
        return parts[10] + ".png";
    }

    /**
     * Doubles field 11 and rounds to the nearest whole number, for example "4.2" becomes 8.4 and
     * then 8; a missing or non-numeric value leaves 0.
     */
    private Integer getRating(String fullString) {

        String[] parts = fullString.split(";");
        Integer theRating;
        theRating = 0;

        try {
            theRating = (int) Math.round(Double.valueOf(parts[11]) * 2);
        } catch (Exception e) {
        }

        return theRating;
    }

    private String getIsER(String fullString) {
        return fullString.split(";")[12];
    }

    private String getIsNew(String fullString) {
        return fullString.split(";")[13];
    }

    /**
     * Returns "1" from the background step and does nothing after it; the edits list is loaded
     * synchronously by loadList instead.
     */
    private class DBLoadlistTask extends AsyncTask<String, String, String> {
        protected String doInBackground(String... result) {
            return "1";

        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Builds the nested edits list for one job from the local database, on the calling thread, and
     * sizes that list so every edit shows inside the row.
     */
    private void loadList(String theJobID) {

        final ArrayList<String> handymenArraryList = new ArrayList<String>();
        DBHelper helper = new DBHelper(mContext);
        SQLiteDatabase database = helper.getReadableDatabase();

        try {

            // Edits are matched on jobID and ordered by _id ascending, so they appear in the order
            // they were stored.
            Cursor cursor = database.rawQuery("SELECT * FROM " + "tblEdits" + " WHERE jobID = ? ORDER BY " + "_id" + " ASC", new String[]{theJobID});
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                // Columns are read by position: 1 old time, 2 old date, 8 editor, 9 and 10 the
                // date-changed and time-changed values, packed into one semicolon string for
                // SpecialAdapterEdits.
                String oldTime = cursor.getString(1);
                String oldDate = cursor.getString(2);
                String editor = cursor.getString(8);
                String wasDateChanged = cursor.getString(9);
                String wasTimeChanged = cursor.getString(10);

                handymenArraryList.add(oldTime + ";" + oldDate + ";" + editor + ";" + wasDateChanged + ";" + wasTimeChanged);
                cursor.moveToNext();
            }

            cursor.close();

            final SpecialAdapterEdits arrayAdapter = new SpecialAdapterEdits(mContext, android.R.layout.simple_list_item_1, handymenArraryList);
            arrayAdapter.notifyDataSetChanged();
            lv.setAdapter(arrayAdapter);

            // The divider above the nested list is hidden when the job has no edits and shown
            // otherwise.
            if (handymenArraryList.size() == 0) {
                topLine.setVisibility(View.GONE);
            } else {

                topLine.setVisibility(View.VISIBLE);
            }

            // A list inside a list row does not scroll on its own here, so its height is fixed to
            // fit all items.
            setListViewHeightBasedOnItems(lv);

        } catch (Exception e) {
            // Nothing to do here.
        } finally {
            // Any query or view exception is swallowed, leaving the nested list empty, but the
            // database is closed in every case.
            database.close();
        }
    }

    /**
     * Measures every item the adapter produces and sets the list's height to their sum plus the
     * dividers between them; returns false and changes nothing when no adapter is set.
     */
    public static boolean setListViewHeightBasedOnItems(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);
                // Passing 0 for both measure specs means UNSPECIFIED, so each item reports its
                // natural height with no width limit.
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight =
                    listView.getDividerHeight() * (numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Example: three items of 40 px with 1 px dividers give 120 + 2 = 122 px.
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();

            return true;

        } else {
            return false;
        }
    }

    /**
     * Removes the confirmed job whose _id equals jobID from tblConfirmedJobs and then tells the
     * list to redraw.
     */
    public void deleteScheduledJob(String jobID) {
        // Delete from sqlite
        DBHelper helper = new DBHelper(mContext);
        SQLiteDatabase database = helper.getReadableDatabase();

        ContentValues values = new ContentValues();
        values.put("_id", "0");

        database.delete("tblConfirmedJobs", "_id = ? ", new String[]{jobID});
        database.close();

        this.notifyDataSetChanged();
    }

    /**
     * Cancels the job in theJobID on behalf of theEditor through the CancelScheduledJob SOAP call;
     * both fields must be set by the delete handler before this runs.
     */
    public class CancelJobTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... theParams) {

            // Stays null when the call throws, which onPostExecute handles in its catch block.
            String result = null;

            ConnProperties conProp = new ConnProperties();

            //Create request
            SoapObject request = new SoapObject(conProp.NAMESPACE, METHOD_NAME);

            request.addProperty("editor", theEditor);
            request.addProperty("jobID", theJobID);

            //Create envelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            // dotNet tells ksoap2 to format the request the way a .NET service expects; the
            // envelope uses SOAP 1.1.
            envelope.dotNet = true;

            //Invoke web service
            try {

                // The transport timeout is in milliseconds, so this waits up to 100 seconds.
                HttpTransportSE androidHttpTransport = new HttpTransportSE(conProp.URL, 100000);
                androidHttpTransport.call(Reg_SOAP_ACTION, envelope);

                // Get the response
                result = envelope.getResponse().toString();

                if (result == null) {
                    Log.d("conn_error", "Result is NULL");
                }

            } catch (Exception e) { // Important. Catch exception, don't just let the app crash.
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            try {

                // The response is matched by substring, checked for "1" before "3", so a reply
                // such as "13" counts as success; on success the local job row is deleted and the
                // user is told the other party was notified.
                if (result.contains("1")) {
                    deleteScheduledJob(theJobID);

                    Toast toast = Toast.makeText(mContext, "Job successfully Cancelled! The other party has been notified.", Toast.LENGTH_LONG);
                    toast.show();

                } else if (result.contains("3")) {

                    // A reply containing "3" but not "1" is reported as a server error; any other
                    // reply shows nothing to the user and is only logged.
                    Toast toast = Toast.makeText(mContext, "An error occured at the server, please try again.", Toast.LENGTH_LONG);
                    toast.show();
                }

                Log.i("Connection", result);
            } catch (Exception err) {

                // A null result from a failed call throws inside the try, so network failures end
                // here with the connection error message.
                Toast toast = Toast.makeText(mContext, "Error connecting to the server, please try again.", Toast.LENGTH_LONG);
                toast.show();
            }
        }

    }

    /**
     * Classifies a "yyyy-MM-dd HH:mm" time as "today" when it falls later on today's date, "past"
     * when it is before now, and "normal" otherwise; unparseable input stays "normal".
     */
    public String determineCellType(String cellTimeString) {
        String theType = "normal";

        try {

            DateTime dateTime = new DateTime();
            // Parsed and compared in the device's default time zone, the same one used for the
            // current moment.
            DateTime cellDate = DateTime.parse(cellTimeString, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm"));

            DateTimeFormatter dtfOut = DateTimeFormat.forPattern("yyyy-MM-dd");
            String todayDateString = dtfOut.print(dateTime);

            // Only the date parts are compared, so with now at 10:00 a time of 15:00 the same day
            // is "today", while 09:00 the same day becomes "past".
            if (todayDateString.equals(dtfOut.print(cellDate).trim())) {
                theType = "today";
                if (cellDate.isBeforeNow() == true) {
                    theType = "past";
                }

            } else {
                // Other days are split only by whether the moment has passed: yesterday is "past",
                // tomorrow "normal".
                if (cellDate.isBeforeNow() == true) {
                    theType = "past";
                } else {
                    theType = "normal";
                }
            }

        } catch (Exception e) {
        }

        return theType;
    }

    /**
     * Treats the alarm as sounding one hour before the job and returns true once that moment has
     * arrived or passed; a job at 14:00 returns true from 13:00 onward.
     */
    public boolean isNowAfterAlarmWentOff(String alarmTime) {

        // Unlike determineCellType, a bad time string throws here; getView catches it and sets no
        // alarm.
        DateTime alarm = DateTime.parse(alarmTime, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm"));
        alarm = alarm.minusHours(1);
        return !alarm.isAfterNow();
    }
}
