package com.cydevia.alm.install.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

/**
 * Small string, date and file helpers shared by the editors and the SVN client.
 */
public class Utils
{
	private Utils()
	{
		// do not use outside
	}

	/**
	 * True for null and "".
	 */
	public static boolean empty(String s)
	{
		return s == null || s.length() == 0;
	}

	public static Properties loadProperties(File file) throws IOException
	{
		Properties props = new Properties();
		// The stream is closed in finally, even when load throws.
		InputStream is = new FileInputStream(file);
		try
		{
			props.load(is);
		}
		finally
		{
			is.close();
		}
		return props;
	}

	/**
	 * Moves date forward by as many whole days as have passed from compareDate until today (back
	 * when compareDate lies in the future), so data dated relative to compareDate becomes dated
	 * relative to today. The time of day is kept. Example: compareDate 10 days ago moves
	 * 2020-01-01 to 2020-01-11.
	 */
	public static Date shiftDate(Date date, Date compareDate)
	{
		ZoneId zone = ZoneId.systemDefault();
		LocalDate from = compareDate.toInstant().atZone(zone).toLocalDate();
		// The day count and the Calendar both use the system zone. Adding days through Calendar
		// keeps the wall-clock time across a daylight-saving change.
		long days = ChronoUnit.DAYS.between(from, LocalDate.now(zone));
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, (int) days);
		return cal.getTime();
	}

	/**
	 * Drops trailing slashes, so a path can be joined with "/": "file:///r/" becomes "file:///r".
	 */
	public static String normalizeUrl(String url)
	{
		// Several slashes are all removed: "a//" becomes "a", and "/" becomes "".
		while (url.endsWith("/"))
		{
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	/**
	 * A repository path relative to the repository root: backslashes become slashes and leading
	 * and trailing slashes are dropped; null gives "". Example: "/a\b/" becomes "a/b".
	 */
	public static String normalizePath(String path)
	{
		if (path == null)
		{
			return "";
		}
		path = path.replace('\\', '/');
		// A path of slashes only, such as "/", gives "".
		while (path.startsWith("/"))
		{
			path = path.substring(1);
		}
		while (path.endsWith("/"))
		{
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}
}
