/*
 * Wraps a real JDBC connection so that a pool can lend it out repeatedly. Every standard
 * Connection method except close() goes through real(). That means it runs on the driver's
 * connection only while the isValid flag is set. close() only marks the wrapper idle, while exit()
 * and createRealStatement() reach the real connection directly. The public fields isIdle, isValid
 * and use_time are the state that the pool reads and writes.
 */
package xen.mecury;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Pooled wrapper of a real connection: close() gives it back to its JdbcPool, and once refresh()
 * has flagged it invalid every other call throws XenException.
 */
public class XConnection implements Connection
{
	/**
	 * The driver's connection; close() never closes it, and only exit() does.
	 */
	protected Connection con;

	/**
	 * Set by close(); nothing in this class clears it.
	 */
	public boolean isIdle;
	/**
	 * Java starts it as false and the constructor does not set it, so every delegating method
	 * throws until this flag is set to true.
	 */
	public boolean isValid;

	/**
	 * Time in milliseconds at which getConnection() handed it out.
	 */
	public long use_time;

	/**
	 * Leaves isIdle and isValid false and use_time at 0.
	 */
	public XConnection(Connection con)
	{
		this.con = con;
	}

	/**
	 * The real connection, or XenException once refresh() has closed it under its holder.
	 */
	protected Connection real() throws SQLException
	{
		// Because every delegating method calls this first, one flag blocks the whole Connection
		// interface at once.
		if (!this.isValid) throw new XenException();
		return this.con;
	}

	/**
	 * Closes the real connection and returns this wrapper for the pool to remove.
	 */
	public XConnection exit()
	{
		// Errors from closing are dropped, so exit() always returns this and never throws, even if
		// the connection is already closed.
		try
		{
			this.con.close();
		}
		catch (Exception ignore)
		{
		}

		return this;
	}

	/**
	 * Statement of the real connection, for the validationQuery of refresh().
	 */
	public Statement createRealStatement() throws SQLException
	{
		// Unlike createStatement(), this skips real(), so it still works when isValid is false.
		return this.con.createStatement();
	}

	/**
	 * Gives the connection back to its pool; the real connection stays open.
	 */
	public void close() throws SQLException
	{
		// The real connection and any statements or result sets made through it stay open. After
		// close(), isClosed() still reports the real connection, usually false.
		this.isIdle = true;
	}

	/**
	 * Goes through clientInfo() rather than real() so that a rejection arrives as the exception
	 * type this method is allowed to throw.
	 */
	public void setClientInfo(String name, String value) throws SQLClientInfoException
	{
		clientInfo().setClientInfo(name, value);
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException
	{
		clientInfo().setClientInfo(properties);
	}

	/**
	 * real() for setClientInfo, whose contract allows only SQLClientInfoException.
	 */
	protected Connection clientInfo() throws SQLClientInfoException
	{
		try
		{
			return real();
		}
		catch (SQLException e)
		{
			// The original SQLException, including XenException when the flag is off, becomes the
			// cause. The failed-properties map is null.
			throw new SQLClientInfoException(null, e);
		}
	}

	/**
	 * Statements come from the real connection, so they stay usable after the wrapper's close()
	 * and do not refer back to this wrapper.
	 */
	public Statement createStatement() throws SQLException
	{
		return real().createStatement();
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		return real().prepareStatement(sql);
	}

	public CallableStatement prepareCall(String sql) throws SQLException
	{
		return real().prepareCall(sql);
	}

	public String nativeSQL(String sql) throws SQLException
	{
		return real().nativeSQL(sql);
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException
	{
		real().setAutoCommit(autoCommit);
	}

	public boolean getAutoCommit() throws SQLException
	{
		return real().getAutoCommit();
	}

	public void commit() throws SQLException
	{
		real().commit();
	}

	public void rollback() throws SQLException
	{
		real().rollback();
	}

	/**
	 * On an invalid wrapper this throws instead of returning true, so callers cannot use it to
	 * test validity.
	 */
	public boolean isClosed() throws SQLException
	{
		return real().isClosed();
	}

	public DatabaseMetaData getMetaData() throws SQLException
	{
		return real().getMetaData();
	}

	public void setReadOnly(boolean readOnly) throws SQLException
	{
		real().setReadOnly(readOnly);
	}

	public boolean isReadOnly() throws SQLException
	{
		return real().isReadOnly();
	}

	public void setCatalog(String catalog) throws SQLException
	{
		real().setCatalog(catalog);
	}

	public String getCatalog() throws SQLException
	{
		return real().getCatalog();
	}

	public void setTransactionIsolation(int level) throws SQLException
	{
		real().setTransactionIsolation(level);
	}

	public int getTransactionIsolation() throws SQLException
	{
		return real().getTransactionIsolation();
	}

	public SQLWarning getWarnings() throws SQLException
	{
		return real().getWarnings();
	}

	public void clearWarnings() throws SQLException
	{
		real().clearWarnings();
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return real().createStatement(resultSetType, resultSetConcurrency);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return real().prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return real().prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	public Map<String, Class<?>> getTypeMap() throws SQLException
	{
		return real().getTypeMap();
	}

	public void setTypeMap(Map<String, Class<?>> map) throws SQLException
	{
		real().setTypeMap(map);
	}

	public void setHoldability(int holdability) throws SQLException
	{
		real().setHoldability(holdability);
	}

	public int getHoldability() throws SQLException
	{
		return real().getHoldability();
	}

	public Savepoint setSavepoint() throws SQLException
	{
		return real().setSavepoint();
	}

	public Savepoint setSavepoint(String name) throws SQLException
	{
		return real().setSavepoint(name);
	}

	public void rollback(Savepoint savepoint) throws SQLException
	{
		real().rollback(savepoint);
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException
	{
		real().releaseSavepoint(savepoint);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		return real().createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		return real().prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		return real().prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
	{
		return real().prepareStatement(sql, autoGeneratedKeys);
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
	{
		return real().prepareStatement(sql, columnIndexes);
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
	{
		return real().prepareStatement(sql, columnNames);
	}

	public Clob createClob() throws SQLException
	{
		return real().createClob();
	}

	public Blob createBlob() throws SQLException
	{
		return real().createBlob();
	}

	public NClob createNClob() throws SQLException
	{
		return real().createNClob();
	}

	public SQLXML createSQLXML() throws SQLException
	{
		return real().createSQLXML();
	}

	/**
	 * Asks the driver with the given timeout. This is separate from the isValid field, which must
	 * already be true for the question to be asked.
	 */
	public boolean isValid(int timeout) throws SQLException
	{
		return real().isValid(timeout);
	}

	public String getClientInfo(String name) throws SQLException
	{
		return real().getClientInfo(name);
	}

	public Properties getClientInfo() throws SQLException
	{
		return real().getClientInfo();
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{
		return real().createArrayOf(typeName, elements);
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException
	{
		return real().createStruct(typeName, attributes);
	}

	public void setSchema(String schema) throws SQLException
	{
		real().setSchema(schema);
	}

	public String getSchema() throws SQLException
	{
		return real().getSchema();
	}

	/**
	 * Aborts the real connection itself, while the wrapper's isIdle and isValid flags stay
	 * unchanged.
	 */
	public void abort(Executor executor) throws SQLException
	{
		real().abort(executor);
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
	{
		real().setNetworkTimeout(executor, milliseconds);
	}

	public int getNetworkTimeout() throws SQLException
	{
		return real().getNetworkTimeout();
	}

	/**
	 * Unwrapping is answered by the driver's object, so asking for Connection yields the real
	 * connection and not this wrapper.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		return real().unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return real().isWrapperFor(iface);
	}
}
