/*
 * Checks smaller sync rules, one test each: how the table copy marks failures and skips tables
 * copied the same day, which column types survive the copy, that a failing step stops the later
 * steps, which versions get bug-rate rows, and the return codes of Mailer.send.
 */
package com.icbc.cbms.userdef.synrpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Arrays;

import org.junit.Test;

public class SyncRulesTest extends StandIn {
	/**
	 * System mails are the ones addressed to this receiver.
	 */
	private static final String SYS_MAILS = "select sendmemo from ctp.gmss_sendtable where receiver like '示例用户甲%' order by id";

	@Test
	public void tableCopyMarksFailuresAndSkipsTablesCopiedToday() throws Exception {
		// Registers a table that RPM lacks.
		StandIn.zhcs("insert into rpm_syn_tables (tablename, status, syn_status) values ('RPM_MISSING', 0, 1)");

		Synrpm_controller.main(new String[0]);

		// The missing table ends at syn_status 3, while the nine real tables still copy and reach
		// 0.
		assertEquals(Arrays.asList("RPM_MISSING,3"), StandIn.rows("select tablename, syn_status from rpm_syn_tables where syn_status<>0"));
		assertEquals(Arrays.asList("9"), StandIn.rows("select count(*) from rpm_syn_tables where syn_status=0"));
		assertEquals(Arrays.asList("4"), StandIn.rows("select count(*) from rpm_departments"));
		String sysMails = String.join("\n", StandIn.rows(SYS_MAILS));
		assertTrue(sysMails, sysMails.startsWith("同步RPM_MISSING出错:"));

		// A second run on the same day leaves the new RPM department uncopied, retries the failed
		// table and adds a second system mail.
		StandIn.rpm("insert into rpm_departments values (5, '上海测试部')");
		Synrpm_controller.main(new String[0]);

		assertEquals(Arrays.asList("4"), StandIn.rows("select count(*) from rpm_departments"));
		assertEquals(Arrays.asList("RPM_MISSING,3"), StandIn.rows("select tablename, syn_status from rpm_syn_tables where syn_status<>0"));
		assertEquals(2, StandIn.rows(SYS_MAILS).size());
	}

	@Test
	public void tableCopyKeepsFractionsAndOtherColumnTypes() throws Exception {
		String table = "create table rpm_extra (amount number(12,2), code char(3), stamp timestamp)";
		StandIn.rpm(table, "insert into rpm_extra values (12.34, 'AB', timestamp '2016-01-02 03:04:05.5')");
		StandIn.zhcs(table, "insert into rpm_syn_tables (tablename, status, syn_status) values ('RPM_EXTRA', 0, 1)");

		Synrpm_controller.main(new String[0]);

		// The decimal keeps its fraction, CHAR(3) keeps its padding and the timestamp keeps its
		// half second.
		assertEquals(Arrays.asList("12.34,AB ,2016-01-02 03:04:05.5"), StandIn.rows("select amount, code, stamp from rpm_extra"));
	}

	@Test
	public void failingStepStopsTheRun() throws Exception {
		StandIn.zhcs("drop table ams_version");

		Synrpm_controller.main(new String[0]);

		// Status 3 marks the failed version step and 1 the steps it kept from running; no project
		// is written.
		assertEquals(Arrays.asList("SYN_APPLICATION,1", "SYN_PROJECTINFO,1", "SYN_TABLES,0", "SYN_VERSION,3"),
				StandIn.rows("select step_name, status from rpm_syn_steps order by step_name"));
		assertEquals(Arrays.asList("版本信息同步失败", "更新版本信息出错"), StandIn.rows(SYS_MAILS));
		assertEquals(Arrays.asList("0"), StandIn.rows("select count(*) from ctp_pm_projectinfo"));
	}

	@Test
	public void versionsInRangeGetABugRateRowPerActiveApplication() throws Exception {
		StandIn.rpm("delete from rpm_project", "delete from rpm_project_version",
				"insert into rpm_project_version values ('2008')",
				"insert into rpm_project_version values ('2008A')",
				"insert into rpm_project_version values ('9999年')",
				"insert into rpm_project_version values ('待定')");
		StandIn.zhcs("insert into ctp_pm_application (appl_id, appl_name, status, engname_rpm) values (901, 'F-PAY:支付结算', 0, 'F-PAY')",
				"insert into ctp_pm_application (appl_id, appl_name, status, engname_rpm) values (902, 'F-OLD:旧系统', 1, 'F-OLD')");

		Synrpm_controller.main(new String[0]);

		// Only 2008A and 待定 of these versions are kept, and each gets one bug-rate row per
		// application with status 0, so 901 gets rows but 902 does not.
		assertEquals(Arrays.asList("2008A", "待定"), StandIn.rows("select version_name from ams_version order by 1"));
		// ename is the English name without its F- prefix.
		assertEquals(Arrays.asList("900,2008A,ACCT,账户管理", "900,待定,ACCT,账户管理", "901,2008A,PAY,支付结算", "901,待定,PAY,支付结算"),
				StandIn.rows("select appl_id, version, ename, cname from ams_vapplication order by appl_id, version"));
	}

	@Test
	public void mailerSendCodes() throws Exception {
		try (Connection conn = StandIn.zhcsConnection()) {
			Mailer mailer = new Mailer(conn);
			// send returns -1 without a title, -2 without a receiver, 0 once both are set, -4 for
			// a 201-character title and -5 after close.
			assertEquals(-1, mailer.send("无标题"));
			mailer.setTitle("标题");
			assertEquals(-2, mailer.send("无接收人"));
			mailer.setReceiver("接收人");
			assertEquals(0, mailer.send("正文"));
			mailer.setTitle(new String(new char[201]).replace('\0', '长'));
			assertEquals(-4, mailer.send("标题过长"));
			mailer.close();
			assertEquals(-5, mailer.send("已关闭"));
		}
		// Only the successful send leaves a row, with sender 1 and no send place.
		assertEquals(Arrays.asList("1,null,接收人,标题,正文"), StandIn.rows("select sender, sendplace, receiver, title, sendmemo from ctp.gmss_sendtable"));
	}
}
