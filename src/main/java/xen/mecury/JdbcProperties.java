/*
 * Settings holder Xen passes to XPool.set(); className selects the pool implementation.
 */
package xen.mecury;

public class JdbcProperties
{
	public String logId;
	public String className;
	public String poolName;

	public String driverName;
	public String urlName;

	public String userName;
	public String password;

	public int initialCount;
	public int maxCount;

	public int use_time;

	public String validationQuery;
}
