/*
 * Input for Xen.hello(): the per-pool JdbcProperties list plus an optional log id and refresh
 * interval, where 0 keeps the default.
 */
package xen.mecury;

import java.util.ArrayList;
import java.util.Hashtable;

public class XenContext extends Hashtable<String, Object>
{
	private static final long serialVersionUID = 1L;

	public static final String POOL_REFRESH_TIME = "pool.refresh.time";

	public String logId;
	public long refreshTime;

	public ArrayList<JdbcProperties> properties;
}
