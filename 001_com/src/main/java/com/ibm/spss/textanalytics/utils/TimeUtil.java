package com.ibm.spss.textanalytics.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

	public static String getCurrentDate() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** Milliseconds since start. */
	public static long getElapsedDuration(Date start) {
		return System.currentTimeMillis() - start.getTime();
	}

	/** The time since start as h:mm:ss.SSS */
	public static String getElapsedTime(Date start) {
		return getElapsedTime(getElapsedDuration(start));
	}

	/** A duration in milliseconds as h:mm:ss.SSS */
	public static String getElapsedTime(long millis) {
		return String.format("%d:%02d:%02d.%03d", millis / 3600000, millis / 60000 % 60, millis / 1000 % 60, millis % 1000);
	}
}
