/*
 * Schedules and handles AlarmManager broadcasts that keep a background service running.
 * AlarmReceiver gets two kinds of alarm intents: ones carrying the boolean extra MMBoot_Bump,
 * which only re-arm a one-shot 30-second alarm, and plain ones, which start CoreService. The
 * one-shot alarm uses request code 1 and the repeating alarm uses request code 0, so the two
 * PendingIntents stay distinct and stopBumper and stopAwaker can cancel them separately.
 */
package com.dordania.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dordania.utils.WZLog;

public class DordaniaReceivers {

    /*获取后台任务的系统服务，通过AlarmManager接收延迟启动请求，就启动CoreSerivce服务*/
    public static class AlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The loop body breaks on its first pass in every branch, so it works as a single
            // if/else chain: a bump intent re-arms the bump alarm and nothing else, while any
            // other intent tries to start the service and cancels the repeating alarm if that
            // reports failure.
            while (true) {
                if ( intent.getBooleanExtra("MMBoot_Bump", false) ) {
                    resetBumper(context);
                    break;
                }

                if (startCoreService(context)) {
                    break;
                } else {
                    stopAwaker(context);
                    break;
                }
            }
        }

        public boolean startCoreService(Context context) {
            /*服务启动正常*/
            Intent intent = new Intent(context, CoreService.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startService(intent);
            return true;
        }

        /*通过AlarmManager--30秒后再次发送Bump广播*/
        public static void resetBumper(Context context) {
            // 30000 ms, so the alarm fires 30 seconds after the current wall-clock time.
            long interval = 30000;
            AlarmManager am = (AlarmManager) (context
                    .getSystemService(Context.ALARM_SERVICE));

            if (am != null) {
                // FLAG_CANCEL_CURRENT replaces any earlier pending bump intent with request code
                // 1, so repeated calls leave one pending alarm instead of stacking several.
                PendingIntent pi = PendingIntent.getBroadcast(
                        (Context) context,
                        1,
                        new Intent(context, (Class<?>) AlarmReceiver.class)
                                .putExtra("MMBoot_Bump", true),
                        PendingIntent.FLAG_CANCEL_CURRENT);
                // set() fires once; the chain keeps going only because onReceive calls resetBumper
                // again for each bump broadcast, and RTC_WAKEUP wakes the device for it.
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pi);
            }
        }

        public static void stopBumper(Context context) {
            AlarmManager am = (AlarmManager) (context
                    .getSystemService(Context.ALARM_SERVICE));

            if (am != null) {
                // FLAG_NO_CREATE finds the alarm only if this intent matches the one built in
                // resetBumper (same receiver class, request code 1); intent matching ignores
                // extras, so the request code is what separates it from the keepAwaker intent.
                PendingIntent pi = PendingIntent.getBroadcast(
                        (Context) context,
                        1,
                        new Intent(context, (Class<?>) AlarmReceiver.class)
                                .putExtra("MMBoot_Bump", true),
                        PendingIntent.FLAG_NO_CREATE);

                // A null result means no bump alarm is pending, so there is nothing to cancel.
                if (pi != null) {
                    am.cancel(pi);
                    pi.cancel();
                }
            }
        }

        public static void keepAwaker(Context context) {
            WZLog.e("AlarmReceiver", "keep awaker , null am");
            int interval = 30000;
            AlarmManager am = (AlarmManager) (context.getSystemService(Context.ALARM_SERVICE));
            if (am != null) {
                // Request code 0 and no MMBoot_Bump extra, so each firing takes the service-start
                // branch of onReceive.
                PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                        new Intent(context, AlarmReceiver.class),
                        PendingIntent.FLAG_CANCEL_CURRENT);
                // First firing 30 s from now, then every 30 s until stopAwaker cancels it.
                am.setRepeating(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + interval, interval, pi);
            }
        }

        public static void stopAwaker(Context context) {

            WZLog.d("AlarmReceiver", "stop awaker, null am");
            AlarmManager am = (AlarmManager) (context
                    .getSystemService(Context.ALARM_SERVICE));
            if (am == null) {
                WZLog.e("AlarmReceiver", "keep awaker failed, null am");
            }

            // Looks up the request-code-0 intent created by keepAwaker without creating a new one.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                    new Intent(context, AlarmReceiver.class),
                    PendingIntent.FLAG_NO_CREATE);

            if (pi == null) {
                WZLog.e("AlarmReceiver", "keep awaker failed, null am");
            } else {
                am.cancel(pi);
                pi.cancel();
            }

        }
    }

}
