/*
 * Contract Xen drives: set() once, refresh() periodically, getConnection() per caller.
 */
package xen.mecury;

import java.sql.Connection;

public interface XPool
{
	XPool set(JdbcProperties params) throws Exception;

	void refresh();

	Connection getConnection() throws Exception;
}
