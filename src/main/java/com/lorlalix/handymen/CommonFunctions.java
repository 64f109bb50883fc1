/*
 * Helper routines for the app's activities: lookups and updates on the local SQLite tables through
 * DBHelper (current user, trades, contacts, confirmed jobs), launchers for overlay fragments, date
 * and file-size formatting, a share chooser, a marquee animation and contact-photo loading. Each
 * database method opens its own DBHelper connection, runs one query or update and closes it before
 * returning, so calls share no connection. The rated mark lives in tblContacts itself: a rated
 * contact's _id carries a trailing "*". The constructor's Context serves the database and
 * content-resolver calls, while the overlay methods cast the Context they are given to a specific
 * activity.
 */
package com.lorlalix.handymen;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class CommonFunctions {
    /**
     * Used for every DBHelper and ContentResolver call in this class; the overlay and share
     * methods use their own Context parameter instead.
     */
    Context mContext;
    public CommonFunctions(Context context)
    {
        mContext=context;
    }

    public String getCurrentDate()
    {
        // Uses the default locale and time zone, so the result is the device's local day, e.g.
        // "07/03/2024" style with day first.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String currentDateandTime = sdf.format(new Date());
        return currentDateandTime;
    }

    public String getUserID()
    {
        // Reads only the first row of tblUserDetails, so the table is expected to hold the single
        // signed-in user; an empty table makes getString fail on the unpositioned cursor.
        DBHelper helper = new DBHelper(mContext);
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor c = database.rawQuery("SELECT * FROM tblUserDetails", null);
        c.moveToFirst();
        String id = c.getString(c.getColumnIndex("userID"));
        c.close();
        database.close();
        // Trimmed because callers compare the ID against other stored strings; a NULL column would
        // make trim throw.
        return id.trim();
    }

    public String getUserType()
    {
        DBHelper helper = new DBHelper(mContext);
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor c = database.rawQuery("SELECT * FROM tblUserDetails", null);
        c.moveToFirst();
        // Same single-row read as getUserID, taking the userType column instead.
        String userType = c.getString(c.getColumnIndex("userType"));
        c.close();
        database.close();
        return userType.trim();
    }

    public String getTradeCode(String tradeName)
    {
        DBHelper helper = new DBHelper(mContext);
        SQLiteDatabase database = helper.getReadableDatabase();
        // The trade name is bound as a parameter rather than concatenated into the SQL.
        Cursor c = database.rawQuery("SELECT * FROM tblTrades WHERE tradeName = ?", new String[]{String.valueOf(tradeName)});
        c.moveToFirst();
        // Unlike the tradeID lookups below, there is no "-" fallback, so the name must match an
        // existing row.
        String tradeCode =  c.getString(c.getColumnIndex("tradeID"));
        c.close();
        database.close();
        return tradeCode;
    }

    public String getTradeTitle(String tradeCode)
    {
        DBHelper helper = new DBHelper(mContext);
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor c = database.rawQuery("SELECT * FROM tblTrades WHERE tradeID = ?", new String[]{String.valueOf(tradeCode)});
        c.moveToFirst();

        // Default returned when no tblTrades row has this tradeID: getString on the empty cursor
        // throws and the catch leaves "-" in place.
        String tradeName = "-";

        try
        {
            tradeName =  c.getString(c.getColumnIndex("tradeName"));
        }
        catch (Exception ex){}

        c.close();
        database.close();
        return tradeName;
    }

    public String getTradeProfession(String tradeCode)
    {
        DBHelper helper = new DBHelper(mContext);
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor c = database.rawQuery("SELECT * FROM tblTrades WHERE tradeID = ?", new String[]{String.valueOf(tradeCode)});
        c.moveToFirst();

        // Same fallback pattern as getTradeTitle: "-" when the tradeID has no row.
        String tradeProfession = "-";

        try
        {
            tradeProfession =  c.getString(c.getColumnIndex("tradeProfession"));
        }
        catch (Exception ex){}

        c.close();
        database.close();
        return tradeProfession;
    }

    public String getTradeJob(String tradeCode)
    {
        DBHelper helper = new DBHelper(mContext);
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor c = database.rawQuery("SELECT * FROM tblTrades WHERE tradeID = ?", new String[]{String.valueOf(tradeCode)});
        c.moveToFirst();

        // Same "-" fallback when the tradeID is not found.
        String jobName = "-";

        try
        {
            jobName =  c.getString(c.getColumnIndex("jobName"));
        }
        catch (Exception ex){}

        c.close();
        database.close();
        return jobName;
    }

    public ArrayList<String> getTradeList()
    {
        DBHelper helper = new DBHelper(mContext);
        SQLiteDatabase database = helper.getReadableDatabase();
        ArrayList<String> jobList = new ArrayList<String>();
        // Sorted by tradeName so the returned list can feed a picker in alphabetical order.
        Cursor c = database.rawQuery("SELECT * FROM tblTrades ORDER BY tradeName", null);
        c.moveToFirst();

        // The do-while reads the first row before any end check, so tblTrades must have at least
        // one row.
        do {
            jobList.add(c.getString(c.getColumnIndex("tradeName")));
            c.moveToNext();
        }   while (!c.isAfterLast());

        c.close();
        database.close();
        return jobList;
    }

    public void showImageViewer(Context mContext)
    {
        // The Context must be a MainActivity; the parameter shadows the mContext field.
        FragmentManager fragmentManager = ((MainActivity) mContext).getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        FragmentImageViewer2 fragImg = new FragmentImageViewer2();
        // Added, not replaced, on top of whatever already sits in relFragChild, under the tag
        // "View".
        fragmentTransaction.add(R.id.relFragChild, fragImg, "View");
        fragmentTransaction.commit();
    }

    public void showErrorLightBox(Context mContext, String theMessage)
    {
        // The Intent carries only the message text and is handed to the fragment's constructor,
        // not started as an activity.
        Intent i = new Intent();
        i.putExtra("theMessage", theMessage);
        // Only valid while an IntroActivity is showing; showMainErrorLightBox is the MainActivity
        // counterpart.
        FragmentManager fragmentManager = ((IntroActivity) mContext).getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        FragmentErrorBox fragError = new FragmentErrorBox(i);
        fragmentTransaction.add(R.id.relLightboxHolder, fragError, "View");
        fragmentTransaction.commit();
    }

    public void showMainErrorLightBox(Context mContext, String theMessage)
    {
        Intent i = new Intent();
        i.putExtra("theMessage", theMessage);
        // Same as showErrorLightBox, but for MainActivity, using the OK-button variant and the
        // relSecondChild container.
        FragmentManager fragmentManager = ((MainActivity) mContext).getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        FragmentErrorBoxWithOK fragError = new FragmentErrorBoxWithOK(i);
        fragmentTransaction.add(R.id.relSecondChild, fragError, "View");
        fragmentTransaction.commit();
    }


    public static String getFileSize(File f) {
        String value = "";
        // Integer division truncates: 500000 bytes gives 488 Kb, and 1536000 bytes gives 1500 KB,
        // which reaches the 1024 threshold and reports 1 Mb.
        long Filesize = f.length()/1024;
        if (Filesize >= 1024) {
            value = Filesize/1024 + " Mb";
        } else {
            value = Filesize + " Kb";
        }
        return value;
    }

    public void showTeamImageViewer(Context mContext, Intent i)
    {
        // The Context must be a MainActivity; the Intent passes the image details through to
        // FragmentTeamImageViewer.
        FragmentManager fragmentManager = ((MainActivity) mContext).getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        FragmentTeamImageViewer fragImg = new FragmentTeamImageViewer(i);
        fragmentTransaction.add(R.id.relFragChild, fragImg, "View");
        fragmentTransaction.commit();
    }

    public String getRealPathFromURI(Uri uri)
    {

        // Two queries: the first reads column 0 of the given document Uri to get its ID, and the
        // second looks that ID up in MediaStore's external images to get the file path.
        Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        String document_id = cursor.getString(0);
        // Keeps only the text after the last colon, e.g. "abc:42" becomes "42"; with no colon the
        // whole string is kept, since lastIndexOf returns -1.
        document_id = document_id.substring(document_id.lastIndexOf(":") + 1);
        cursor.close();

        cursor = mContext.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media._ID + " = ? ", new String[]{document_id}, null);
        cursor.moveToFirst();
        // The DATA column holds the filesystem path of the image row whose _ID matched.
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        cursor.close();
        return path;
    }

    public void tagHandymanAsRated(String handymanID)
    {
        DBHelper helper = new DBHelper(mContext);
        SQLiteDatabase database = helper.getReadableDatabase();

        ContentValues cv = new ContentValues();
        // Marks the contact as rated by appending "*" to its _id, e.g. "17" becomes "17*";
        // isHandymanRated and untagHandymanAsRated depend on this exact suffix.
        cv.put("_id", handymanID + "*");

        // Matches the untagged id only, so calling this twice does not stack a second "*".
        database.update("tblContacts", cv, "_id=?", new String[]{handymanID.trim()});

        database.close();
    }

    public void untagHandymanAsRated(String handymanID)
    {
        DBHelper helper = new DBHelper(mContext);
        SQLiteDatabase database = helper.getReadableDatabase();

        ContentValues cv = new ContentValues();
        // Strips every "*" from the argument, so passing "17" or "17*" both restore "17".
        cv.put("_id", handymanID.replace("*", ""));

        // The WHERE clause adds "*" to the trimmed argument, so callers should pass the bare id;
        // passing "17*" would look for "17**".
        database.update("tblContacts", cv, "_id=?", new String[]{handymanID.trim() + "*"});
        database.close();
    }

    public boolean isHandymanRated(String handymanID)
    {
        DBHelper helper = new DBHelper(mContext);
        SQLiteDatabase database = helper.getReadableDatabase();
        // Rated means a row exists whose _id is the given id followed by "*".
        Cursor c = database.rawQuery("SELECT * FROM tblContacts WHERE _id = ?", new String[]{handymanID + "*"});
        boolean isRated;
        c.moveToFirst();
        if (c.getCount() == 0)
            isRated = false;
        else isRated = true;
        c.close();
        database.close();
        return isRated;
    }

    public boolean isAfterJob(String handymanID)
    {
        DBHelper helper = new DBHelper(mContext);
        SQLiteDatabase database = helper.getReadableDatabase();
        // Also the result when no confirmed job belongs to this handyman, or when the query or
        // date parsing throws.
        boolean isAfter = true;
        try
        {

            // Rows come out oldest first, so the loop's last match, the latest scheduled job for
            // the handyman, decides the result.
            Cursor cursor = database.rawQuery("SELECT * FROM tblConfirmedJobs ORDER BY javaTime ASC", null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast())
            {
                // Columns are read by position (7 for the handyman ID, 16 for the schedule time),
                // so this depends on tblConfirmedJobs' column order.
                String mhandymanID = cursor.getString(7);
                String javaTime = cursor.getString(16);

                if(handymanID.equals(mhandymanID))
                {
                    // Times are stored as "yyyy-MM-dd HH:mm", e.g. "2024-05-01 14:30", and are
                    // parsed in the default time zone.
                    DateTime schedTime = DateTime.parse(javaTime, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm"));
                    if (schedTime.isBeforeNow())
                        isAfter = true;
                    else isAfter = false;
                }
                cursor.moveToNext();
            }
            cursor.close();
            database.close();
        }
        catch (Exception ex)
        {
        }
        return isAfter;
    }

    public void ShareApp(Context mContext)
    {
        // Plain-text ACTION_SEND, so any app that accepts shared text can appear in the chooser.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        Uri.parse("https://play.google.com/store/apps/details?id=com.lorlalix.handymen");

        share.putExtra(Intent.EXTRA_SUBJECT, "Handymen App");
        share.putExtra(Intent.EXTRA_TEXT, "Hey! Check out the Handymen app: \n\nhttps://play.google.com/store/apps/details?id=com.lorlalix.handymen");

        // The chooser lets the user choose the target app on each share.
        mContext.startActivity(Intent.createChooser(share, "Share link!"));
    }


    public static void setMarquee(Context mContext, TextView m_tv)
    {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // Moves the text from one screen width right of its position to one screen width left of
        // it, e.g. on a 1080 px wide screen from +1080 to -1080, so it enters from the right edge
        // and leaves past the left.
        TranslateAnimation m_ta = new TranslateAnimation(dm.widthPixels, -1*dm.widthPixels, 0, 0);
        // 20 seconds per pass with a linear interpolator, giving a constant scroll speed that
        // repeats indefinitely.
        m_ta.setDuration(20000);
        m_ta.setInterpolator(new LinearInterpolator());
        m_ta.setRepeatCount(Animation.INFINITE);
        m_tv.startAnimation(m_ta);
    }

    public void updateContactDetails(String handymanID, String rating, String isER, String isNew)
    {
        try
        {
            DBHelper helper = new DBHelper(mContext);
            SQLiteDatabase database = helper.getReadableDatabase();

            // The same three columns are written to every table below.
            ContentValues cv = new ContentValues();
            cv.put("rating", rating);
            cv.put("isEmergency", isER);
            cv.put("isNew", isNew);


            ContentValues cv2 = new ContentValues();
            cv2.put("rating", rating);

            // Two updates on tblContacts so the new values reach the contact whether or not its
            // _id carries the rated "*" suffix.
            database.update("tblContacts", cv, "_id=?", new String[]{handymanID.trim()});
            database.update("tblContacts", cv, "_id=?", new String[]{handymanID.trim() + "*"});
            // Also copied to this handyman's rows in confirmed jobs and job responses, so those
            // lists show the same rating and flags.
            database.update("tblConfirmedJobs", cv, "handymanID=?", new String[]{handymanID.trim()});
            database.update("tblJobResponses", cv, "handymanID=?", new String[]{handymanID.trim()});

            database.close();
        }
        catch (Exception ex)
        {
            // Failures are only logged; callers get no signal that the update did not happen.
            ex.printStackTrace();
        }
    }

    /**
     * Three requests go into the same ImageView, the avatar drawable serving as placeholder and
     * error image; Picasso keeps the most recent request for a target.
     */
    public static void showContactImage(Context context, ImageView imgView, String url) {

        //Load Image
        Picasso.with(context).load(url.toString())
                .placeholder(R.drawable.avatar)
                .error(R.drawable.avatar)
                .into(imgView);

        //Reload bypassing memory and network caches
        Picasso.with(context).load(url.toString())
                .memoryPolicy(MemoryPolicy.NO_CACHE )
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .error(R.drawable.avatar)
                .into(imgView);

        //Load Image again
        Picasso.with(context).load(url.toString())
                .placeholder(R.drawable.avatar)
                .error(R.drawable.avatar)
                .into(imgView);
    }
}
