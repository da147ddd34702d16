/*
 * Stand-in for the mecury framework's TimeUtil, which is not published.
 */
package mecury.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil
{
	/**
	 * The current time in the given SimpleDateFormat pattern.
	 */
	public static String timeStamp(String pattern)
	{
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
