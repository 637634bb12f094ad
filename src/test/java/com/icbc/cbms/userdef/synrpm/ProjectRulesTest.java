/*
 * Checks the project rules of the sync: long admin reports split over several mails, how a new
 * project's assessment stage picks its points, and how its dates, departments and applications are
 * matched. It also checks that a failing project step undoes only the new projects, and how
 * Synrpm_projectinfo refreshes existing ones. Most tests first change data in RPM through
 * StandIn.rpm, or in ZHCS's copies of the RPM tables through StandIn.zhcs, then run the sync and
 * read ZHCS back.
 */
package com.icbc.cbms.userdef.synrpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class ProjectRulesTest extends StandIn {
	@Test
	public void longReportsGoOutInParts() throws Exception {
		List<String> sqls = new ArrayList<String>();
		for (int i = 10; i < 160; i++) {
			// This adds 150 new applications, ids 10 to 159; with F-LOAN from the sample data, the
			// report counts 151.
			sqls.add("insert into rpm_app values (" + i + ", 'F-B" + i + "', '应用" + i + "', 2, 1, 1)");
		}
		for (int i = 10; i < 50; i++) {
			// The 40-letter tail lengthens each project line so the report cannot fit in one mail;
			// 40 projects plus the two sample ones make 42.
			sqls.add("insert into rpm_project (project_id, project_no, project_name, project_version, pgjd) values (" + i
					+ ", 'P-L" + i + "', '长报告项目" + i + "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx', '待定', '估算')");
			sqls.add("insert into rpm_project_department values (" + i + ", 1, '牵头测试部门')");
		}
		StandIn.rpm(sqls.toArray(new String[0]));

		Synrpm_controller.main(new String[0]);

		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		List<String> appParts = StandIn.rows("select sendmemo from ctp.gmss_sendtable where sendmemo like '%新增应用[151]个%' order by id");
		assertTrue(appParts.size() > 1);
		for (int i = 0; i < appParts.size(); i++) {
			String part = appParts.get(i);
			// Only the first part's header ends in a plain colon; each later one carries (续)
			// before it.
			assertTrue(part, part.startsWith("【" + today + "】新增应用[151]个,具体如下" + (i == 0 ? ":\n" : "(续):\n")));
			// The continuation marker closes every part except the last.
			assertEquals(part, i < appParts.size() - 1, part.endsWith("\n(未完待续)"));
		}
		for (int i = 10; i < 160; i++) {
			assertTrue(String.join("", appParts).contains("新增应用:F-B" + i + " "));
		}

		List<String> projectParts = StandIn.rows("select sendmemo from ctp.gmss_sendtable where sendmemo like '%同步项目信息[42]个%' order by id");
		assertTrue(projectParts.size() > 1);
		StringBuilder report = new StringBuilder();
		for (String part : projectParts) {
			// Stripping the later headers and the markers leaves only the first header plus one
			// line per project, which is why that header is added to the expected list.
			report.append(part.replace("【" + today + "】同步项目信息[42]个,具体如下(续):\n", "").replace("\n(未完待续)", ""));
		}
		List<String> expected = StandIn.rows("select '项目:'||project_name||'   编号:'||task_num||'  内管ID:'||project_id||';' from ctp_pm_projectinfo");
		expected.add("【" + today + "】同步项目信息[42]个,具体如下:");
		List<String> lines = Arrays.asList(report.toString().split("\n"));
		Collections.sort(expected);
		// Both lists are sorted, so order is ignored, but a line that is lost or sent twice still
		// fails.
		Collections.sort(lines);
		assertEquals(expected, lines);
	}

	@Test
	public void newProjectRules() throws Exception {
		// Projects 11 to 15 each take one assessment stage, with function points 10, 11, 12, 13
		// and Delphi points 1, 2, 3, 4 in stage order; project 16 puts quotes into its name and a
		// department's name. App 5 is matched through the ZHCS row added below, while app 4 of
		// project 12 is reported as not found.
		StandIn.rpm("insert into rpm_app values (5, 'NOAPP', '无应用', 1, null, 1)",
				"insert into rpm_project values (11, 'P11', '小型项目', '小型项目', '2012年1月版本', null, '概算', 10, 11, 12, 13, 1, 2, 3, 4)",
				"insert into rpm_project values (12, 'P12', '估算项目', '其他项目', '2012年1月版本', null, '估算', 10, 11, 12, 13, 1, 2, 3, 4)",
				"insert into rpm_project values (13, 'P13', '预算项目', '重点项目', '2012年1月版本', null, '预算', 10, 11, 12, 13, 1, 2, 3, 4)",
				"insert into rpm_project values (14, 'P14', '决算项目', '重点项目', '2012年1月版本', null, '决算', 10, 11, 12, 13, 1, 2, 3, 4)",
				"insert into rpm_project values (15, 'P15', '无阶段项目', '重点项目', '2012年1月版本', null, null, 10, 11, 12, 13, 1, 2, 3, 4)",
				"insert into rpm_project values (16, 'P16', 'O''Neil项目', '重点项目', '2012年1月版本', null, '估算', 10, 11, 12, 13, 1, 2, 3, 4)",
				"insert into rpm_departments values (6, 'O''Neil测试部')",
				"insert into rpm_project_department values (16, 6, '配合测试部门')",
				"insert into rpm_project_department select project_id, 1, '牵头测试部门' from rpm_project where project_id>10",
				"insert into rpm_project_plan values (11, '系统测试', date '2016-03-01', date '2016-03-20')",
				"insert into rpm_project_plan values (11, '测试报告定稿', date '2016-03-21', date '2016-04-01')",
				"insert into rpm_project_plan values (11, '测试报告定稿', date '2016-03-21', date '2016-04-10')",
				"insert into rpm_project_plan values (12, '系统测试', date '2016-03-01', date '2016-03-20')",
				"insert into rpm_project_app values (20, 12, 4, '提交', 1, 1, 1, 1, 0, 0, 0, 0)",
				"insert into rpm_project_app_dept values (20, 2, '开发部门', 100)",
				"insert into rpm_project_app values (21, 13, 5, '提交', 20, 21, 22, 23, 0, 0, 0, 0)",
				"insert into rpm_project_app_dept values (21, 1, '开发部门', 100)");
		StandIn.zhcs("insert into ctp_pm_application (appl_id, appl_name, status, engname_rpm) values (901, 'NOAPP:无应用', 0, 'NOAPP')");

		Synrpm_controller.main(new String[0]);

		// Points follow the stage: 概算 picks the second pair (11, 2), 预算 the third (12, 3), and
		// workpoint is their sum, 11+2 = 13; a null stage falls back to 估算's first pair (10, 1).
		// Of P11's two report-finalising rows, the later end date 2016-04-10 is kept; P12 has
		// none, so its report_date stays null.
		assertEquals(Arrays.asList("P11,概算,11,2,13,2016-03-04,2016-04-10", "P12,估算,10,1,11,2016-03-01,null",
				"P13,预算,12,3,15,null,null", "P14,决算,13,4,17,null,null", "P15,null,10,1,11,null,null", "P16,估算,10,1,11,null,null"),
				StandIn.rows("select task_num, workpoint_sourse, proj_function_fp, proj_delphi_fp, workpoint, to_char(sys_test_begin,'yyyy-mm-dd'),"
						+ " to_char(report_date,'yyyy-mm-dd') from ctp_pm_projectinfo where task_num like 'P1_' order by 1"));
		// Doubled quotes in the inserts come back as single apostrophes, so the names reach ZHCS
		// intact.
		assertEquals(Arrays.asList("O'Neil项目,珠海测试部,1", "O'Neil项目,O'Neil测试部,2"), StandIn.rows("select p.project_name, m.dept, m.type"
				+ " from ctp_pm_projectinfo p join pm_testmanager m on m.project_id=p.project_id where p.task_num='P16' order by m.type"));
		// Only P13's application lands; its ori_fp 22 is the third of 20, 21, 22, 23, matching
		// stage 预算.
		assertEquals(Arrays.asList("P13,NOAPP:无应用,珠海测试部,珠海测试部,22"), StandIn.rows("select p.task_num, a.projappl_name, a.testteam, a.dev_dept, a.ori_fp"
				+ " from ctp_pm_projappl a join ctp_pm_projectinfo p on a.project_id=p.project_id where p.task_num like 'P1_'"));
		String mails = StandIn.mails();
		// ZHCS ids continue from 3 in project order after the two sample projects, so P11 is 3 and
		// P15 is 7.
		assertTrue(mails, mails.contains("编号:P11  内管ID:3;\n匹配到包含多个《测试报告定稿》日期，系统默认取大的日期[2016-04-10]。"));
		assertTrue(mails, mails.contains("编号:P12  内管ID:4;\n未找到应用[A-BASE]\n"));
		assertTrue(mails, mails.contains("编号:P15  内管ID:7;\n评估阶段rpm_pgjd[null]无法匹配,按估算阶段处理"));
	}

	@Test
	public void newProjectErrorUndoesTheNewProjectsAndFailsTheStep() throws Exception {
		// Dropping dptool_sq makes writing a new project fail partway.
		StandIn.zhcs("drop table dptool_sq");

		Synrpm_controller.main(new String[0]);

		// Status 3 marks the failed step and 0 the steps that finished. The earlier version and
		// application work stays (three versions, two applications), while projects, test
		// departments and milestones are all rolled back.
		assertEquals(Arrays.asList("SYN_APPLICATION,0", "SYN_PROJECTINFO,3", "SYN_TABLES,0", "SYN_VERSION,0"),
				StandIn.rows("select step_name, status from rpm_syn_steps order by step_name"));
		assertEquals(Arrays.asList("0,0,0,3,2"), StandIn.rows("select (select count(*) from ctp_pm_projectinfo)||','||(select count(*) from pm_testmanager)"
				+ "||','||(select count(*) from riskms_milestone)||','||(select count(*) from ams_version)||','||(select count(*) from ctp_pm_application) from dual"));
		String mails = StandIn.mails();
		assertTrue(mails, mails.contains("同步项目信息0个.") && mails.contains("更新项目信息出错"));
	}

	@Test
	public void mondayRefreshUpdatesOpenProjectsAndReportsTheRest() throws Exception {
		// The daily sync runs first so the refresh has projects to update; the changes below go to
		// ZHCS's copies of the RPM tables, which the refresh reads.
		Synrpm_controller.main(new String[0]);
		// Row 98 repeats P2015-002 and row 97 has a task number RPM lacks, so both are reported
		// instead of updated.
		StandIn.zhcs("update rpm_project set project_version='2016年版本'", "update rpm_project set project_name='账户改造''二期' where project_id=1",
				"insert into rpm_project_plan values (1, '测试报告定稿', date '2012-02-10', date '2012-02-25')",
				"update rpm_project_plan set task_begin_baseline1=date '2012-03-01' where project_id=1 and task_name='系统测试'",
				"update rpm_project_department set department_id=4 where project_id=1 and department_type='牵头开发部门'",
				"insert into ctp_pm_projectinfo (project_id, project_name, status, task_num, version, workpoint_sourse)"
						+ " values (98, '重复项目', '新建', 'P2015-002', '2015年6月版本', '估算')",
				"insert into ctp_pm_projectinfo (project_id, project_name, status, task_num, version, workpoint_sourse)"
						+ " values (97, '已删除项目', '新建', 'P-GONE', '2015年6月版本', '估算')");

		// The refresh is driven directly, with one Mailer serving as both the admin and the system
		// mail.
		try (Connection conn = StandIn.zhcsConnection()) {
			Synrpm_projectinfo sp = new Synrpm_projectinfo(conn, 99);
			Mailer mail = new Mailer(conn);
			mail.setTitle("提示");
			mail.setReceiver("管理员");
			sp.setLogger(LoggerCreater.getLogger("SynRpmLogger"));
			sp.setAdminMail(mail);
			sp.setSysMail(mail);
			sp.syn_updateBasicInfo();
		}

		// Project 1 takes the new name, version and coding department 4, and its system-test start
		// moves with the baseline from 2012-03-01 to 2012-03-04. Project 2 keeps 2015年6月版本 because
		// its duplicated task number blocks the update.
		assertEquals(Arrays.asList("1,账户改造'二期,2016年版本,项目管理部,2012-03-04", "2,贷款优化项目,2015年6月版本,开发一部,2015-05-04"),
				StandIn.rows("select project_id, project_name, version, coding_dept, to_char(sys_test_begin,'yyyy-mm-dd') from ctp_pm_projectinfo where project_id<3 order by 1"));
		// A version first seen during the refresh also gets its ams_version and parameter rows.
		assertEquals(Arrays.asList("2016年版本,version"), StandIn.rows("select a.version_name, p.parm_type from ams_version a"
				+ " join ctp_pm_parameter p on p.parm_value=a.version_name where a.version_name='2016年版本'"));
		String mails = StandIn.mails();
		assertTrue(mails, mails.contains("项目:账户改造'二期\n匹配到包含多个《测试报告定稿》日期，系统默认取大的日期[2012-02-25]。"));
		assertTrue(mails, mails.contains("项目:贷款优化项目  任务编号(P2015-002)在内管找到多于1条的记录,无法更新信息."));
		assertTrue(mails, mails.contains("项目:已删除项目  任务编号(P-GONE)在RPM找不到对应的记录,无法更新信息."));
	}
}
