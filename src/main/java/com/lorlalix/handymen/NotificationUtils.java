package com.lorlalix.handymen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Shows a push as notification 100. Tapping it opens the given intent (MainActivity), which
 * reads "toShow" for the page to open and "isAppActive". Each notification also raises the total
 * count on the launcher badge.
 */
public class NotificationUtils {

	Context mContext;

	public NotificationUtils(Context context) {
		mContext = context;
	}

	public void showNotificationMessage(String title, String message, String todo, Intent intent, String userType) {
		// The page of MainActivity the push is about
		String toShow = "main";
		if (todo.equals("job") || todo.contains("result") || todo.contains("issue")) {
			toShow = "job";
		} else if (todo.endsWith("schedule") || todo.endsWith("edit")) {
			toShow = "schedule";
		}
		intent.putExtra("toShow", toShow);
		intent.putExtra("isAppActive", "no");

		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(pendingIntent)
				.setDefaults(Notification.DEFAULT_ALL)
				.setAutoCancel(true);

		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(100, builder.build());

		GlobalVariables gv = new GlobalVariables(mContext);
		gv.totalNotifCountInc(1);
		ShortcutBadger.applyCount(mContext, GlobalVariables.totalNotifCount());
	}
}
