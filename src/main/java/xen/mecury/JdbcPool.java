/*
 * Abstract connection pool over DriverManager. set() copies settings from JdbcProperties, loads
 * the driver and opens initialCount connections. getConnection() hands out the first idle
 * XConnection or grows the pool up to maxCount. refresh() removes connections borrowed longer than
 * use_time, drops those failing validationQuery, then shrinks or refills toward initialCount. All
 * three share the pool Vector, which set() creates, so set() must run first; the other two are
 * synchronized on the instance.
 */
package xen.mecury;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

import mecury.log.Log;

public abstract class JdbcPool implements XPool
{
	protected String poolName;
	public String driverName;
	public String urlName;
	public String userName;
	public String password;

	public int initialCount;
	public int maxCount;

	/**
	 * Milliseconds a connection may stay borrowed before refresh() closes and removes it; set()
	 * overwrites this with params.use_time, so a 0 there makes any borrowed connection removable
	 * at the next refresh.
	 */
	public int use_time = 3 * 60 * 1000;
	public int nonVaild_time = 3 * 60 * 1000;

	/**
	 * Null or empty skips the validation pass in refresh().
	 */
	public String validationQuery;

	/**
	 * Holds both idle and borrowed connections; only the isIdle flag tells them apart.
	 */
	protected Vector<XConnection> pool;

	protected String logId;

	public XPool set(JdbcProperties params) throws Exception
	{
		this.poolName = params.poolName;

		this.driverName = params.driverName;
		this.urlName = params.urlName;

		this.userName = params.userName;
		this.password = params.password;

		this.initialCount = params.initialCount;
		this.maxCount = params.maxCount;

		this.use_time = params.use_time;

		this.validationQuery = params.validationQuery;

		this.pool = new Vector<XConnection>();

		this.logId = params.logId;

		// Loading the driver class before any connection opens makes a missing driver fail set()
		// with nothing to clean up.
		Class.forName(this.driverName);
		// Initial connections open eagerly, and any single failure closes those opened before it and
		// makes set() throw.
		try
		{
			for (int i = 0; i < this.initialCount; i++) this.pool.add(createCon());
		}
		catch (Exception e)
		{
			for (XConnection con : this.pool) con.exit();
			throw e;
		}

		return this;
	}

	/**
	 * Opens a connection with the stored URL and credentials and marks it idle and valid; Errors
	 * and other non-Exception throwables are wrapped so callers only handle Exception.
	 */
	protected XConnection createCon() throws Exception
	{
		XConnection con = null;

		try
		{
			con = new XConnection(DriverManager.getConnection(this.urlName, this.userName, this.password));
			con.isIdle = true;
			con.isValid = true;

			return con;
		}
		catch (Exception e)
		{
			if (con != null) con.exit();

			throw e;
		}
		catch (Throwable e)
		{
			if (con != null) con.exit();

			throw new Exception(e);
		}
	}

	/**
	 * Scans in order and returns the first idle entry, stamping use_time for refresh()'s timeout
	 * check and resetting auto-commit so a previous borrower's setting does not carry over.
	 */
	public synchronized Connection getConnection() throws Exception
	{
		for (int index = 0; index < this.pool.size(); index++)
		{
			XConnection con = this.pool.get(index);

			if (con.isIdle)
			{
				con.use_time = System.currentTimeMillis();
				con.isIdle = false;
				con.setAutoCommit(true);

				return con;
			}
		}

		// With no idle connection, the pool grows only below maxCount; at maxCount the full state
		// is logged and a plain Exception thrown.
		if (this.pool.size() < this.maxCount)
		{
			// Below initialCount, refills up to initialCount and ignores single open failures, but
			// throws the last one if none opened; for example 2 of 5 means 3 attempts.
			if (0 > this.pool.size() - this.initialCount) // 현재 풀의 사이즈와 기본 설정된 초기값(길이)을 비교
			{
				int loopCount = this.initialCount - this.pool.size();

				for (int index = 0; index < loopCount; index++)

					try
					{
						this.pool.add(createCon());
					}
					catch (Exception e)
					{
						// Throws only on the last attempt and only if the size still equals its
						// value before the loop, meaning every attempt failed.
						if (index == loopCount - 1 && this.pool.size() == this.initialCount - loopCount) throw e;
					}
			}
			else // 기본 길이 이상이 되어있다면 한번만 증가한다
				this.pool.add(createCon());

			Log.info(this.logId, "XPool[" + this.poolName + "] increase, total size is[" + this.pool.size() + "]");

			// At least one connection was added, so this recursion hands it out.
			return getConnection();
		}
		else
		{
			Exception e = new Exception();
			Log.err(this.logId, "XPool[" + this.poolName + "] : is full" + "\n\t" + this.toString(), e);

			throw e;
		}
	}

	public synchronized void refresh()
	{
		StringBuffer msg = new StringBuffer();

		int scaredCnt = 0;
		int waitTimeoutCnt = 0;
		int reduceCnt = 0;
		int increCnt = 0;

		int currentSize = this.pool.size();
		int idleCnt = 0;

		msg.append("\n\t\t> Pool Info : Pool name [" + this.poolName + "] Pool Init size[" + this.initialCount + "] is Wait time reset [" + (null != this.validationQuery) + "]\n");

		// Enumerates a copy so removing entries from pool inside the loop does not disturb the
		// iteration.
		Enumeration<XConnection> cons = new Vector<XConnection>(this.pool).elements();

		long c_time = System.currentTimeMillis();
		while (cons.hasMoreElements())
		{
			XConnection con = cons.nextElement();

			if (!con.isIdle)
			{
				// With use_time 180000, a connection borrowed 200000 ms ago gives 200000 > 180000,
				// so it is closed and removed although its borrower may still hold it.
				if ((c_time - con.use_time) > this.use_time)
				{
					this.pool.remove(con.exit());
					scaredCnt++;
				}
			}
		}
		currentSize = this.pool.size();

		msg.append("\t\t> scared remove : curruent size[" + currentSize + "] Scared count [" + Integer.toString(scaredCnt) + "]\n");

		if (this.validationQuery != null && !"".equals(this.validationQuery))
		{

			// On removal both i and poolSize step back because the Vector shifts later elements
			// left.
			for (int i = 0, poolSize = this.pool.size(); i < poolSize; i++)
			{
				XConnection con = this.pool.get(i);

				try
				{
					Statement stmt = con.createRealStatement();
					stmt.execute(this.validationQuery);
					stmt.close();
				}
				catch (Exception e)
				{
					con.exit();
					waitTimeoutCnt++;

					// Borrowed connections are flagged invalid before removal; idle ones are
					// simply dropped.
					if (!con.isIdle) con.isValid = false;
					this.pool.remove(con);
					i--;
					poolSize--;
				}
			}
		}
		currentSize = this.pool.size();

		msg.append("\t\t> Reset wait time  : curruent size[" + currentSize + "] validationQuery [" + this.validationQuery + "] Wait_Tiemout count [" + Integer.toString(waitTimeoutCnt) + "]\n");

		// Closes idle connections from the front until size equals initialCount; borrowed ones are
		// kept, so size can stay above it.
		if (this.pool.size() > this.initialCount) // 초기화 사이즈보다 큰 상태
		{
			for (int index = 0; index < this.pool.size(); index++)
			{
				if (0 == this.pool.size() - this.initialCount) break;

				XConnection con = this.pool.get(index);

				if (con.isIdle)
				{
					this.pool.remove(con.exit());
					index--;
					reduceCnt++;
				}
			}
			currentSize = this.pool.size();
			msg.append("\t\t> Initial remove : curruent size[" + currentSize + "] Reduce count [" + Integer.toString(reduceCnt) + "]\n");
		}
		else if (this.pool.size() < this.initialCount) // 초기화 사이즈 보다 작으면 추가한다
		{
			// Open failures are ignored, so increCnt counts attempts, not connections added.
			int loopCount = this.initialCount - this.pool.size();

			for (int index = 0; index < loopCount; index++)
			{
				try
				{
					this.pool.add(createCon());
				}
				catch (Exception ignore)
				{
				}
				increCnt++;
			}

			currentSize = this.pool.size();
			msg.append("\t\t> Initial increment : curruent size[" + currentSize + "] Increment count [" + Integer.toString(increCnt) + "]\n");
		}

		idleCnt = 0;
		for (int i = 0; i < this.pool.size(); i++)
		{
			if (true == this.pool.get(i).isIdle)
			{
				idleCnt++;
			}
		}

		currentSize = this.pool.size();
		msg.append("\t\t> end curruent size[" + currentSize + "] idle size[" + idleCnt + "]\n");

		Log.info(this.logId, msg.toString());
	}
}
