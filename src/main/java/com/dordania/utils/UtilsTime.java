package com.dordania.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time helpers: the current time in epoch seconds and short labels for message, post and refresh
 * times.
 */
public class UtilsTime {

	public static int getCurrentTimeInSecond() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	/**
	 * Label for a time in epoch seconds: "HH:mm" today, "昨天" yesterday, "M月d日" this year,
	 * "yyyy年M月d日" before. showTime adds the time of day to the older labels. 0 (no time) has none.
	 */
	public static String getChatTimeDesc(int timeSeconds, boolean showTime) {
		if (timeSeconds == 0) {
			return "";
		}
		return timeDesc(timeSeconds * 1000L, showTime, "HH:mm");
	}

	/**
	 * The same labels for a time in milliseconds, with the time of day in the device's 12/24-hour
	 * format.
	 */
	public static String getTimeDesc(Context context, long timeMillis, boolean showTime) {
		return timeDesc(timeMillis, showTime, DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a");
	}

	private static String timeDesc(long timeMillis, boolean showTime, String clock) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(timeMillis);
		String time = new SimpleDateFormat(clock, Locale.getDefault()).format(new Date(timeMillis));

		Calendar yesterday = (Calendar) now.clone();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		String day;
		if (sameDay(now, then)) {
			return time;
		} else if (sameDay(yesterday, then)) {
			day = "昨天";
		} else if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
			day = new SimpleDateFormat("M月d日", Locale.getDefault()).format(new Date(timeMillis));
		} else {
			day = new SimpleDateFormat("yyyy年M月d日", Locale.getDefault()).format(new Date(timeMillis));
		}
		return showTime ? day + " " + time : day;
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
