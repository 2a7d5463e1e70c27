/*
 * A processing step mapping an object array to a result array, optionally given a Connection.
 */
package com.lanvatix.wmutil.datamanagement;

import java.sql.Connection;

public interface DataManagement {
	public Object[] process(Object[] objects) throws Exception;

	public Object[] process(Object[] objects, Connection connection) throws Exception;
}
