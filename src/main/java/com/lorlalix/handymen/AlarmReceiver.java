package com.lorlalix.handymen;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Shows the reminder that AlarmMan set for a scheduled job, an hour before it. Tapping it opens
 * the app.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String jobID = intent.getStringExtra("jobID");
		String javaTime = intent.getStringExtra("javaTime");

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		PendingIntent pendingIntent = PendingIntent.getActivity(context, jobID.hashCode(), launch,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle("Job reminder")
				.setContentText("You have a job scheduled at " + javaTime.substring(11) + ".")
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(jobID.hashCode(), builder.build());

		// The alarm has gone off, so the job has none left
		new AlarmMan(context).cancelAlarm(jobID);
	}
}
