/*
 * Runs the default daily sync once over the fixture's sample data, then checks what it leaves in
 * ZHCS: the copied RPM tables, versions with their parameter and bug-rate rows, new applications,
 * projects with their test departments, milestones, tools and split application points, and the
 * admin mails. StandIn starts a fresh database before the test, so every count here comes from the
 * sample data alone.
 */
package com.icbc.cbms.userdef.synrpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class DailySyncTest extends StandIn {
	@Test
	public void dailySyncFillsZhcs() throws Exception {
		// An empty argument array selects the daily sync; the other tests pass sameName or
		// updateProject to pick other runs.
		Synrpm_controller.main(new String[0]);

		// copied tables, with the row filters of four of them applied
		assertEquals(Arrays.asList("4,1,4,2,6,5,3,8,4"), StandIn.rows("select (select count(*) from rpm_departments)"
				+ "||','||(select count(*) from rpm_system)||','||(select count(*) from rpm_app)"
				+ "||','||(select count(*) from rpm_project)||','||(select count(*) from rpm_project_department)"
				+ "||','||(select count(*) from rpm_project_plan)||','||(select count(*) from rpm_project_app)"
				+ "||','||(select count(*) from rpm_project_app_dept)||','||(select count(*) from rpm_project_version) from dual"));
		// Rows of this planning task are filtered out while rpm_project_plan is copied.
		assertEquals(Arrays.asList("0"), StandIn.rows("select count(*) from rpm_project_plan where task_name='系统测试准备'"));
		// All nine registered tables end with syn_status 0; a table that fails to copy is left at
		// 3, as SyncRulesTest shows.
		assertEquals(Arrays.asList("9,0,0"), StandIn.rows("select count(*), min(syn_status), max(syn_status) from rpm_syn_tables"));
		// Each of the four steps ends at status 0.
		assertEquals(Arrays.asList("4,0,0"), StandIn.rows("select count(*), min(status), max(status) from rpm_syn_steps"));

		// versions, with their parameter and bug-rate rows
		assertEquals(Arrays.asList("2012年1月版本", "2015年6月版本", "待定"), StandIn.rows("select version_name from ams_version order by 1"));
		assertEquals(Arrays.asList("version,2012年1月版本", "version,2015年6月版本", "version,待定"),
				StandIn.rows("select parm_type, parm_value from ctp_pm_parameter order by parm_value"));
		// There is one row per version for the single active application 900, so three versions
		// give three rows; ename drops the F- prefix of F-ACCT.
		assertEquals(Arrays.asList("900,ACCT,账户管理,0,5.5", "900,ACCT,账户管理,0,5.5", "900,ACCT,账户管理,0,5.5"),
				StandIn.rows("select appl_id, ename, cname, cdpole, cspole from ams_vapplication"));

		// applications: F-OLD停用 and A-BASE are skipped, F-ACCT is there already
		assertEquals(Arrays.asList("1,F-LOAN:贷款系统,北京测试部,综合业务系统,开发一部,F-LOAN,贷款系统"),
				StandIn.rows("select appl_id, appl_name, test_dept, system, dev_dept, engname_rpm, chsname_rpm from ctp_pm_application where appl_id<>900"));

		// projects, their test departments, milestones and tools
		assertEquals(Arrays.asList(
				"1,P2012-001,账户改造项目,2012年1月版本,开发一部,珠海测试部,220,概算,2012-01-13,2012-02-15,2012-02-20,20,200",
				"2,P2015-002,贷款优化项目,2015年6月版本,开发一部,北京测试部,100,估算,2015-05-04,2015-06-05,null,0,100"),
				StandIn.rows("select project_id, task_num, project_name, version, coding_dept, test_dept, workpoint, workpoint_sourse,"
						+ " to_char(sys_test_begin,'yyyy-mm-dd'), to_char(report_date,'yyyy-mm-dd'), to_char(lastversion_date,'yyyy-mm-dd'),"
						+ " proj_delphi_fp, proj_function_fp from ctp_pm_projectinfo order by 1"));
		// Type 1 is the project's lead test department, the same as the test_dept of its
		// projectinfo row; type 2 is each other test department.
		assertEquals(Arrays.asList("1,珠海测试部,1", "1,北京测试部,2", "2,北京测试部,1", "2,珠海测试部,2"),
				StandIn.rows("select project_id, dept, type from pm_testmanager order by project_id, type"));
		// Each project gets exactly one milestone row and one dptool_sq row.
		assertEquals(Arrays.asList("1,1,1", "2,1,1"), StandIn.rows("select project_id, rely_flag, risk_flag from riskms_milestone order by 1"));
		assertEquals(Arrays.asList("1,0", "2,0"), StandIn.rows("select project_id, status from dptool_sq order by 1"));

		// project applications split by test-department percentage, with their benchmarks; the
		// converted points of a project's applications add up to the project's points (200, 100)
		assertEquals(Arrays.asList(
				"1,F-ACCT:账户管理,测试一组,900,36,3.6,72,3.96",
				"1,F-ACCT:账户管理,北京测试部,900,24,2.4,48,2.64",
				"1,F-LOAN:贷款系统,珠海测试部,1,40,0,80,0",
				"2,F-LOAN:贷款系统,北京测试部,1,35,0,50,0",
				"2,F-LOAN:贷款系统,珠海测试部,1,35,0,50,0"),
				StandIn.rows("select project_id, projappl_name, testteam, appl_id, ori_fp, ori_dp, workpoint, s_oribugnum"
						+ " from ctp_pm_projappl order by project_id, projappl_name, ori_fp desc, testteam"));
		// proj_app_fp adds ori_fp and ori_dp over a project's applications: 36+3.6+24+2.4+40+0 =
		// 106 for project 1 and 35+35 = 70 for project 2. dept_workpoint takes the workpoint of
		// the row tested by the project's own test_dept, 80 and 50.
		assertEquals(Arrays.asList("1,80,106,79.6", "2,50,70,35"),
				StandIn.rows("select project_id, dept_workpoint, proj_app_fp, dept_app_fp from ctp_pm_projectinfo order by 1"));

		// admin mails
		String mails = StandIn.mails();
		assertTrue(mails, mails.contains("新增版本[2012年1月版本];") && mails.contains("新增版本[待定];"));
		assertTrue(mails, mails.contains("新增应用[1]个,具体如下:\n新增应用:F-LOAN 内管ID:1;"));
		assertTrue(mails, mails.contains("同步项目信息[2]个,具体如下:\n项目:账户改造项目   编号:P2012-001  内管ID:1;\n项目:贷款优化项目"));
		// Every queued mail goes to the same receiver.
		assertEquals(Arrays.asList("示例用户乙/示例部门/示例中心/EXAMPLE"), StandIn.rows("select distinct receiver from ctp.gmss_sendtable"));
	}
}
