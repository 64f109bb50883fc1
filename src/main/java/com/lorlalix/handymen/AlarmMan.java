package com.lorlalix.handymen;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Reminders for scheduled jobs: one alarm per job ID, going off an hour before the job's time.
 * AlarmReceiver shows the reminder. Setting a job's alarm again replaces it.
 */
public class AlarmMan {

	Context mContext;

	public AlarmMan(Context context) {
		mContext = context;
	}

	/**
	 * javaTime is the job's time as "yyyy-MM-dd HH:mm".
	 */
	public void setAlarm(String javaTime, String jobID) {
		DateTime jobTime = DateTime.parse(javaTime, DateTimeFormat.forPattern("yyyy-MM-dd HH:mm"));

		Intent intent = new Intent(mContext, AlarmReceiver.class);
		intent.putExtra("jobID", jobID);
		intent.putExtra("javaTime", javaTime);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, jobID.hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, jobTime.minusHours(1).getMillis(), pendingIntent);
	}

	public void cancelAlarm(String jobID) {
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, jobID.hashCode(),
				new Intent(mContext, AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE);
		if (pendingIntent != null) {
			AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			pendingIntent.cancel();
		}
	}

	public boolean isAlarmActive(String jobID) {
		return PendingIntent.getBroadcast(mContext, jobID.hashCode(), new Intent(mContext, AlarmReceiver.class),
				PendingIntent.FLAG_NO_CREATE) != null;
	}
}
