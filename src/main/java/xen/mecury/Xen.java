/*
 * Registry and maintenance thread for named pools. hello() instantiates each configured className
 * reflectively, configures it and stores it in a static table; a pool whose setup throws is
 * printed and left out. If any pool exists, the object starts itself as a daemon thread and waits
 * until run() signals, then run() refreshes every pool each DB_POOL_REFRESH milliseconds. bye()
 * clears isRun, interrupts the thread and waits for run() to signal its exit before clearing the
 * table.
 */
package xen.mecury;

import java.sql.Connection;
import java.util.Enumeration;
import java.util.Hashtable;

import mecury.log.Log;
import mecury.util.Mecury;
import mecury.util.TimeUtil;

public class Xen extends Thread implements Mecury<XenContext>
{
	protected String logId;

	// PoolRefresh
	protected long DB_POOL_REFRESH = 3600000L;
	
	protected boolean isRun;

	/**
	 * Static so getConnection(String) works without an instance; each hello() replaces it.
	 */
	protected static Hashtable<String, XPool> managers;

	@Override
	public void hello(XenContext context) throws Exception
	{
		managers = null;
		managers = new Hashtable<String, XPool>();

		this.logId = (null == context.logId) ? "mecury.xen" : context.logId;

		if (0 != context.refreshTime) this.DB_POOL_REFRESH = context.refreshTime;

		for (int index = 0; index < context.properties.size(); index++)
		{
			JdbcProperties set = context.properties.get(index);
			set.logId = this.logId;

			try
			{
				managers.put(set.poolName, ((XPool) Class.forName(set.className).newInstance()).set(set));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			Log.info(this.logId, "\t++++++++ xen [" + set.poolName + "]pool create [" + set.className + "]");
		}

		// wait() releases the lock so run() can enter its synchronized notify, making hello()
		// return only once the thread is running.
		if (0 < managers.size()) synchronized (this)
		{
			this.isRun = true;
			setDaemon(true);
			super.start();

			try
			{
				this.wait();
			}
			catch (Exception ignore)
			{
			}
		}
		else
		{
			managers = null;
			Log.info(this.logId, "\t++++++++ xen pool not found\n");
		}
	}

	public void bye()
	{
		try
		{
			if (null != managers && 0 < managers.size())
			{
				synchronized (this)
				{
					this.isRun = false;
					super.interrupt();

					try
					{
						this.wait();
					}
					catch (Exception ignore)
					{
					}
				}

				managers.clear();
				managers = null;

				Log.info(this.logId, "\t++++++++ xen bye\n");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void run()
	{
		Thread.currentThread().setName("t.xen_" + Thread.currentThread().getId());
		// pool maintains logic
		synchronized (this)
		{
			this.notify();
		}

		// Interrupt during sleep ends the loop; any other exception is logged and skips the sleep,
		// so the next refresh cycle starts at once.
		while (this.isRun) try
		{
			Enumeration<String> keys = managers.keys();

			while(keys.hasMoreElements())
			{
				String poolName = keys.nextElement();
				XPool pool = managers.get(poolName);

				Log.info(this.logId, "[" + poolName + "] Pool is refresh now[" + TimeUtil.timeStamp("yyyy-MM-dd HH:mm") + "]");
				pool.refresh();
			}

			Thread.sleep(this.DB_POOL_REFRESH);
		}
		catch (InterruptedException ie)
		{
			break;
		}
		catch (Exception re)
		{
			Log.err(this.logId, "DBPool check err", re);
		}

		synchronized (this)
		{
			this.notify();
		}
	}

	public static Connection getConnection(String poolName) throws Exception
	{
		// An unknown name throws NullPointerException, as does any call when hello() found no
		// pools and left managers null.
		if (!managers.containsKey(poolName)) throw new NullPointerException();
		return managers.get(poolName).getConnection();
	}

	public XPool getPool(String poolName)
	{
		return managers.get(poolName);
	}
}
