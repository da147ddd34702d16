package example;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import xen.mecury.JdbcPool;
import xen.mecury.JdbcProperties;
import xen.mecury.Xen;
import xen.mecury.XenContext;

/**
 * A caller of the pool: starts Xen on H2 in memory, uses a connection, gives it back, borrows
 * again, waits for a refresh and stops.
 */
public class Example
{
	/**
	 * The caller's own pool class, named by className.
	 */
	public static class Pool extends JdbcPool
	{
	}

	public static void main(String[] args) throws Exception
	{
		JdbcProperties props = new JdbcProperties();
		// Must name a JdbcPool subclass; Xen builds the pool from this name.
		props.className = Pool.class.getName();
		props.poolName = "example";
		props.driverName = "org.h2.Driver";
		// An H2 in-memory database lasts only while a connection to it is open; the pool keeps its
		// real connections open, so the table survives close().
		props.urlName = "jdbc:h2:mem:example";
		props.userName = "sa";
		props.password = "";
		props.initialCount = 2;
		props.maxCount = 3;
		// A connection held longer than 60 seconds is taken away by a refresh.
		props.use_time = 60 * 1000;
		props.validationQuery = "SELECT 1";

		XenContext context = new XenContext();
		context.logId = "example";
		context.refreshTime = 1000;
		context.properties = new ArrayList<JdbcProperties>();
		context.properties.add(props);

		Xen xen = new Xen();
		xen.hello(context);

		Connection con = Xen.getConnection("example");
		con.createStatement().execute("CREATE TABLE city (id INT PRIMARY KEY, name VARCHAR(40))");
		PreparedStatement insert = con.prepareStatement("INSERT INTO city VALUES (?, ?)");
		String[] names = { "Seoul", "Busan", "Incheon" };
		for (int i = 0; i < names.length; i++)
		{
			insert.setInt(1, i + 1);
			insert.setString(2, names[i]);
			insert.executeUpdate();
		}
		ResultSet rs = con.createStatement().executeQuery("SELECT id, name FROM city ORDER BY id");
		while (rs.next()) System.out.println("row " + rs.getInt(1) + " " + rs.getString(2));
		con.close();

		Connection again = Xen.getConnection("example");
		// Prints true: an idle connection is handed out before a new one is opened.
		System.out.println("borrowed again, the same idle connection: " + (again == con));
		again.close();

		// The Xen thread refreshes at start and then every refreshTime.
		Thread.sleep(1500);
		// The 1500 ms wait exceeds refreshTime, so at least one timed refresh has run by now.
		xen.bye();
	}
}
