/*
 * Tests the pool through the static Xen.getConnection and the pool's own list, using a fresh
 * in-memory H2 database for each pool. start() launches Xen and waits until its thread has
 * refreshed the first pool once. Each test can then call refresh() directly and inspect pool.pool.
 * TestPool records what set() opened and counts refreshes, which awaitRefreshes() waits on using
 * the pool's monitor. Unknown or unbuilt pool names show up as NullPointerException from
 * getConnection.
 */
package xen.mecury;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class XenTest
{
	/**
	 * The caller's pool class; notes what set() opened, and counts refreshes so a test can wait for
	 * the Xen thread's.
	 */
	public static class TestPool extends JdbcPool
	{
		/**
		 * Size of the list right after set(), which is the number of connections opened at start.
		 */
		int opened;
		/**
		 * Read and waited on under the pool's monitor in awaitRefreshes().
		 */
		int refreshes;

		@Override
		public XPool set(JdbcProperties params) throws Exception
		{
			super.set(params);
			this.opened = this.pool.size();
			return this;
		}

		@Override
		public synchronized void refresh()
		{
			super.refresh();
			this.refreshes++;
			// Wakes awaitRefreshes() without waiting out its 100 ms poll; it works because
			// refresh() is synchronized on the same object.
			this.notifyAll();
		}
	}

	/**
	 * Counter behind the URLs, so that no two pools, even across tests, share an in-memory
	 * database or its tables.
	 */
	static int db;

	Xen xen = new Xen();

	@AfterEach
	void bye()
	{
		// Runs after each test so that no Xen thread and its pools carry over into the next one.
		this.xen.bye();
	}

	static JdbcProperties props(String poolName, int initialCount, int maxCount)
	{
		JdbcProperties p = new JdbcProperties();
		p.className = TestPool.class.getName();
		p.poolName = poolName;
		p.driverName = "org.h2.Driver";
		p.urlName = "jdbc:h2:mem:t" + db++;
		p.userName = "sa";
		p.password = "";
		p.initialCount = initialCount;
		p.maxCount = maxCount;
		p.use_time = 60000;
		p.validationQuery = "SELECT 1";
		return p;
	}

	static XenContext context(long refreshTime, JdbcProperties... list)
	{
		XenContext context = new XenContext();
		context.refreshTime = refreshTime;
		context.properties = new ArrayList<JdbcProperties>();
		for (JdbcProperties p : list) context.properties.add(p);
		return context;
	}

	/**
	 * Starts Xen with the given pools and returns the first, once the Xen thread has refreshed it.
	 */
	TestPool start(long refreshTime, JdbcProperties... list) throws Exception
	{
		this.xen.hello(context(refreshTime, list));
		// The cast holds because props() names TestPool as className.
		TestPool pool = (TestPool) this.xen.getPool(list[0].poolName);
		awaitRefreshes(pool, 1);
		return pool;
	}

	static void awaitRefreshes(TestPool pool, int count) throws InterruptedException
	{
		// Gives up after 5 seconds, checking every 100 ms at most; the assertion then fails
		// instead of the test hanging.
		long end = System.currentTimeMillis() + 5000;
		synchronized (pool)
		{
			while (pool.refreshes < count && System.currentTimeMillis() < end) pool.wait(100);
		}
		assertTrue(pool.refreshes >= count);
	}

	@Test
	void helloStartsEachPoolThatBuildsAndSkipsTheOthers() throws Exception
	{
		JdbcProperties noClass = props("noClass", 1, 1);
		noClass.className = "xen.mecury.NoSuchPool";
		JdbcProperties noDriver = props("noDriver", 1, 1);
		noDriver.driverName = "no.such.Driver";
		// Only the first pool's refresh is awaited, so the two broken entries must not stop Xen
		// from starting.
		TestPool pool = start(0, props("p", 2, 3), noClass, noDriver);
		assertEquals(2, pool.opened);
		assertNull(this.xen.getPool("noClass"));
		// A driver that cannot load leaves no usable pool; getConnection fails the same way as for
		// the unknown name below.
		assertThrows(NullPointerException.class, () -> Xen.getConnection("noDriver"));

		this.xen.bye();
		this.xen = new Xen();
		this.xen.hello(context(0, noDriver));
		// Failure is the same when the broken pool is the only one configured.
		assertThrows(NullPointerException.class, () -> Xen.getConnection("noDriver"));
	}

	@Test
	void getConnectionHandsOutIdleFirstThenGrowsUpToMaxCount() throws Exception
	{
		TestPool pool = start(0, props("p", 2, 3));
		assertSame(pool.pool.get(0), Xen.getConnection("p"));
		assertSame(pool.pool.get(1), Xen.getConnection("p"));
		Connection grown = Xen.getConnection("p");
		assertSame(pool.pool.get(2), grown);
		// With all 3 lent out and maxCount 3 reached, a fourth request throws.
		assertThrows(Exception.class, () -> Xen.getConnection("p"));
		assertEquals(3, pool.pool.size());
		assertThrows(NullPointerException.class, () -> Xen.getConnection("unknown"));

		// Below initialCount with none idle, it refills up to initialCount.
		pool.pool.clear();
		assertNotSame(grown, Xen.getConnection("p"));
		// From an empty list, one call opens 2 connections, which is initialCount, and hands out
		// one of them.
		assertEquals(2, pool.pool.size());

		// If every refill open fails, that failure is thrown.
		pool.pool.clear();
		pool.urlName = "jdbc:no:such";
		// The next open uses the pool's urlName field, so changing it makes every refill fail.
		assertThrows(SQLException.class, () -> Xen.getConnection("p"));
	}

	@Test
	void sqlRunsThroughTheConnectionAndCloseGivesItBack() throws Exception
	{
		start(0, props("p", 1, 1));
		Connection con = Xen.getConnection("p");
		con.setAutoCommit(false);
		con.createStatement().execute("CREATE TABLE t (v INT)");
		PreparedStatement insert = con.prepareStatement("INSERT INTO t VALUES (?)");
		insert.setInt(1, 7);
		insert.executeUpdate();
		con.commit();
		ResultSet rs = con.createStatement().executeQuery("SELECT v FROM t");
		assertTrue(rs.next());
		assertEquals(7, rs.getInt(1));
		con.close();

		Connection again = Xen.getConnection("p");
		assertSame(con, again);
		// After the connection comes back, the test expects auto-commit to be true again, even
		// though it was turned off before.
		assertTrue(again.getAutoCommit());
	}

	@Test
	void xenThreadRefreshesEveryRefreshTime() throws Exception
	{
		// At 200 ms, three refreshes should arrive well within the 5-second wait.
		awaitRefreshes(start(200, props("p", 1, 1)), 3);
	}

	@Test
	void refreshRemovesEveryConnectionBusyLongerThanUseTime() throws Exception
	{
		JdbcProperties p = props("p", 2, 2);
		p.use_time = 50;
		TestPool pool = start(0, p);
		Connection a = Xen.getConnection("p");
		Connection b = Xen.getConnection("p");
		// Sleeping 100 ms puts both loans past the 50 ms use_time.
		Thread.sleep(100);
		pool.refresh();
		assertFalse(pool.pool.contains(a) || pool.pool.contains(b));
		// Both busy connections are removed and closed, then the list is refilled to initialCount,
		// which is 2.
		assertEquals(2, pool.pool.size());
		assertTrue(((XConnection) a).con.isClosed() && ((XConnection) b).con.isClosed());
	}

	@Test
	void failingValidationRemovesConnectionsAndTheHolderGetsXenException() throws Exception
	{
		JdbcProperties p = props("p", 2, 3);
		p.validationQuery = "SELECT * FROM no_such_table";
		TestPool pool = start(0, p);
		Connection busy = Xen.getConnection("p");
		XConnection idle = pool.pool.get(1);
		pool.refresh();
		assertFalse(pool.pool.contains(busy) || pool.pool.contains(idle));
		assertEquals(2, pool.pool.size());
		// The borrower's handle is now flagged invalid, so any call on it throws.
		assertThrows(XenException.class, busy::createStatement);
	}

	@Test
	void refreshClosesTheValidationStatement() throws Exception
	{
		TestPool pool = start(0, props("p", 1, 1));
		Statement[] made = new Statement[1];
		// This wrapper shares the pooled wrapper's real connection and records the statement that
		// refresh() validates with.
		XConnection con = new XConnection(pool.pool.get(0).con)
		{
			@Override
			public Statement createRealStatement() throws SQLException
			{
				return made[0] = super.createRealStatement();
			}
		};
		con.isIdle = true;
		pool.pool.set(0, con);
		pool.refresh();
		assertTrue(made[0].isClosed());
	}

	@Test
	void refreshTrimsIdleSurplusToInitialCountAndKeepsBusyOnes() throws Exception
	{
		TestPool pool = start(0, props("p", 1, 3));
		Connection a = Xen.getConnection("p");
		Xen.getConnection("p");
		Xen.getConnection("p");
		a.close();
		// Trace: there are 3 connections, 2 busy and a idle. Trimming toward initialCount 1 can
		// only drop idle ones, so a goes and 2 remain.
		pool.refresh();
		assertEquals(2, pool.pool.size());
		assertFalse(pool.pool.contains(a));
	}

	@Test
	void byeEndsTheXenThread() throws Exception
	{
		start(0, props("p", 1, 1));
		this.xen.bye();
		// Xen is a Thread, so join() lets the test confirm that bye() really stops it.
		this.xen.join(5000);
		assertFalse(this.xen.isAlive());
		assertThrows(NullPointerException.class, () -> Xen.getConnection("p"));
	}
}
