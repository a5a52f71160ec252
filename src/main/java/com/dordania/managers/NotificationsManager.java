/*
 * Posts a single status-bar notification that opens FragmentActivityMain, and cancels all
 * notifications; both entry points are static and keep no state between calls.
 */
package com.dordania.managers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dordania.R;
import com.dordania.views.activitys.FragmentActivityMain;

public class NotificationsManager extends BaseManager {

	
	
	/**
	 * Passes an empty title and id 0, so the title falls back to the app name and each call
	 * replaces the previous id-0 notification.
	 */
	public static void createNotifyManager(Context context, String name, String content) {
		createNotifyManager(context, "", name, content, 0);
	}
	
	
	public static void createNotifyManager(Context context,String title,String name, String content, int id) {
		NotificationManager mNotificationManager;
		String ns = Context.NOTIFICATION_SERVICE;
		mNotificationManager = (NotificationManager) context
				.getSystemService(ns);

		int icon = R.drawable.notification_icon;
		CharSequence tickerText = "您收到一条新消息";
		// The ticker becomes name:content, e.g. name Team and content hello give Team:hello; when
		// both are empty the fixed default stays.
		StringBuilder tickerTxtBuilder = new StringBuilder();
		if(!TextUtils.isEmpty(name)){
			tickerTxtBuilder.append(name);
			tickerTxtBuilder.append(":");
		}
		if(!TextUtils.isEmpty(content)){
			tickerTxtBuilder.append(content);
		}
		if(tickerTxtBuilder.length() > 0){
			tickerText = tickerTxtBuilder.toString();
		}
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);

		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		String notifyTitle = title;
		
		if(TextUtils.isEmpty(notifyTitle)){
			notifyTitle = context.getResources().getString(R.string.app_name);
		}
		
		Intent notificationIntent = new Intent(context,
				FragmentActivityMain.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		// The ticker text doubles as the body text under the title.
		notification.setLatestEventInfo(context, notifyTitle, tickerText,
				contentIntent);

		// Posting with an id that is already shown replaces that notification instead of adding
		// another.
		mNotificationManager.notify(id, notification);
	}
	
	public static void clearAllNotifys(Context context) {

		NotificationManager mNotificationManager;
		String ns = Context.NOTIFICATION_SERVICE;
		mNotificationManager = (NotificationManager) context
				.getSystemService(ns);

		mNotificationManager.cancelAll();
	}
}
