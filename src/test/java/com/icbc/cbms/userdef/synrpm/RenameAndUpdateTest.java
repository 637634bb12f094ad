/*
 * Exercises the two runs picked by a controller argument, after the daily sync has run. sameName
 * renames versions and applications from two spreadsheets in the excel folder, and updateProject
 * brings a project's ZHCS rows in line with changed RPM data. The spreadsheets are written with
 * Apache POI and put back as they were afterwards, so files already in the folder survive the
 * test.
 */
package com.icbc.cbms.userdef.synrpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

public class RenameAndUpdateTest extends StandIn {
	@Before
	public void runDailySync() throws Exception {
		// Runs before each test, so both start from synced versions, applications and projects.
		Synrpm_controller.main(new String[0]);
	}

	@Test
	public void sameNameRenamesEveryRowOfBothSheets() throws Exception {
		Path versions = Paths.get("excel", "RPM内管版本对照表.xls");
		Path apps = Paths.get("excel", "RPM内管应用对照表.xls");
		// null records that the file did not exist, so restore deletes it instead of writing it
		// back.
		byte[] keptVersions = Files.exists(versions) ? Files.readAllBytes(versions) : null;
		byte[] keptApps = Files.exists(apps) ? Files.readAllBytes(apps) : null;
		try {
			// an empty row fails the run and undoes its sheet's renames: the versions' sheet first,
			// then, with that one mended, the applications' sheet
			writeSheet(versions, "2012年1月版本", "2012年01月版本", null, null, "2015年6月版本", "2015年06月版本");
			writeSheet(apps, "F-ACCT:账户管理", "F-ACCT:账户管理系统", null, null, "F-LOAN:贷款系统", "F-LOAN:个人贷款系统");
			// A skipped pair leaves an empty row, which throws, and none of the version renames
			// stay.
			assertThrows(NullPointerException.class, () -> Synrpm_controller.main(new String[] { "sameName" }));
			assertEquals(Arrays.asList("2012年1月版本", "2015年6月版本", "待定"), StandIn.rows("select version_name from ams_version order by 1"));
			writeSheet(versions, "2012年1月版本", "2012年01月版本", "2015年6月版本", "2015年06月版本");
			assertThrows(NullPointerException.class, () -> Synrpm_controller.main(new String[] { "sameName" }));
			// The version renames stay even though the run threw afterwards, so each sheet commits
			// on its own.
			assertEquals(Arrays.asList("2012年01月版本", "2015年06月版本", "待定"), StandIn.rows("select version_name from ams_version order by 1"));
			assertEquals(Arrays.asList("F-LOAN:贷款系统", "F-ACCT:账户管理"), StandIn.rows("select appl_name from ctp_pm_application order by appl_id"));

			writeSheet(apps, "F-ACCT:账户管理", "F-ACCT:账户管理系统", "F-LOAN:贷款系统", "F-LOAN:个人贷款系统");
			Synrpm_controller.main(new String[] { "sameName" });
		} finally {
			restore(versions, keptVersions);
			restore(apps, keptApps);
		}

		// A renamed version appears once in each of the four tables, 4 in all; 待定 has no project,
		// so it counts 3.
		assertEquals(Arrays.asList("2012年01月版本,4", "2015年06月版本,4", "待定,3"),
				StandIn.rows("select v, count(*) from (select version_name v from ams_version union all select version from ams_vapplication"
						+ " union all select parm_value from ctp_pm_parameter union all select version from ctp_pm_projectinfo) group by v order by v"));
		assertEquals(Arrays.asList("F-LOAN:个人贷款系统", "F-ACCT:账户管理系统"), StandIn.rows("select appl_name from ctp_pm_application order by appl_id"));
	}

	/** One row a pair; a null old name leaves its row out. */
	private static void writeSheet(Path file, String... oldAndNewNames) throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet();
		// Integer division ignores an unpaired last name; row numbers follow i even across skipped
		// pairs, which is how a gap is made.
		for (int i = 0; i < oldAndNewNames.length / 2; i++) {
			if (oldAndNewNames[2 * i] == null) {
				continue;
			}
			HSSFRow row = sheet.createRow(i);
			row.createCell(0).setCellValue(oldAndNewNames[2 * i]);
			row.createCell(1).setCellValue(oldAndNewNames[2 * i + 1]);
		}
		// The excel folder may not exist yet.
		Files.createDirectories(file.getParent());
		try (OutputStream out = Files.newOutputStream(file)) {
			wb.write(out);
		}
	}

	private static void restore(Path file, byte[] kept) throws Exception {
		if (kept == null) {
			Files.deleteIfExists(file);
		} else {
			Files.write(file, kept);
		}
	}

	@Test
	public void updateProjectFollowsRpm() throws Exception {
		// project 2 is renamed: 珠海测试部 becomes the lead test department, 北京测试部 leaves, O'Neil测试部
		// joins, F-LOAN is dropped
		StandIn.zhcs("update rpm_project_department set department_type='牵头测试部门' where project_id=2 and department_id=1",
				"delete from rpm_project_department where project_id=2 and department_id=3",
				"insert into rpm_departments values (5, 'O''Neil测试部')",
				"insert into rpm_project_department values (2, 5, '配合测试部门')",
				"delete from rpm_project_app where project_app_id=4",
				"update rpm_project set functionpoint_0=150, project_name='贷款优化''二期' where project_id=2");

		// Only the updateProject run is made, over the changes above to ZHCS's copies of the RPM
		// tables.
		Synrpm_controller.main(new String[] { "updateProject" });

		assertEquals(Arrays.asList("贷款优化'二期,珠海测试部,150"), StandIn.rows("select project_name, test_dept, workpoint from ctp_pm_projectinfo where project_id=2"));
		assertEquals(Arrays.asList("珠海测试部,1", "O'Neil测试部,2"), StandIn.rows("select dept, type from pm_testmanager where project_id=2 order by type"));
		// The project's previous test-department rows are kept in pm_testmanager_bak.
		assertEquals(Arrays.asList("北京测试部,1", "珠海测试部,2"), StandIn.rows("select dept, type from pm_testmanager_bak order by type"));
		// Project 1 is untouched.
		assertEquals(Arrays.asList("1,北京测试部,2", "1,珠海测试部,1"), StandIn.rows("select project_id, dept, type from pm_testmanager where project_id=1 order by dept"));
		String mails = StandIn.mails();
		// F-LOAN, dropped in RPM, stays in the project and is reported for manual handling; 珠海测试部
		// shows as a removed cooperating department because it became the lead.
		assertTrue(mails, mails.contains("更新项目信息[1]个,具体如下:\n项目:贷款优化'二期\n 修改牵头测试部门为[珠海测试部]\n新增配合测试部门:O'Neil测试部、\n删除配合测试部门:珠海测试部、\n"
				+ "应用:F-LOAN:贷款系统 ,开发部门:开发一部,测试部门:北京测试部,未从项目中删除，请手工处理;\n"));
	}
}
