package com.lorlalix.handymen;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomPushReceiver extends ParsePushBroadcastReceiver {

    private final String TAG = CustomPushReceiver.class.getSimpleName();

    /**
     * Created fresh for each notification shown.
     */
    private NotificationUtils notificationUtils;
    /**
     * Set in onPushReceive before parsePushJson runs; showNotificationMessage copies its extras
     * into the notification's Intent, so it must not be reached first.
     */
    private Intent parseIntent;
    /**
     * Reloaded from the "is_background" extra on every push; the "result" branch can also set it
     * to true to suppress the notification.
     */
    boolean isBackground;
    /**
     * Set on each push before parsing, so the DBHelper calls in parsePushJson use the latest
     * receiver Context.
     */
    Context mContext;

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        super.onPushReceive(context, intent);
        mContext=context;
        if (intent == null)
            return;

        try {
            // The payload arrives as a JSON string under the "com.parse.Data" extra; a malformed
            // string is caught below and the push is dropped after logging.
            JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));

            isBackground = intent.getExtras().getBoolean("is_background");

            Log.e(TAG, "Push received: " + json);

            Log.e(TAG, "App is in background state: " + isBackground);

            parseIntent = intent;

            parsePushJson(context, json);

        } catch (JSONException e) {
            Log.e(TAG, "Push message json exception: " + e.getMessage());
        }
    }

    @Override
    protected void onPushDismiss(Context context, Intent intent) {

        super.onPushDismiss(context, intent);

    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        super.onPushOpen(context, intent);
    }

    private void parsePushJson(Context context, JSONObject json) {
        try {

            String title = json.getString("ntitle");
            String message = json.getString("nmessage");
            String toShow  = json.getString("todo").trim();
            String userType = "U";

            GlobalVariables glv = new GlobalVariables(context);

            // Matched with contains, and the job ID is taken as the text after the first ";", e.g.
            // "issue;42" gives "42".
            if (toShow.contains("issue"))
            {
                userType="U";
                glv.setNotifSender(context, userType);

                String jobID = toShow.split(";")[1].trim();

                ContentValues insertValues = new ContentValues();
                // Flags the user's own broadcast as having no results so the broadcasts list can
                // show that state.
                insertValues.put("issue", "no_results");

                DBHelper helper = new DBHelper(mContext);
                SQLiteDatabase database = helper.getReadableDatabase();
                database.update("tblMyBroadcasts", insertValues, "_id=?", new String[]{jobID});
                database.close();

                try
                {

                    // Tab index 3 of MainActivity holds the broadcasts list; the cast and refresh
                    // are wrapped so a push arriving while MainActivity is not running still
                    // finishes.
                    FragmentBroadcasts frag = (FragmentBroadcasts) ((MainActivity)GlobalVariables.mainContext).getSpecificFragment(3);
                    frag.loadList(GlobalVariables.mainContext);
                    frag.refreshServerData();
                }
                catch (Exception ex){}
            }

            if (toShow.equals("job"))
            {
                userType="H";
                glv.setNotifSender(context, userType);
                // Raises the handyman's new-jobs badge before refreshing tab 2.
                glv.inJobsNotifCountInc(1);

                try
                {
                    FragmentHNotifications fh  = (FragmentHNotifications) ((MainActivity)GlobalVariables.mainContext).getSpecificFragment(2);
                    fh.loadList(GlobalVariables.mainContext);
                    fh.refreshServerData();
                }
                catch (Exception ex){}
            }

            if (toShow.equals("hschedule"))
            {
                // Schedule and edit notices for handymen increment the handyman timeline counter
                // and reload tab 1; the "u" variants do the same for the user timeline.
                glv.hTimelineNotifCountInc(1);
                userType="H";
                glv.setNotifSender(context, "H");

                try
                {
                    FragmentHTimeline frag = (FragmentHTimeline)((MainActivity)GlobalVariables.mainContext).getSpecificFragment(1);
                    frag.loadList(true, false);
                    frag.refreshServerData();
                }
                catch (Exception ex){}
            }

            if (toShow.equals("uschedule"))
            {
                userType="U";
                glv.setNotifSender(context, userType);
                try
                {
                    glv.uTimelineNotifCountInc(1);
                    userType="U";
                    FragmentTimeline frag = (FragmentTimeline)((MainActivity)GlobalVariables.mainContext).getSpecificFragment(1);
                    frag.loadList(true, false);
                    frag.refreshServerData();
                }

                catch (Exception ex){}
            }

            if(toShow.contains("result"))
            {
                userType="U";
                glv.setNotifSender(context, userType);

                // Unlike the "issue" branch, the job ID is not trimmed here.
                String jobID = toShow.split(";")[1];
                String currentPausedJobs = glv.getPausedJobs(context);

                // Results for paused jobs are not notified; the list is matched by whole IDs
                if ((";" + currentPausedJobs).contains(";" + jobID+";"))
                    isBackground=true;
                else glv.broadcastNotifCountInc(1);

                try
                {
                    FragmentBroadcasts frag = (FragmentBroadcasts) ((MainActivity)GlobalVariables.mainContext).getSpecificFragment(3);
                    frag.loadList(GlobalVariables.mainContext);
                    frag.refreshServerData();
                }
                catch (Exception ex){}

                try
                {
                    // Second attempt casts the receiver's own Context instead of the stored main
                    // activity, still refreshing with GlobalVariables.mainContext.
                    FragmentBroadcasts frag = (FragmentBroadcasts) ((MainActivity)context).getSpecificFragment(3);
                    frag.loadList(GlobalVariables.mainContext);
                    frag.refreshServerData();
                }
                catch (Exception ex){}
            }

            if (toShow.equals("hedit"))
            {
                glv.hTimelineNotifCountInc(1);
                userType="H";
                glv.setNotifSender(context, userType);

                try
                {
                    FragmentHTimeline frag = (FragmentHTimeline)((MainActivity)GlobalVariables.mainContext).getSpecificFragment(1);
                    frag.loadList(true, false);
                    frag.refreshServerData();
                }
                catch (Exception ex){}
            }

            if(toShow.equals("uedit"))
            {
                glv.uTimelineNotifCountInc(1);
                userType="U";
                glv.setNotifSender(context, userType);

                try
                {
                    FragmentTimeline frag = (FragmentTimeline) ((MainActivity)GlobalVariables.mainContext).getSpecificFragment(1);
                    frag.loadList(true, false);
                    frag.refreshServerData();
                }
                catch (Exception ex){}
            }

            if(toShow.equals("job_taken"))
            {
                userType="H";
                glv.setNotifSender(context, userType);
                try
                {
                    DBHelper helper = new DBHelper(mContext);
                    SQLiteDatabase database = helper.getReadableDatabase();
                    ContentValues cv = new ContentValues();
                    // The message text carries the taken job's ID; every tblNewJobs row for that
                    // job except those whose _id is "0" gets _id "2".
                    cv.put("_id", "2");
                    database.update("tblNewJobs", cv, "jobID = ? AND _id != ?", new String[]{message.trim(), "0"});
                    database.close();
                    FragmentHNotifications fh  = (FragmentHNotifications) ((MainActivity)GlobalVariables.mainContext).getSpecificFragment(2);
                    fh.loadList(GlobalVariables.mainContext);
                    fh.refreshServerData();
                }
                catch (Exception ex)
                {
                }
            }

            if (!isBackground) {
                if(toShow.equals("job_taken"))
                {
                    Intent resultIntent = new Intent(context, MainActivity.class);
                }
                else
                {
                    Intent resultIntent = new Intent(context, MainActivity.class);
                    showNotificationMessage(context, title, message, toShow, resultIntent, userType);
                    Log.d(TAG, "NOTIFICATION of message: " + message);
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "Push message json exception: " + e.getMessage());
        }
    }

    private void showNotificationMessage(Context context, String title, String message,  String toShow, Intent intent, String userType) {
        try
        {
            GlobalVariables gv = new GlobalVariables();
            // Marks that a notification arrived and refreshes MainActivity's badges; skipped
            // silently when the main activity is unavailable.
            gv.setIsNotification(mContext, true);
            MainActivity ma = (MainActivity) GlobalVariables.mainContext;
            ma.updateNotifTags();
        }

        catch (Exception ex){}

        notificationUtils = new NotificationUtils(context);
        // Copies the original Parse extras so MainActivity can read the push payload when the
        // notification is opened.
        intent.putExtras(parseIntent.getExtras());
        // NEW_TASK is needed to start an activity from a receiver Context, and CLEAR_TASK makes
        // MainActivity the only activity in the new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationUtils.showNotificationMessage(title, message,  toShow, intent, userType);
    }
}
