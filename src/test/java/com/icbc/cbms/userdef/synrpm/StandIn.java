package com.icbc.cbms.userdef.synrpm;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.RunScript;
import org.junit.After;
import org.junit.Before;
import org.h2.tools.Server;

/**
 * Test fixture: an H2 TCP server on port 1521 over a fresh folder, loaded through the Oracle
 * stand-in driver as the README loads it, with one application that ZHCS already holds; started
 * before and stopped after each test of the classes that extend it.
 */
public abstract class StandIn {
	static final String RPM_URL = "jdbc:oracle:thin:@localhost:1521:PIMS";
	static final String ZHCS_URL = "jdbc:oracle:thin:@localhost:1521:orcl";
	private static Server server;

	@Before
	public void start() throws Exception {
		server = Server.createTcpServer("-tcpPort", "1521", "-ifNotExists", "-baseDir",
				Files.createTempDirectory("synrpm").toString()).start();
		load(RPM_URL, "RPM", "<RPM_DB_PASSWORD>", "sql/rpm_tables.sql", "stubs/rpm_sample.sql");
		load(ZHCS_URL, "ctp", "<CTP_TEST_DB_PASSWORD>", "sql/rpm_tables.sql", "sql/zhcs.sql");
		zhcs("insert into ctp_pm_application (appl_id, appl_name, status, engname_rpm, chsname_rpm, test_team)"
				+ " values (900, 'F-ACCT:账户管理', 0, 'F-ACCT', '账户管理', '测试一组')");
		System.setProperty("synrpm.rpmHost", "localhost");
		System.setProperty("synrpm.test", "true");
	}

	@After
	public void stop() {
		server.stop();
	}

	private static void load(String url, String user, String password, String... scripts) throws SQLException {
		for (String script : scripts) {
			RunScript.main("-driver", "oracle.jdbc.driver.OracleDriver", "-url", url, "-user", user,
					"-password", password, "-script", script);
		}
	}

	static Connection zhcsConnection() throws Exception {
		Class.forName("oracle.jdbc.driver.OracleDriver");
		return DriverManager.getConnection(ZHCS_URL, "ctp", "<CTP_TEST_DB_PASSWORD>");
	}

	static void rpm(String... sqls) throws Exception {
		Class.forName("oracle.jdbc.driver.OracleDriver");
		execute(DriverManager.getConnection(RPM_URL, "RPM", "<RPM_DB_PASSWORD>"), sqls);
	}

	static void zhcs(String... sqls) throws Exception {
		execute(zhcsConnection(), sqls);
	}

	private static void execute(Connection conn, String... sqls) throws SQLException {
		try (Statement sm = conn.createStatement()) {
			for (String sql : sqls) {
				sm.execute(sql);
			}
		} finally {
			conn.close();
		}
	}

	/** The ZHCS rows of a query, each as its columns joined by commas, numbers without trailing zeros. */
	static List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection conn = zhcsConnection(); ResultSet rs = conn.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					Object value = rs.getObject(i);
					row.append(i > 1 ? "," : "").append(value instanceof BigDecimal
							? ((BigDecimal) value).stripTrailingZeros().toPlainString() : rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/** Every mail memo queued in ctp.gmss_sendtable, in order. */
	static String mails() throws Exception {
		return String.join("\n", rows("select sendmemo from ctp.gmss_sendtable order by id"));
	}
}
