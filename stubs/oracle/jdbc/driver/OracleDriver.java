/*
 * Stand-in for Oracle's JDBC driver, for the tests and local runs only; it is not Oracle's code.
 * Oracle servers can't be had here, so this java.sql.Driver, under the class name DBConn loads,
 * takes DBConn's URL jdbc:oracle:thin:@HOST:PORT:SID and hands on to an H2 TCP server at HOST:PORT
 * (database SID, Oracle mode), with the connecting user's name as the default schema. A proxy adds
 * two things Oracle does that H2 doesn't: closing a connection commits its open work, and DATE
 * columns (TIMESTAMP(0) in H2's Oracle mode) are reported as java.sql.Types.DATE. Savepoints are
 * handed out unwrapped, since H2 takes back only its own.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {
	private static final String PREFIX = "jdbc:oracle:thin:@";

	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String[] hostPortSid = url.substring(PREFIX.length()).split(":");
		String h2Url = "jdbc:h2:tcp://" + hostPortSid[0] + ":" + hostPortSid[1] + "/./" + hostPortSid[2] + ";MODE=Oracle";
		Connection conn = new org.h2.Driver().connect(h2Url, info);
		Statement sm = conn.createStatement();
		try {
			String schema = "\"" + info.getProperty("user").toUpperCase() + "\"";
			sm.execute("create schema if not exists " + schema);
			sm.execute("set schema " + schema);
		} finally {
			sm.close();
		}
		return (Connection) wrap(conn, Connection.class);
	}

	private static Object wrap(final Object target, Class<?> type) {
		return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (target instanceof Connection && "close".equals(method.getName())) {
				Connection conn = (Connection) target;
				if (!conn.isClosed() && !conn.getAutoCommit()) {
					conn.commit();
				}
			}
			Object result;
			try {
				result = method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			if (target instanceof ResultSetMetaData && "getColumnType".equals(method.getName())
					&& (Integer) result == Types.TIMESTAMP && ((ResultSetMetaData) target).getScale((Integer) args[0]) == 0) {
				return Types.DATE;
			}
			Class<?> returnType = method.getReturnType();
			if (result != null && returnType.isInterface() && returnType.getName().startsWith("java.sql.")
				&& returnType != Savepoint.class) {
				return wrap(result, returnType);
			}
			return result;
		});
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
