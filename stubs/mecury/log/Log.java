/*
 * Stand-in for the mecury framework's Log, which is not published: hands on to java.util.logging.
 */
package mecury.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log
{
	/**
	 * Logs msg at INFO on the Logger named by logId.
	 */
	public static void info(String logId, String msg)
	{
		Logger.getLogger(logId).info(msg);
	}

	/**
	 * Logs msg with its throwable at SEVERE on the Logger named by logId.
	 */
	public static void err(String logId, String msg, Throwable e)
	{
		Logger.getLogger(logId).log(Level.SEVERE, msg, e);
	}
}
