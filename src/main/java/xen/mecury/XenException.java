/*
 * SQLException carrying a fixed message about a connection cleaned up during pool refresh; the
 * package-private constructor limits creation to xen.mecury.
 */
package xen.mecury;

import java.sql.SQLException;

public class XenException extends SQLException
{
	private static final String msg = "XenException:: mecury.xen throw Exception [extends SQLException]\n" + "This exception was caused by cleaning up an invalid DB Connection in the process of validating JDBC Connection ( DB Pool refresh() ) in mercury.xen";

	XenException()
	{
		super(XenException.msg);
	}
}
