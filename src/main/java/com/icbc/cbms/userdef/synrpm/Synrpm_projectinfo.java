/*
 * Copies project data from RPM tables into local project-management tables over one JDBC
 * connection, then mails a summary to an administrator. syn_newProject creates local projects,
 * test-manager rows and project-application rows for RPM projects not yet present.
 * syn_updateProject refreshes existing projects including their applications, and
 * syn_updateBasicInfo refreshes only names, versions, departments and milestone dates. Every write
 * stamps rows with the run's SynId, so the update paths can tell which rows this run did not
 * touch. After application rows are written, caculate_biaogan derives converted function points
 * and bug-count targets from them.
 */
package com.icbc.cbms.userdef.synrpm;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Holds one run's connection and SynId. Rows written by an earlier run with the same SynId would
 * count as touched by this one, so the "not stamped this run" checks depend on each run having its
 * own value.
 */
public class Synrpm_projectinfo {

	/**
	 * Every query and update goes through this one connection. syn_newProject sets a savepoint on
	 * it and commits it, so auto-commit must be off, since JDBC refuses savepoints in auto-commit
	 * mode.
	 */
	private Connection zhcsConn = null;
	/**
	 * Written into the syn_id column of each inserted or refreshed row. updateSubTestManager
	 * deletes, and updateProjAppl reports, rows whose syn_id differs from it.
	 */
	private long SynId = 0;
	/**
	 * Receives the summary mail of each sync method and is handed on to Synrpm_version. The sync
	 * methods call it from finally blocks, so it must be set before any of them runs.
	 */
	private Mailer mail_admin = null;
	/**
	 * Used here only when caculate_biaogan cannot find the local project row; it is also handed on
	 * to Synrpm_version.
	 */
	private Mailer mail_sys = null;
	/**
	 * Stays null until setLogger is called. syn_updateBasicInfo calls logger.debug directly, so
	 * that method needs it set.
	 */
	private Logger logger = null;

	/**
	 * Stores the connection and run stamp; the logger and mailers are injected afterwards through
	 * the setters.
	 */
	public Synrpm_projectinfo(Connection zhcsConn, long SynId) {
		this.zhcsConn = zhcsConn;
		this.SynId = SynId;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public void setAdminMail(Mailer mail_admin) {
		this.mail_admin = mail_admin;
	}

	public void setSysMail(Mailer mail_sys) {
		this.mail_sys = mail_sys;
	}

	/**
	 * Creates a local project for each RPM project that lists 珠海测试部 among its departments, whose
	 * project_no is not yet a local task_num, and whose version lies between '2010' and '9999' as
	 * text or is 待定. For each one it allocates an id, writes test-manager rows, the project row,
	 * milestone and tool rows and application rows, then runs caculate_biaogan. On SQLException
	 * the work since the savepoint is undone and the exception is rethrown. The finally block
	 * mails a summary and commits.
	 */
	public void syn_newProject() throws SQLException, ParseException,UnsupportedEncodingException {
		long t0 = System.currentTimeMillis();
		Statement sm0 = null;
		Statement sm1 = null;
		Statement sm_app = null;
		Statement sm_testDept = null;
		ResultSet rs = null;

		// 取项目基本信息
		String sql0 = "select * from (select t.*,d1.department_name from rpm_project t ,rpm_project_department d,rpm_departments d1 where t.project_no not in (select  p.task_num from ctp_pm_projectinfo p where p.task_num is not null) "
				+ " and ((t.project_version >'2010' and t.project_version<'9999') or t.project_version='待定') and t.project_id=d.project_id and d1.department_id = d.department_id and d1.department_name='珠海测试部' ) where department_name is not null ";

		// Holds one message per created project. It is cleared on failure, so the mail reports
		// zero projects rather than ones that were rolled back.
		ArrayList newProjectMsgList = new ArrayList();
		// 出错时只撤销本步骤新增的项目, 之前步骤未提交的数据保留
		Savepoint savepoint = zhcsConn.setSavepoint();
		try {
			// Four separate statements are used because sm0's result set stays open across the
			// whole loop, and rs_app stays open while test departments are queried. Executing a
			// new query on a statement closes the result set it produced earlier.
			sm0 = zhcsConn.createStatement();
			sm1 = zhcsConn.createStatement();
			sm_app = zhcsConn.createStatement();
			sm_testDept = zhcsConn.createStatement();

			// The query excludes task numbers already present in ctp_pm_projectinfo, so after a
			// commit, a rerun picks up only the projects that are still missing.
			rs = sm0.executeQuery(sql0);

			while (rs.next()) { // 取项目信息
				// Each call consumes one CTP_PM_SQ_PROJID value. Sequence values are not returned
				// by a rollback, so ids of rolled-back projects are skipped, not reused.
				long project_id = getNewProjectId(zhcsConn);
				String rpm_project_id = rs.getString("project_id");
				String rpm_project_level = rs.getString("project_level");
				String project_name = rs.getString("project_name");
				// A null projectno_zh becomes empty text; the other text values read here may stay
				// null.
				String icbc_num = nvl(rs.getString("projectno_zh"));
				String task_num = rs.getString("project_no");
				String version = rs.getString("project_version");
				String coding_dept = "";
				String test_dept = "";
				ArrayList test_dept_ph = new ArrayList();// 配合测试部门
				String rpm_pgjd = rs.getString("pgjd");
				String workpoint = "0";
				String proj_delphi_fp = "0";
				String proj_function_fp = "0";
				String projMsg = "";

				// 初始化工作量
				if (rpm_pgjd != null) {
					if ("概算".equals(rpm_pgjd)) {
						proj_function_fp = rs.getString("functionpoint_1");
						proj_delphi_fp = rs.getString("functionpoint_d_1");
					} else if ("估算".equals(rpm_pgjd)) {
						proj_function_fp = rs.getString("functionpoint_0");
						proj_delphi_fp = rs.getString("functionpoint_d_0");
					} else if ("决算".equals(rpm_pgjd)) {
						proj_function_fp = rs.getString("functionpoint_3");
						proj_delphi_fp = rs.getString("functionpoint_d_3");
					} else if ("预算".equals(rpm_pgjd)) {
						proj_function_fp = rs.getString("functionpoint_2");
						proj_delphi_fp = rs.getString("functionpoint_d_2");
					}
					// Sums as floats, so function 12.5 and Delphi 3 give workpoint "15.5". A null
					// column counts as 0 in the sum, but the proj_function_fp or proj_delphi_fp
					// string itself stays null and is later spliced into the insert as the SQL
					// word null.
					workpoint = String.valueOf(toFloatValue(proj_function_fp) + toFloatValue(proj_delphi_fp));
				} else {
					proj_function_fp = rs.getString("functionpoint_0");
					proj_delphi_fp = rs.getString("functionpoint_d_0");
					workpoint = String.valueOf(toFloatValue(proj_function_fp) + toFloatValue(proj_delphi_fp));
					projMsg = projMsg + "评估阶段rpm_pgjd[" + rpm_pgjd + "]无法匹配,按估算阶段处理";
				}

				// 初始化进度
				String sys_test_begin = getSystemTestBeginDate(rpm_project_id, rpm_project_level);

				// 测试报告定稿日期
				Syn_return retTemp = getReportDate(rpm_project_id, project_name);
				// Each date helper returns an SQL fragment, either to_date(...) or the text null,
				// plus a note that is appended to this project's message.
				projMsg = projMsg + retTemp.retMsg;
				String report_date = retTemp.stringValue;

				// 初始化封版日期
				retTemp = getLastVersionDate(rpm_project_id, project_name);
				projMsg = projMsg + retTemp.retMsg;
				String lastVersion_date = retTemp.stringValue;

				ResultSet rs_bm = null;
				String sql_bm = "select t.department_type,d.department_name "
						+ " from rpm_project_department t, rpm_departments d"
						+ " where t.department_id = d.department_id "
						+ " and t.project_id = '" + rpm_project_id + "'";

				try {
					rs_bm = sm1.executeQuery(sql_bm);
					// The last 牵头测试部门 row wins as lead test department, and likewise the last
					// 牵头开发部门 row for development. Every 配合测试部门 row is added to the cooperating
					// list, and rows with a null type or name are ignored.
					while (rs_bm.next()) { // 对应项目部门
						String department_type = rs_bm.getString("department_type");
						String department_name = rs_bm.getString("department_name");
						if (department_type != null && department_name != null) {
							if ("牵头测试部门".equals(department_type.trim())) {
								test_dept = department_name;
							} else if ("牵头开发部门".equals(department_type.trim())) {
								coding_dept = department_name;
							} else if ("配合测试部门".equals(department_type.trim())) {
								test_dept_ph.add(department_name);
							}
						}
					}

					// 部门名称以参数传入
					executeUpdate("insert into pm_testmanager(project_id,testername,testgroup,dept,type,syn_id)"
							+ " values("
							+ project_id
							+ ",'','',?"
							+ ",'1','" + SynId + "')", test_dept);
					// Writes one type '2' row per cooperating department, in RPM order and keeping
					// duplicates. The type '1' row above is written even when no lead test
					// department was found; its dept is then empty text.
					for (int i = 0; i < test_dept_ph.size(); i++) {
						executeUpdate("insert into pm_testmanager(project_id,testername,testgroup,dept,type,syn_id)"
								+ " values("
								+ project_id
								+ ",'','',?"
								+ ",'2','" + SynId + "')", (String) test_dept_ph.get(i));
					}
				} finally {
					if (rs_bm != null) rs_bm.close();
				}

				//同步一下版本信息表
				synVersion(version);

				Statement sm_proj = null;
				try {
					// RPM的名称等文本以参数传入; null仍按原样存为文本"null"
					String sql_proj = "insert into ctp_pm_projectinfo (project_id,project_name,status,icbc_num,task_num,version,coding_dept,test_dept,workpoint,workpoint_sourse,sys_test_begin,report_date,lastversion_date,proj_delphi_fp,proj_function_fp,record_date,syn_id) values("
							+ project_id
							+ ",?,'新建',?,?,?,?,?,"
							+ workpoint
							+ ",?,"
							+ sys_test_begin
							+ ","
							+ report_date
							+ ","
							+ lastVersion_date
							+ ","
							+ proj_delphi_fp
							+ ","
							+ proj_function_fp
							+ ",sysdate,'" 
							+ SynId
							+ "')";
					// The seven placeholders bind in order: name, projectno_zh value, task_num,
					// version, coding_dept, test_dept, stage. String.valueOf turns a null into the
					// text "null". The stage text lands in workpoint_sourse, which both update
					// queries compare with 决算 to stop syncing a project.
					executeUpdate(sql_proj, String.valueOf(project_name), icbc_num, task_num, String.valueOf(version), coding_dept,
							test_dept, String.valueOf(rpm_pgjd));
					sm_proj = zhcsConn.createStatement();

					// 里程碑
					String sql_milestone = "insert into riskms_milestone(project_id,rely_flag,risk_flag) values("
							+ project_id + ",1,1)";
					// Each new project gets one milestone row with rely_flag and risk_flag set to
					// 1, and one dptool_sq row with status '0'.
					sm_proj.executeUpdate(sql_milestone);

					// 插入dptool_sq表
					String sql_tool = "insert into dptool_sq (project_id, status)" + " values ("
							+ project_id + ", '0')";
					sm_proj.executeUpdate(sql_tool);
				} finally {
					if (sm_proj != null) sm_proj.close();
				}

				// 项目应用
				ResultSet rs_app = null;
				PreparedStatement psm_app = null;

				// Reads only submitted (提交) applications joined with their 开发部门 departments, so an
				// application with several development departments yields one row each. The
				// fp_percent in this row is the development department's share and is used only by
				// the NOAPP fallback below.
				String sql_app = "select a.app_name,a.app_desc,d0.department_name,d1.fp_percent,t.*  "
						+ " from rpm_project_app t,rpm_app a,rpm_project_app_dept d1,rpm_departments d0"
						+ " where t.project_id = '" + rpm_project_id + "' "
						+ " and t.app_id = a.app_id"
						+ "  and t.project_app_id = d1.project_app_id"
						+ "  and d1.dept_id = d0.department_id"
						+ "  and d1.dept_type = '开发部门'"
						+ "  and t.record_status = '提交'";
				try {
					rs_app = sm_app.executeQuery(sql_app);
					// One prepared insert is reused for every row of this project. projappl_id
					// comes from ctp_pm_sq_projapplid, and ori_fp and ori_dp receive the
					// department's share. workpoint and the bug counts start at 0 until
					// caculate_biaogan fills them.
					String psmSql = "insert into ctp_pm_projappl (projappl_id, project_id, projappl_name, testteam, workpoint, workload, tester, add_date, dev_dept, appl_id, remarks, adjustcoef, oribugnum, newbugnum, s_adjustcoef, s_oribugnum, s_newbugnum, ori_fp, ori_dp, bakfield4,syn_id)"
							+ " values (ctp_pm_sq_projapplid.nextval, ?, ?, ?, 0, 0, '', to_char(sysdate,'yyyy-MM-dd'), ?, ?, '', 1, 0, 0, 1, 0, 0, ?, ?, '','"
							+ SynId + "')";
					psm_app = zhcsConn.prepareStatement(psmSql);
					while (rs_app.next()) { // 应用
						String appName_eng = rs_app.getString("app_name");
						String fp_0 = rs_app.getString("fp_0");
						String fp_1 = rs_app.getString("fp_1");
						String fp_2 = rs_app.getString("fp_2");
						String fp_3 = rs_app.getString("fp_3");
						String fpd_0 = rs_app.getString("fpd_0");
						String fpd_1 = rs_app.getString("fpd_1");
						String fpd_2 = rs_app.getString("fpd_2");
						String fpd_3 = rs_app.getString("fpd_3");
						String rpm_project_app_id = rs_app.getString("project_app_id");
						String dev_dept = rs_app.getString("department_name");
						String app_fp = "0";
						String app_dp = "0";
						float app_fp_float = 0;
						float app_dp_float = 0;
						// Applications whose RPM name has no match in ctp_pm_application are
						// skipped with a note. They get no row and take no part in the benchmark
						// sums.
						Syn_return ret = getAppId(zhcsConn, appName_eng);
						if (ret.retCode == -1) {
							projMsg = projMsg + "未找到应用[" + appName_eng + "]\n";
							continue;
						}
						long appId = ret.longValue;
						String appName = ret.stringValue;
						// Uses the same stage-to-column mapping as for the project; an unknown
						// non-null stage leaves both application values at 0.
						if (rpm_pgjd != null) {
							if ("概算".equals(rpm_pgjd)) {
								app_fp = fp_1;
								app_dp = fpd_1;
							} else if ("估算".equals(rpm_pgjd)) {
								app_fp = fp_0;
								app_dp = fpd_0;
							} else if ("决算".equals(rpm_pgjd)) {
								app_fp = fp_3;
								app_dp = fpd_3;
							} else if ("预算".equals(rpm_pgjd)) {
								app_fp = fp_2;
								app_dp = fpd_2;
							}
							app_fp_float = toFloatValue(app_fp);
							app_dp_float = toFloatValue(app_dp);
						} else {
							app_fp = fp_0;
							app_dp = fpd_0;
							app_fp_float = toFloatValue(app_fp);
							app_dp_float = toFloatValue(app_dp);
						}
						int flag = 0;
						ResultSet rs_testDept = null;
						try {
							String sql_testDept = "select d.department_name,t.fp_percent "
									+ " from rpm_project_app_dept t, rpm_departments d "
									+ " where t.project_app_id = '" + rpm_project_app_id + "' "
									+ " and t.dept_id = d.department_id "
									+ " and t.dept_type = '测试部门'";
							// Runs on sm_testDept rather than sm_app, so rs_app stays open for the
							// outer loop.
							rs_testDept = sm_testDept.executeQuery(sql_testDept);
							while (rs_testDept.next()) { // 测试部门
								String testDept = rs_testDept.getString("department_name");
								String fp_percent = rs_testDept.getString("fp_percent");
								// For 珠海测试部, the application's own test_team from
								// ctp_pm_application replaces the department name when one is set.
								// Such rows are then matched by the group lists used in
								// caculate_biaogan and updateProjAppl.
								if ("珠海测试部".equals(testDept)) {
									String testTeam = getAppTestteam(zhcsConn, appName_eng);
									if (testTeam!= null) {
										testDept = testTeam;
									}
								}

								// 测试部门处理
								float fp_percent_temp = 0;
								float app_fp_temp = 0;
								float app_dp_temp = 0;
								fp_percent_temp = toFloatValue(fp_percent);
								// Each test department receives its percentage of the
								// application's points: 25 percent of 80 function points gives
								// 20.0. A null or empty fp_percent counts as 0, which yields a row
								// with zero points.
								app_fp_temp = (fp_percent_temp * app_fp_float) / 100;
								app_dp_temp = (fp_percent_temp * app_dp_float) / 100;

								psm_app.setLong(1, project_id);
								psm_app.setString(2, appName);
								psm_app.setString(3, testDept);
								psm_app.setString(4, dev_dept);
								psm_app.setLong(5, appId);
								psm_app.setFloat(6, app_fp_temp);
								psm_app.setFloat(7, app_dp_temp);
								// Rows are only queued here; they reach the table at executeBatch
								// below, once per project.
								psm_app.addBatch();
								// Counts the rows queued for this application, so the fallback
								// below runs only when RPM lists no test department for it.
								flag++;

							} // end while rs_testDept
						} finally {
							if (rs_testDept != null) rs_testDept.close();
						}
						
						// NOAPP应用在RPM中没有测试部门, 开发部门为测试部时由该开发部门作为测试部门
						if (flag == 0 && "NOAPP".equals(appName_eng) && dev_dept.indexOf("测试部") > -1){
							String testDept = dev_dept;
							
							// 测试部门处理
							float fp_percent_temp = 0;
							float app_fp_temp = 0;
							float app_dp_temp = 0;
							String fp_percent = rs_app.getString("fp_percent");
							fp_percent_temp = toFloatValue(fp_percent);
							app_fp_temp = (fp_percent_temp * app_fp_float) / 100;
							app_dp_temp = (fp_percent_temp * app_dp_float) / 100;

							psm_app.setLong(1, project_id);
							psm_app.setString(2, appName);
							psm_app.setString(3, testDept);
							psm_app.setString(4, dev_dept);
							psm_app.setLong(5, appId);
							psm_app.setFloat(6, app_fp_temp);
							psm_app.setFloat(7, app_dp_temp);
							psm_app.addBatch();
						}
					}
					// The batch must be flushed before caculate_biaogan, which sums ori_fp and
					// ori_dp from ctp_pm_projappl for this project.
					psm_app.executeBatch();
				} finally {
					if (rs_app != null) rs_app.close();
					if (psm_app != null) psm_app.close();
				}

				// 标杆计算
				caculate_biaogan(zhcsConn, project_id);

				// Puts the header in front of the notes gathered above, so each entry starts with
				// the name, task number and the new local id.
				projMsg = "项目:" + project_name + "   编号:" + task_num + "  内管ID:" + project_id + ";\n" + projMsg;
				newProjectMsgList.add(projMsg);
			} // end while rs
		} catch (SQLException e) {
			e.printStackTrace();
			// 撤销已新增的项目, 邮件不再列出它们, 并把错误交给调用方
			zhcsConn.rollback(savepoint);
			newProjectMsgList.clear();
			throw e;
		} finally {
			if (rs != null) rs.close();
			if (sm0 != null) sm0.close();
			if (sm1 != null) sm1.close();
			if (sm_app != null) sm_app.close();
			if (sm_testDept != null) sm_testDept.close();

			// 在finally块中发邮件
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			String today = df.format(new Date());
			// Builds one mail body and splits it whenever adding a message would pass 2500 GBK
			// bytes. With 2400 bytes in memo and a 300-byte message, len0 is 100. The first 100
			// bytes close the current mail with the (未完待续) marker, and the remaining 200 start the
			// next body after a (续) header. Only the message that crosses the limit is split.
			if (newProjectMsgList.size() != 0) { // 有新项目
				String memo = "【" + today + "】同步项目信息[" + newProjectMsgList.size() + "]个,具体如下:\n";
				for (int i = 0; i < newProjectMsgList.size(); i++) {
					String msg = (String) newProjectMsgList.get(i);
					int len_memo = memo.getBytes("GBK").length;
					int len_msg = msg.getBytes("GBK").length;
					if (len_memo + len_msg > 2500) {
						int len0 = 2500 - len_memo;
						String str = new String(msg.getBytes("GBK"), 0, len0, "GBK");
						memo += str;
						mail_admin.setMemo(memo + "\n(未完待续)");
						mail_admin.send();

						memo = "【" + today + "】同步项目信息[" + newProjectMsgList.size() + "]个,具体如下(续):\n" + new String(msg.getBytes("GBK"), len0, len_msg - len0, "GBK");
					} else {
						memo += msg;
					}
				}

				mail_admin.setMemo(memo);
				// Sends the last or only part. When no project was created, a short zero-count
				// notice goes out instead.
				mail_admin.send();
			} else { // 无新项目
				mail_admin.setMemo("【" + today + "】同步项目信息0个.");
				mail_admin.send();
			}

			// 提交事务
			zhcsConn.commit();
		}
		long t1 = System.currentTimeMillis();
		System.out.println("新增项目同步完成，耗时" + (t1 - t0) + "ms");
	}

	/**
	 * Recomputes benchmark figures for one local project from its ctp_pm_projappl rows. It derives
	 * the ratio of the project's function points to the sum of its applications' ori_fp and
	 * converts each application's points with it. It then sets bug targets from ams_vapplication
	 * rates for the project's version and writes department-level sums back to ctp_pm_projectinfo.
	 * If the project row is missing, it only mails the system address.
	 */
	private void caculate_biaogan(Connection zhcsConn, long project_id) throws SQLException {
		String sql = "select proj_function_fp,version from ctp_pm_projectinfo t where t.project_id="+project_id;
		Statement sm = null;
		ResultSet rs = null;
		// Stays 0 when the applications' ori_fp total is 0 or NULL (getFloat reads NULL as 0),
		// which keeps the division below from dividing by zero.
		double fp_zs_rate = 0;
	 try {
		sm = zhcsConn.createStatement();
		rs = sm.executeQuery(sql);
		if (rs.next()) {
			// getDouble reads a NULL proj_function_fp as 0.
			double proj_fp = rs.getDouble("proj_function_fp");
			String version = rs.getString("version");
			Statement sm1 = null;
			ResultSet rs1 = null;
			double proj_app_fp = 0;
			double proj_app_dp = 0;
			try {
				sm1 = zhcsConn.createStatement();
				rs1 = sm1.executeQuery("select sum(t.ori_fp) proj_app_fp, sum(t.ori_dp) proj_app_dp from ctp_pm_projappl t where t.project_id = " + project_id);
				if (rs1.next()) {
					proj_app_fp = rs1.getFloat("proj_app_fp");
					proj_app_dp = rs1.getFloat("proj_app_dp");
				}

				// 按项目功能点与各应用功能点之和的比例折算
				if (proj_app_fp != 0) {
					// Example: a project with 120 function points and applications with 40 and 60
					// gives a rate of 1.2, so the 40-point application is converted to 48.
					fp_zs_rate = proj_fp / proj_app_fp;
				}
			} finally {
				if (rs1 != null) rs1.close();
				if (sm1 != null) sm1.close();
			}

			// The left join keeps applications that have no ams_vapplication row for this version;
			// nvl then gives them rates of 0, and so bug targets of 0. A null version is bound as
			// the text "null".
			PreparedStatement sm_app = null;
			ResultSet rs_app = null;
			Statement sm_app_update = null; // 更新项目应用
			// 应用
			String sql_app = "select t.*,nvl(a1.cdpole,0) cdpole, nvl(a1.cspole,0) cspole, nvl(a1.ddpole,0) ddpole,nvl(a1.dspole,0) dspole " 
							+ " from ctp_pm_projappl t left join (select * from ams_vapplication a where a.version=?"
							+ " or a.version is null) "
							+ " a1 on t.appl_id = a1.appl_id"
							+ " where t.project_id=" + project_id;
			try {
				sm_app = zhcsConn.prepareStatement(sql_app);
				sm_app.setString(1, String.valueOf(version));
				rs_app = sm_app.executeQuery();
				sm_app_update = zhcsConn.createStatement();
				while (rs_app.next()) {
					String testTeam = rs_app.getString("testteam");
					float cspole_rate = rs_app.getFloat("cspole");
					float dspole_rate = rs_app.getFloat("dspole");
					float cdpole_rate = rs_app.getFloat("cdpole");
					float ddpole_rate = rs_app.getFloat("ddpole");
					float spole = 0;
					float dpole = 0;
					long projAppId = rs_app.getLong("projappl_id");
					float ori_fp = rs_app.getFloat("ori_fp");
					float ori_dp = rs_app.getFloat("ori_dp");
					double convertedFunctionPoint;
					// ori_fp为0时取ori_dp, 否则按比例折算ori_fp
					if (ori_fp > 0.001) {
						convertedFunctionPoint = ori_fp * fp_zs_rate;
					} else {
						convertedFunctionPoint = ori_dp;
					}
					// Applications tested by 珠海测试部 or its groups use the ds and dd rates; all
					// others use the cs and cd rates. With a converted value of 48 and a rate of
					// 5, getBugNumberTarget gives 2.4.
					if (isTestByZhcs(testTeam)) {
						spole = getBugNumberTarget(convertedFunctionPoint, dspole_rate);
					} else {
						spole = getBugNumberTarget(convertedFunctionPoint, cspole_rate);
					}
					if (isTestByZhcs(testTeam)) {
						dpole = getBugNumberTarget(convertedFunctionPoint, ddpole_rate);
					} else {
						dpole = getBugNumberTarget(convertedFunctionPoint, cdpole_rate);
					}

					// workpoint, oribugnum and newbugnum pass through toString, which truncates to
					// two decimals. s_oribugnum and s_newbugnum take the float's plain text. The
					// original and new counts start out equal.
					String sql_app_update = "update ctp_pm_projappl set workpoint=" + toString(convertedFunctionPoint) 
						+ ",oribugnum=" + toString(dpole) + ",newbugnum=" + toString(dpole)
						+ ",s_oribugnum=" + spole + ",s_newbugnum=" + spole 
						+ " where projappl_id=" + projAppId;

					sm_app_update.executeUpdate(sql_app_update);
				} // end while rs_app
			} finally {
				if (rs_app != null) rs_app.close();
				if (sm_app != null) sm_app.close();
				if (sm_app_update != null) sm_app_update.close();
			}
			
			//部门维度标杆计算
			double dept_fp_zs = 0;
			double dept_dp_zs = 0;
			double dept_app_fp = 0;
			double dept_app_dp = 0;
			Statement sm_zs = null;
			ResultSet rs_zs = null;
			try {
				sm_zs = zhcsConn.createStatement();
				try {
					rs_zs = sm_zs.executeQuery("select sum(workpoint) proj_fp_zs from ctp_pm_projappl where project_id="
									+ project_id
									+ " and ori_fp>0.001 and ori_dp<0.001 and testteam in ('测试一组','测试二组','测试三组','测试四组','技术部','珠海测试部')");
					if (rs_zs.next()) {
						dept_fp_zs = rs_zs.getDouble("proj_fp_zs");
					}
				} finally {
					// Each result set is closed and nulled before sm_zs runs its next query.
					if (rs_zs != null) {
						rs_zs.close();
						rs_zs = null;
					}
				}

				try {
					rs_zs = sm_zs.executeQuery("select sum(workpoint) proj_dp_zs from ctp_pm_projappl where project_id="
									+ project_id
									+ " and ori_dp>0.001 and ori_fp<0.001 and testteam in ('测试一组','测试二组','测试三组','测试四组','技术部','珠海测试部')");
					if (rs_zs.next()) {
						dept_dp_zs = rs_zs.getDouble("proj_dp_zs");
					}
				} finally {
					if (rs_zs != null) {
						rs_zs.close();
						rs_zs = null;
					}
				}

				try {
					rs_zs = sm_zs.executeQuery("select sum(ori_fp) dept_app_fp,sum(ori_dp) dept_app_dp from ctp_pm_projappl where project_id="
									+ project_id
									+ " and testteam in ('测试一组','测试二组','测试三组','测试四组','技术部','珠海测试部')");
					if (rs_zs.next()) {
						dept_app_fp = rs_zs.getDouble("dept_app_fp");
						dept_app_dp = rs_zs.getDouble("dept_app_dp");
					}
				} finally {
					if (rs_zs != null) {
						rs_zs.close();
						rs_zs = null;
					}
				}

				// dept_workpoint is the sum of the two converted totals. proj_app_fp and
				// dept_app_fp store unconverted function plus Delphi points, the first for all
				// applications and the second for the listed teams only. A SUM over no rows reads
				// as 0.
				sm_zs.executeUpdate("update ctp_pm_projectinfo set dept_workpoint="
								+ (dept_dp_zs + dept_fp_zs)
								+ ", dept_delphi_fp=" + dept_dp_zs
								+ ",dept_function_fp=" + dept_fp_zs
								+ ",proj_app_fp=" + (proj_app_fp + proj_app_dp)
								+ ",dept_app_fp=" + (dept_app_fp + dept_app_dp)
								+ " where project_id=" + project_id);
			} finally {
				if (sm_zs != null) sm_zs.close();
			}
		} else {
			// Reached when no ctp_pm_projectinfo row has this id; nothing is written in that case.
			mail_sys.setMemo("部门数据库找不到项目的记录" + project_id);
			mail_sys.send();
		}
	  } finally {
		if (rs != null) rs.close();
		if (sm != null) sm.close();
	  }
	}
	
	/*******
	 * 获取BUG数量指标
	 * @param functionPoint
	 * @param BugNumberStandard
	 * @return
	 */
	private float getBugNumberTarget(double functionPoint, double BugNumberStandard) {
		// The float cast happens before the division: 48 points at standard 5 gives 240, then 2.4.
		return (float)(functionPoint * BugNumberStandard)/100;
	}

	/*******
	 * 测试部门为珠海测试部或其测试组
	 * @param testDepartment
	 * @return
	 */
	private boolean isTestByZhcs(String testDepartment) {
		// Returns true when the name occurs anywhere inside the quoted list text, so exact names
		// such as 测试二组 or 珠海测试部 match. A null argument makes indexOf throw NullPointerException.
		if ("'测试一组','测试二组','测试三组','测试四组','技术部','珠海测试部'".indexOf(testDepartment)>-1) {
			return true;
		}
		return false;
	}

	/**
	 * 同步已有的项目基本信息,里程碑时间
	 */
	public void syn_updateProject() throws SQLException, ParseException,UnsupportedEncodingException {
		// Selects local projects still open for syncing: source stage not 决算, a task number
		// present, version between '2010' and '2099' as text or 待定, and status other than '9'.
		// Rows whose workpoint_sourse or status is NULL also drop out, because != yields unknown
		// for NULL. Unlike syn_newProject, this method neither sets a savepoint nor commits.
		String sql_q_proj = "select task_num,project_name from ctp_pm_projectinfo t where t.workpoint_sourse!='决算' and t.task_num is not null and ((t.version > '2010' and t.version < '2099') or t.version='待定') and status !='9'";
		Statement sm_q_proj = null;
		ResultSet rs_q_proj = null;
		PreparedStatement sm_q_proj_info = null;
		Statement sm_bm = null;
		ArrayList updateProjectMsgList = new ArrayList();
		System.out.println(sql_q_proj);
		try {
			sm_q_proj = zhcsConn.createStatement();
			sm_bm = zhcsConn.createStatement();
			sm_q_proj_info = zhcsConn.prepareStatement("select * from rpm_project where project_no=?");
			rs_q_proj = sm_q_proj.executeQuery(sql_q_proj);
			while (rs_q_proj.next()) { // 取项目信息
				String task_num = rs_q_proj.getString("task_num");
				String project_name = rs_q_proj.getString("project_name");

				// 检查任务编号在内管中是否唯一
				String projMsg = "";
				// A project is synced only when its task number appears exactly once locally and
				// exactly once in RPM. Otherwise a note is mailed and the project is skipped.
				int cnt1 = CheckTaskNumZhcs(task_num);
				if (cnt1 != 1) {
					if (cnt1 == 0) {
						projMsg = "  任务编号(" + task_num + ")在内管找不到对应的记录,无法更新信息.";
					} else if (cnt1 > 1) {
						projMsg = "  任务编号(" + task_num + ")在内管找到多于1条的记录,无法更新信息.";
					} else if (cnt1 < 0) {
						projMsg = "  查找任务编号(" + task_num + ")在内管对应的记录失败,无法更新信息.";
					}
					updateProjectMsgList.add("项目:" + project_name + projMsg);
					continue;
				}

				// 检查任务编号在RPM中是否唯一
				int cnt2 = CheckTaskNumRpm(task_num);
				if (cnt2 != 1) {
					if (cnt2 == 0) {
						projMsg = "  任务编号(" + task_num + ")在RPM找不到对应的记录,无法更新信息.\n";
					} else if (cnt2 > 1) {
						projMsg = "  任务编号(" + task_num + ")在RPM找到多于1条的记录,无法更新信息.\n";
					} else if (cnt2 < 0) {
						projMsg = "  查找任务编号(" + task_num + ")在RPM对应的记录失败,无法更新信息.\n";
					}
					updateProjectMsgList.add("项目:" + project_name + projMsg);
					continue;
				}

				// 校验珠海测试部是否存在
				if (!checkProject(zhcsConn, task_num)) {
					updateProjectMsgList.add("项目:" + project_name + "(" + task_num + ")\n"
											+ "rpm的参与部门找不到珠海测试部的信息,可能已经取消珠海测试部测试,请确认;\n");
					continue;
				}

				// rpm中项目基本信息
				ResultSet rs_q_proj_info = null;
				// Reuses one prepared query for all projects and reads only the first RPM row,
				// which the count check above made unique.
				sm_q_proj_info.setString(1, task_num);
				rs_q_proj_info = sm_q_proj_info.executeQuery();
				if (rs_q_proj_info.next()) {
					String rpm_project_id = rs_q_proj_info.getString("project_id");
					String rpm_project_level = rs_q_proj_info.getString("project_level");
					// The RPM name replaces the local one, so later notes and the update carry the
					// RPM name.
					project_name = rs_q_proj_info.getString("project_name");
					String icbc_num = nvl(rs_q_proj_info.getString("projectno_zh"));
					String version = rs_q_proj_info.getString("project_version");
					String coding_dept = "";
					String test_dept = "";
					ArrayList test_dept_ph = new ArrayList();// 配合测试部门
					String rpm_pgjd = rs_q_proj_info.getString("pgjd");

					// 项目ID号
					long zhcs_project_id = getProjectId(zhcsConn, task_num);

					// 初始化工作量
					String sys_test_begin = null;
					String lastVersion_date = null;
					String report_date = null;
					String workpoint = "0";
					String proj_delphi_fp = "0";
					String proj_function_fp = "0";
					// Uses the same stage mapping as syn_newProject; the recomputed figures
					// overwrite the stored ones in the update below.
					if (rpm_pgjd != null) {
						if ("概算".equals(rpm_pgjd)) {
							proj_function_fp = rs_q_proj_info.getString("functionpoint_1");
							proj_delphi_fp = rs_q_proj_info.getString("functionpoint_d_1");
						} else if ("估算".equals(rpm_pgjd)) {
							proj_function_fp = rs_q_proj_info.getString("functionpoint_0");
							proj_delphi_fp = rs_q_proj_info.getString("functionpoint_d_0");
						} else if ("决算".equals(rpm_pgjd)) {
							proj_function_fp = rs_q_proj_info.getString("functionpoint_3");
							proj_delphi_fp = rs_q_proj_info.getString("functionpoint_d_3");
						} else if ("预算".equals(rpm_pgjd)) {
							proj_function_fp = rs_q_proj_info.getString("functionpoint_2");
							proj_delphi_fp = rs_q_proj_info.getString("functionpoint_d_2");
						}
						workpoint = String.valueOf(toFloatValue(proj_function_fp) + toFloatValue(proj_delphi_fp));
					} else {
						proj_function_fp = rs_q_proj_info.getString("functionpoint_0");
						proj_delphi_fp = rs_q_proj_info.getString("functionpoint_d_0");
						workpoint = String.valueOf(toFloatValue(proj_function_fp) + toFloatValue(proj_delphi_fp));
						projMsg = projMsg + "--评估阶段rpm_pgjd["
											+ rpm_pgjd + "]无法匹配,按估算阶段处理;\n";
					}

					// 系统测试开始日期
					sys_test_begin = getSystemTestBeginDate(rpm_project_id, rpm_project_level);
					// 测试报告定稿日期
					Syn_return retTemp = getReportDate(rpm_project_id, project_name);
					projMsg = projMsg + retTemp.retMsg;
					report_date = retTemp.stringValue;
					// 封版日期
					retTemp = getLastVersionDate(rpm_project_id, project_name);
					projMsg = projMsg + retTemp.retMsg;
					lastVersion_date = retTemp.stringValue;

					ResultSet rs_bm = null;

					String sql_bm = "select t.department_type,d.department_name "
									+ " from rpm_project_department t, rpm_departments d"
									+ " where t.department_id = d.department_id "
									+ " and t.project_id = '" + rpm_project_id + "'";
					try {
						rs_bm = sm_bm.executeQuery(sql_bm);
						while (rs_bm.next()) { // 对应项目部门
							String department_type = rs_bm.getString("department_type");
							String department_name = rs_bm.getString("department_name");
							if (department_type != null && department_name != null) {
								if ("牵头测试部门".equals(department_type.trim())) {
									test_dept = department_name;
								} else if ("牵头开发部门".equals(department_type.trim())) {
									coding_dept = department_name;
								} else if ("配合测试部门".equals(department_type.trim())) {
									test_dept_ph.add(department_name);
								}
							}
						}

						// 更新主测试部门
						Syn_return ret0 = updateMainTestManager(zhcs_project_id, test_dept);
						projMsg = projMsg + ret0.retMsg;

						// 更新配合测试部门
						Syn_return ret1 = updateSubTestManager(zhcs_project_id, test_dept_ph);
						projMsg = projMsg + ret1.retMsg;

					} finally {
						if (rs_bm != null) rs_bm.close();
					}

					// 更新项目信息
					// RPM的名称等文本以参数传入; null仍按原样存为文本"null"
					String sql_u_proj = "update ctp_pm_projectinfo set  project_name = ?, icbc_num = ?, version = ?,"
										+ " coding_dept = ?,  test_dept = ?,  workpoint = "
										+ workpoint
										+ ", workpoint_sourse = ?, sys_test_begin ="
										+ sys_test_begin
										+ ", report_date = "
										+ report_date
										+ ", lastVersion_date = "
										+ lastVersion_date
										+ ", proj_delphi_fp = "
										+ proj_delphi_fp
										+ ", proj_function_fp = "
										+ proj_function_fp
										+ " where project_id="
										+ zhcs_project_id
										+ " and task_num=?";

					// Binding order is name, projectno_zh value, version, coding_dept, test_dept,
					// stage, task_num. The where clause matches both the local id and the task
					// number.
					executeUpdate(sql_u_proj, String.valueOf(project_name), icbc_num, String.valueOf(version), coding_dept,
							test_dept, String.valueOf(rpm_pgjd), task_num);

					// 更新项目应用
					Syn_return r = updateProjAppl(task_num, rpm_pgjd);
					projMsg = projMsg + r.retMsg;

					// 标杆计算
					caculate_biaogan(zhcsConn, zhcs_project_id);
				}

				// Projects whose sync produced no notes are left out of the mail.
				if (!"".equals(projMsg)) {
					updateProjectMsgList.add("项目:" + project_name + "\n" + projMsg);
				}
				rs_q_proj_info.close();

				System.out.println(">>" + projMsg);
			} // end while rs

		} finally {
			if (rs_q_proj != null) rs_q_proj.close();
			if (sm_q_proj != null) sm_q_proj.close();
			if (sm_bm != null) sm_bm.close();
			if (sm_q_proj_info != null) sm_q_proj_info.close();

			// 在finally块中发邮件
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			String today = df.format(new Date());
			// Uses the same 2500-byte GBK splitting as syn_newProject. The count in the header is
			// the number of noted projects, which includes skipped ones.
			if (updateProjectMsgList.size() != 0) { // 有更新信息
				String memo = "【" + today + "】更新项目信息["
								+ updateProjectMsgList.size()
								+ "]个,具体如下:\n";
				for (int i = 0; i < updateProjectMsgList.size(); i++) {
					String msg = (String) updateProjectMsgList.get(i);
					int len_memo = memo.getBytes("GBK").length;
					int len_msg = msg.getBytes("GBK").length;
					if (len_memo + len_msg > 2500) {
						int len0 = 2500 - len_memo;
						String str = new String(msg.getBytes("GBK"), 0, len0, "GBK");
						memo += str;
						mail_admin.setMemo(memo + "\n(未完待续)");
						mail_admin.send();

						memo = "【" + today + "】更新项目信息["
								+ updateProjectMsgList.size()
								+ "]个,具体如下(续):\n"
								+ new String(msg.getBytes("GBK"), len0, len_msg - len0, "GBK");
					} else {
						memo += msg;
					}
				}

				mail_admin.setMemo(memo);
				mail_admin.send();
			} else {
				mail_admin.setMemo("【" + today + "】更新项目信息0个.");
				mail_admin.send();
			}
		}
	}

	
	/**
	  * 同步项目基本信息(版本,时间点),不含里程碑时间 
	  */
	public void syn_updateBasicInfo() throws SQLException, ParseException,UnsupportedEncodingException {
		// Works like syn_updateProject but refreshes only the name, projectno_zh value, version,
		// departments, stage text and the three milestone dates. workpoint, function points, test
		// managers and applications are left as they are. Versions must be '2011' or later as
		// text, excluding 2011年2月份版本, or be 待定. Unknown versions are registered through
		// synVersion, and debug output goes through logger, which must be set.
		String sql_q_proj = "select task_num,project_name from ctp_pm_projectinfo t where t.workpoint_sourse!='决算' and t.task_num is not null and ((t.version >= '2011' and t.version < '2099' and t.version!='2011年2月份版本') or t.version='待定') and status !='9'";
		Statement sm_q_proj = null;
		ResultSet rs_q_proj = null;
		PreparedStatement sm_q_proj_info = null;
		Statement sm_bm = null;
		ArrayList updateProjectMsgList = new ArrayList();
		System.out.println(sql_q_proj);
		try {
			sm_q_proj = zhcsConn.createStatement();
			sm_bm = zhcsConn.createStatement();
			sm_q_proj_info = zhcsConn.prepareStatement("select * from rpm_project where project_no=?");
			rs_q_proj = sm_q_proj.executeQuery(sql_q_proj);
			while (rs_q_proj.next()) { // 取项目信息
				String task_num = rs_q_proj.getString("task_num");
				String project_name = rs_q_proj.getString("project_name");

				// 检查任务编号在内管中是否唯一
				String projMsg = "";
				int cnt1 = CheckTaskNumZhcs(task_num);
				if (cnt1 != 1) {
					if (cnt1 == 0) {
						projMsg = "  任务编号(" + task_num + ")在内管找不到对应的记录,无法更新信息.";
					} else if (cnt1 > 1) {
						projMsg = "  任务编号(" + task_num + ")在内管找到多于1条的记录,无法更新信息.";
					} else if (cnt1 < 0) {
						projMsg = "  查找任务编号(" + task_num + ")在内管对应的记录失败,无法更新信息.";
					}
					updateProjectMsgList.add("项目:" + project_name + projMsg);
					continue;
				}

				// 检查任务编号在RPM中是否唯一
				int cnt2 = CheckTaskNumRpm(task_num);
				if (cnt2 != 1) {
					if (cnt2 == 0) {
						projMsg = "  任务编号(" + task_num + ")在RPM找不到对应的记录,无法更新信息.\n";
					} else if (cnt2 > 1) {
						projMsg = "  任务编号(" + task_num + ")在RPM找到多于1条的记录,无法更新信息.\n";
					} else if (cnt2 < 0) {
						projMsg = "  查找任务编号(" + task_num + ")在RPM对应的记录失败,无法更新信息.\n";
					}
					updateProjectMsgList.add("项目:" + project_name + projMsg);
					continue;
				}

				// 校验珠海测试部是否存在
				if (!checkProject(zhcsConn, task_num)) {
					updateProjectMsgList.add("项目:" + project_name + "(" + task_num + ")\n"
											+ "rpm的参与部门找不到珠海测试部的信息,可能已经取消珠海测试部测试,请确认;\n");
					continue;
				}

				// rpm中项目基本信息
				ResultSet rs_q_proj_info = null;
				sm_q_proj_info.setString(1, task_num);
				rs_q_proj_info = sm_q_proj_info.executeQuery();
				if (rs_q_proj_info.next()) {
					String rpm_project_id = rs_q_proj_info.getString("project_id");
					String rpm_project_level = rs_q_proj_info.getString("project_level");
					project_name = rs_q_proj_info.getString("project_name");
					String icbc_num = nvl(rs_q_proj_info.getString("projectno_zh"));
					String version = rs_q_proj_info.getString("project_version");
					String coding_dept = "";
					String test_dept = "";
					ArrayList test_dept_ph = new ArrayList();// 配合测试部门
					String rpm_pgjd = rs_q_proj_info.getString("pgjd");

					// 项目ID号
					long zhcs_project_id = getProjectId(zhcsConn, task_num);

					String sys_test_begin = null;
					String lastVersion_date = null;
					String report_date = null;

					// 系统测试开始日期
					sys_test_begin = getSystemTestBeginDate(rpm_project_id, rpm_project_level);
					// 测试报告定稿日期
					Syn_return retTemp = getReportDate(rpm_project_id, project_name);
					projMsg = projMsg + retTemp.retMsg;
					report_date = retTemp.stringValue;
					// 封版日期
					retTemp = getLastVersionDate(rpm_project_id, project_name);
					projMsg = projMsg + retTemp.retMsg;
					lastVersion_date = retTemp.stringValue;

					ResultSet rs_bm = null;

					String sql_bm = "select t.department_type,d.department_name "
									+ " from rpm_project_department t, rpm_departments d"
									+ " where t.department_id = d.department_id "
									+ " and t.project_id = '" + rpm_project_id + "'";
					try {
						rs_bm = sm_bm.executeQuery(sql_bm);
						// Departments are read here only to fill coding_dept and test_dept for the
						// update below.
						while (rs_bm.next()) { // 对应项目部门
							String department_type = rs_bm.getString("department_type");
							String department_name = rs_bm.getString("department_name");
							if (department_type != null
									&& department_name != null) {
								if ("牵头测试部门".equals(department_type.trim())) {
									test_dept = department_name;
								} else if ("牵头开发部门".equals(department_type.trim())) {
									coding_dept = department_name;
								} else if ("配合测试部门".equals(department_type.trim())) {
									test_dept_ph.add(department_name);
								}
							}
						}
					} finally {
						if (rs_bm != null) {
							rs_bm.close();
						}
					}
					
					//同步一下版本信息表
					synVersion(version);
					
					// 更新项目信息
					// RPM的名称等文本以参数传入; null仍按原样存为文本"null"
					String sql_u_proj = "update ctp_pm_projectinfo set  project_name = ?, icbc_num = ?, version = ?,"
										+ " coding_dept = ?,  test_dept = ?, workpoint_sourse = ?, sys_test_begin ="
										+ sys_test_begin
										+ ", report_date = "
										+ report_date
										+ ", lastVersion_date = "
										+ lastVersion_date
										+ " where project_id="
										+ zhcs_project_id
										+ " and task_num=?";
					logger.debug(sql_u_proj);
					// Binding order is name, projectno_zh value, version, coding_dept, test_dept,
					// stage, task_num, the same as in syn_updateProject.
					executeUpdate(sql_u_proj, String.valueOf(project_name), icbc_num, String.valueOf(version), coding_dept,
							test_dept, String.valueOf(rpm_pgjd), task_num);
				}
				if (!"".equals(projMsg)) {
					updateProjectMsgList.add("项目:" + project_name + "\n" + projMsg);
				}
				rs_q_proj_info.close();
				if (projMsg != null && !"".equals(projMsg)){
					logger.debug(task_num + ">>" + projMsg);
				}
			} // end while rs			
		} finally {
			if (rs_q_proj != null) {
				rs_q_proj.close();
			}
			if (sm_q_proj != null) {
				sm_q_proj.close();
			}
			if (sm_bm != null) {
				sm_bm.close();
			}
			if (sm_q_proj_info != null) {
				sm_q_proj_info.close();
			}

			// 在finally块中发邮件
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			String today = df.format(new Date());
			// Splits like the other mails, but the first part's header carries no count, while
			// continuation headers use the counted header of syn_updateProject.
			if (updateProjectMsgList.size() != 0) { // 有更新信息
				String memo = "【" + today + "】更新项目信息(版本，时间点),"
								+ "如下信息请关注:\n";
				for (int i = 0; i < updateProjectMsgList.size(); i++) {
					String msg = (String) updateProjectMsgList.get(i);
					int len_memo = memo.getBytes("GBK").length;
					int len_msg = msg.getBytes("GBK").length;
					if (len_memo + len_msg > 2500) {
						int len0 = 2500 - len_memo;
						String str = new String(msg.getBytes("GBK"), 0, len0, "GBK");
						memo += str;
						mail_admin.setMemo(memo + "\n(未完待续)");
						mail_admin.send();

						memo = "【" + today + "】更新项目信息["
								+ updateProjectMsgList.size()
								+ "]个,具体如下(续):\n"
								+ new String(msg.getBytes("GBK"), len0, len_msg - len0, "GBK");
					} else {
						memo += msg;
					}
				}

				mail_admin.setMemo(memo);
				mail_admin.send();
			} else {
				mail_admin.setMemo("【" + today + "】更新项目信息(版本，时间点)0个.");
				mail_admin.send();
			}
		}
	}

	/**
	 * 更新项目应用
	 * 
	 * @param task_num
	 * @param rpm_pgjd
	 * @return
	 * @throws SQLException
	 */
	private Syn_return updateProjAppl(String task_num, String rpm_pgjd) throws SQLException {
		// Brings one project's local application rows in line with RPM. Each RPM application and
		// test department either updates the matching local row's ori_fp and ori_dp or, when none
		// matched, inserts a row, stamping SynId in both cases. Local rows left unstamped are only
		// listed in the returned message for manual handling. The early returns set retCode to -1
		// when either project id cannot be found.
		String msg = "";
		Syn_return ret = new Syn_return();
		String rpm_project_id = getRpmProjectId(zhcsConn, task_num);
		if (rpm_project_id == null) {
			msg = "--编号[" + task_num + "]无法获取项目在Rpm上的Id\n";
			ret.retCode = -1;
			ret.retMsg = msg;
			return ret;
		}

		long zhcs_project_id = getProjectId(zhcsConn, task_num);
		if (zhcs_project_id == -1) {
			msg = "--编号[" + task_num + "]无法获取项目在内管上的Id\n";
			ret.retCode = -1;
			ret.retMsg = msg;
			return ret;
		}

		String sql_q_projApp = "select a.app_name,a.app_desc ,d0.department_name,t.*  "
							+ " from rpm_project_app t,rpm_app a,rpm_project_app_dept d1,rpm_departments d0"
							+ " where t.project_id = '" + rpm_project_id + "' "
							+ " and t.app_id = a.app_id"
							+ "  and t.project_app_id = d1.project_app_id"
							+ "  and d1.dept_id = d0.department_id"
							+ "  and d1.dept_type = '开发部门'"
							+ "  and t.record_status = '提交'";

		Statement sm_q_projApp = null;
		Statement sm_testDept = null;
		Statement sm_app_Qdel = null;
		ResultSet rs_q_projApp = null;
		ResultSet rs_testDept = null;
		PreparedStatement psm_app = null;
		PreparedStatement psm_app_update = null;
		PreparedStatement psm_app_update_zhcs = null;
		try {
			sm_q_projApp = zhcsConn.createStatement();
			sm_testDept = zhcsConn.createStatement();
			sm_app_Qdel = zhcsConn.createStatement();
			rs_q_projApp = sm_q_projApp.executeQuery(sql_q_projApp);

			String psmSql = "insert into ctp_pm_projappl (projappl_id, project_id, projappl_name, testteam, workpoint, workload, tester, add_date, dev_dept, appl_id, remarks, adjustcoef, oribugnum, newbugnum, s_adjustcoef, s_oribugnum, s_newbugnum, ori_fp, ori_dp, bakfield4,syn_id)"
							+ " values (ctp_pm_sq_projapplid.nextval, ?, ?, ?, 0, 0, '', to_char(sysdate,'yyyy-MM-dd'), ?, ?, '', 1, 0, 0, 1, 0, 0, ?, ?, '', '" + SynId + "')";
			psm_app = zhcsConn.prepareStatement(psmSql);
			
			// Departments other than 珠海测试部 match on the exact testteam. The next statement matches
			// 珠海测试部 against all of its groups, which covers rows that syn_newProject stored under
			// the application's test group.
			String psmSql_update = "update ctp_pm_projappl set ori_fp=?, ori_dp=?,syn_id=" + SynId + " where project_id=? and appl_id=? and dev_dept=? and testteam=? ";
			psm_app_update = zhcsConn.prepareStatement(psmSql_update);
			
			// 珠海测试部处理
			String psmSql_update_zhcs = "update ctp_pm_projappl set ori_fp=?, ori_dp=?,syn_id=" + SynId 
										+ " where project_id=? and appl_id=? and dev_dept=?"
										+ " and testteam in ('测试一组','测试二组','测试三组','测试四组','技术部','珠海测试部') ";
			psm_app_update_zhcs = zhcsConn.prepareStatement(psmSql_update_zhcs);
			
			while (rs_q_projApp.next()) { // 应用
				String appName_eng = rs_q_projApp.getString("app_name");
				String appName_chs = rs_q_projApp.getString("app_desc");
				String fp_0 = rs_q_projApp.getString("fp_0");
				String fp_1 = rs_q_projApp.getString("fp_1");
				String fp_2 = rs_q_projApp.getString("fp_2");
				String fp_3 = rs_q_projApp.getString("fp_3");
				String fpd_0 = rs_q_projApp.getString("fpd_0");
				String fpd_1 = rs_q_projApp.getString("fpd_1");
				String fpd_2 = rs_q_projApp.getString("fpd_2");
				String fpd_3 = rs_q_projApp.getString("fpd_3");
				
				String rpm_project_app_id = rs_q_projApp.getString("project_app_id");
				String dev_dept = rs_q_projApp.getString("department_name");
				
				Syn_return retTemp = getAppId(zhcsConn, appName_eng);
				if (retTemp.retCode == -1) {
					msg = msg + "找不到应用[" + appName_eng + "]\n";
					continue;
				}
				long appId = retTemp.longValue;
				String appName_zhcs = retTemp.stringValue;
				String app_fp = "0";
				String app_dp = "0";
				float app_fp_float = 0;
				float app_dp_float = 0;
				
				// Uses the same stage mapping as syn_newProject.
				if (rpm_pgjd != null) {
					if ("概算".equals(rpm_pgjd)) {
						app_fp = fp_1;
						app_dp = fpd_1;
					} else if ("估算".equals(rpm_pgjd)) {
						app_fp = fp_0;
						app_dp = fpd_0;
					} else if ("决算".equals(rpm_pgjd)) {
						app_fp = fp_3;
						app_dp = fpd_3;
					} else if ("预算".equals(rpm_pgjd)) {
						app_fp = fp_2;
						app_dp = fpd_2;
					}
					app_fp_float = toFloatValue(app_fp);
					app_dp_float = toFloatValue(app_dp);
				} else {
					app_fp = fp_0;
					app_dp = fpd_0;
					app_fp_float = toFloatValue(app_fp);
					app_dp_float = toFloatValue(app_dp);
				}
				
				try {
					String sql_testDept = "select d.department_name,t.fp_percent "
							+ " from rpm_project_app_dept t, rpm_departments d "
							+ " where t.project_app_id = '" + rpm_project_app_id
							+ "' " + " and t.dept_id = d.department_id "
							+ " and t.dept_type = '测试部门'";
					rs_testDept = sm_testDept.executeQuery(sql_testDept);
					while (rs_testDept.next()) { // 应用对应的测试部门
						String testDept = rs_testDept.getString("department_name");
						String fp_percent = rs_testDept.getString("fp_percent");

						// 测试部门处理
						float fp_percent_temp = 0;
						float app_fp_temp = 0;
						float app_dp_temp = 0;
						fp_percent_temp = toFloatValue(fp_percent);
						app_fp_temp = (fp_percent_temp * app_fp_float) / 100;
						app_dp_temp = (fp_percent_temp * app_dp_float) / 100;
						
						// Holds the number of rows updated. A value of 0 means there is no local
						// row for this application, development department and test department, so
						// one is inserted right away rather than batched.
						int cnt = 0;
						// 更新项目应用
						if ("珠海测试部".equals(testDept)) {
							// Several group rows for the same application and development
							// department cannot all receive one share. They are only stamped with
							// SynId, which keeps them out of the unstamped listing below, and a
							// note is added.
							int cnt1 = checkZhcsGroupTest(zhcs_project_id, appId, dev_dept);
							if (cnt1 > 1) {
								msg = msg
										+ "应用:" + appName_eng + ":" + appName_chs 
										+ " 开发部门:" + dev_dept
										+",由多个产品组进行测试，无法更新\n";
									// 更新该应用的综合测试产品组记录的syn_id字段
									setZhcsGroupTestSynId(zhcs_project_id, appId, dev_dept);
								continue;
							}  else if (cnt1 < 0) {
								msg = msg
										+ "应用:" + appName_eng + ":" + appName_chs 
										+ " 开发部门:" + dev_dept
										+ ",测试产品组数量检查失败，无法更新\n";
								continue;
							}
							
							psm_app_update_zhcs.setFloat(1, app_fp_temp);
							psm_app_update_zhcs.setFloat(2, app_dp_temp);
							psm_app_update_zhcs.setLong(3, zhcs_project_id);
							psm_app_update_zhcs.setLong(4, appId);
							psm_app_update_zhcs.setString(5, dev_dept);
							cnt = psm_app_update_zhcs.executeUpdate();
						} else {
							psm_app_update.setFloat(1, app_fp_temp);
							psm_app_update.setFloat(2, app_dp_temp);
							psm_app_update.setLong(3, zhcs_project_id);
							psm_app_update.setLong(4, appId);
							psm_app_update.setString(5, dev_dept);
							psm_app_update.setString(6, testDept);
							cnt = psm_app_update.executeUpdate();
						}
						// The inserted row uses testDept as RPM names it, so a new row for 珠海测试部
						// carries that name rather than the application's test group.
						if (cnt == 0) {
							psm_app.setLong(1, zhcs_project_id);
							psm_app.setString(2, appName_zhcs);
							psm_app.setString(3, testDept);
							psm_app.setString(4, dev_dept);
							psm_app.setLong(5, appId);
							psm_app.setFloat(6, app_fp_temp);
							psm_app.setFloat(7, app_dp_temp);
							psm_app.executeUpdate();
						}
					}
				} finally {
					if (rs_testDept != null) rs_testDept.close();
				}
			} // end while rs_q_projApp
			// 检查哪些应用已经从rpm删除
			String sql_app_Qdel = "select * from ctp_pm_projappl t where project_id="
								+ zhcs_project_id
								+ " and syn_id!='" + SynId + "'";
			// Unstamped rows include applications or department pairs no longer in RPM and
			// applications skipped above. They are kept and listed, not deleted.
			ResultSet rs_app_Qdel = null;
			try {
				rs_app_Qdel = sm_app_Qdel.executeQuery(sql_app_Qdel);
				while (rs_app_Qdel.next()) {
					String appName = rs_app_Qdel.getString("projappl_name");
					String dev_dept = rs_app_Qdel.getString("dev_dept");
					String test_dept = rs_app_Qdel.getString("testteam");
					msg = msg + "应用:" + appName
							+ " ,开发部门:" + dev_dept
							+ ",测试部门:" + test_dept
							+ ",未从项目中删除，请手工处理;\n";
				}
			} finally {
				if (rs_app_Qdel != null) rs_app_Qdel.close();
			}
		} finally {
			if (rs_q_projApp != null) rs_q_projApp.close();
			if (rs_testDept != null) rs_testDept.close();
			if (sm_testDept != null) sm_testDept.close();
			if (sm_app_Qdel != null) sm_app_Qdel.close();
			if (sm_q_projApp != null) sm_q_projApp.close();
			if (psm_app != null) psm_app.close();
			if (psm_app_update != null) psm_app_update.close();
			if (psm_app_update_zhcs != null) psm_app_update_zhcs.close();
			ret.retMsg = msg;
		}
		
		return ret;
	}
	
	
	/**
	检查项目应用的测试部门包含珠海测试部,该项目应用的测试产品组在更新时应只更新一次.
	@param zhcsProjectId 内管项目ID
	@param appId 应用id
	@param dev_dept 开发部门
	@exception SQLException
	@return -1:无查询结果,0:不包含珠海测试部,1:包含珠海测试部只有一条记录,>1:包含珠海测试部有多条记录
	*/
	private int checkZhcsGroupTest(long zhcsProjectId, long appId, String dev_dept) throws SQLException{
		// Counts this application's rows for the development department whose testteam is 珠海测试部 or
		// one of its groups. count(*) returns one row even when nothing matches, which gives 0.
		String sql = "select count(*) cnt from ctp_pm_projappl t where t.project_id ="
						+ zhcsProjectId 
						+ " and t.appl_id='" + appId 
						+ "' and t.dev_dept=?"
						+ " and t.testteam in ('测试一组','测试二组','测试三组','测试四组','技术部','珠海测试部')";
		PreparedStatement sm = null;
		ResultSet rs = null;
		try {
			sm = zhcsConn.prepareStatement(sql);
			sm.setString(1, dev_dept);
			rs = sm.executeQuery();
			if (rs.next()) {
				return rs.getInt("cnt");
			} else {
				return -1;
			}
		} finally {
			if (rs != null) rs.close();
			if (sm != null) sm.close();
		}
	}
	
	/**
	设置项目应用的综合测试的记录的syn_id,使得该项目应用的测试产品组在更新时能更新一次.
	@param zhcsProjectId 内管项目ID
	@param appId 应用id
	@param dev_dept 开发部门
	@exception SQLException
	@return 执行记录
	*/
	private int setZhcsGroupTestSynId(long zhcsProjectId, long appId, String dev_dept) throws SQLException{
		// Stamps every group row of this application and development department with SynId and
		// returns how many rows changed.
		String sql = "update ctp_pm_projappl t set t.syn_id='" + SynId
				+"' where t.project_id ="
				+ zhcsProjectId 
				+ " and t.appl_id='" + appId 
				+ "' and t.dev_dept=?"
				+ " and t.testteam in ('测试一组','测试二组','测试三组','测试四组','技术部','珠海测试部')";
		PreparedStatement sm = null;
		try {
			sm = zhcsConn.prepareStatement(sql);
			sm.setString(1, dev_dept);
			return sm.executeUpdate();
		} finally {
			if (sm !=null) {
				sm.close();
			}
		}
	}

	/**
	 * 检查任务编号在内管中是否唯一
	 * 
	 * @param taskNum
	 * @throws SQLException
	 * @return -1:无查询结果,0:未找到记录,1:找到记录,>1:找到多于1条得记录
	 */
	private int CheckTaskNumZhcs(String taskNum) throws SQLException {
		// Counts local rows with this task number, ignoring status '9' and the version 项目取消测试二部配合.
		// A row with a NULL version or status fails the != tests and is not counted either.
		String sql = "select count(*) cnt from ctp_pm_projectinfo t "
					+ "where t.task_num =?"
					+ " and version!='项目取消测试二部配合' and status !='9'";
		PreparedStatement sm = null;
		ResultSet rs = null;
		try {
			sm = zhcsConn.prepareStatement(sql);
			sm.setString(1, taskNum);
			rs = sm.executeQuery();
			if (rs.next()) {
				return rs.getInt("cnt");
			} else {
				return -1;
			}
		} finally {
			if (rs != null) rs.close();
			if (sm != null) sm.close();
		}
	}

	/**
	 * 检查任务编号在RPM中是否唯一
	 * 
	 * @param taskNum
	 * @throws SQLException
	 * @return -1:无查询结果,0:未找到记录,1:找到记录,>1:找到多于1条得记录
	 */
	private int CheckTaskNumRpm(String taskNum) throws SQLException {
		// Counts RPM projects with this project_no; the caller needs exactly 1 to continue.
		String sql = "select count(*) cnt from rpm_project t where t.project_no =? ";
		PreparedStatement sm = null;
		ResultSet rs = null;
		try {
			sm = zhcsConn.prepareStatement(sql);
			sm.setString(1, taskNum);
			rs = sm.executeQuery();
			if (rs.next()) {
				return rs.getInt("cnt");
			} else {
				return -1;
			}
		} finally {
			if (rs != null) rs.close();
			if (sm != null) sm.close();
		}

	}

	/**
	 * 获取新增项目id
	 * 
	 * @return
	 * @throws SQLException
	 */
	private long getNewProjectId(Connection zhcsConn) throws SQLException {
		// Returns the next CTP_PM_SQ_PROJID value. It returns -1 when no row comes back, or when
		// the query throws; in that case the stack trace is printed and the exception is
		// swallowed.
		Statement sm = null;
		ResultSet rs = null;
		String sql = "select  CTP_PM_SQ_PROJID.Nextval newId from dual";
		try {
			sm = zhcsConn.createStatement();
			rs = sm.executeQuery(sql);
			if (rs.next()) {
				return rs.getLong("newId");
			} else {
				return -1;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (rs != null) rs.close();
			if (sm != null) sm.close();
		}

	}

	/**
	 * 根据任务编号获取内管的项目id
	 * 
	 * @param task_num
	 * @return -1=没找到
	 * @throws SQLException
	 */
	private long getProjectId(Connection zhcsConn, String task_num) throws SQLException {
		// Returns project_id of the first row with this task number, or -1 when there is none; a
		// failed query also prints its stack trace and gives -1.
		PreparedStatement sm = null;
		ResultSet rs = null;
		String sql = "select project_id from ctp_pm_projectinfo where task_num = ?";
		try {
			sm = zhcsConn.prepareStatement(sql);
			sm.setString(1, task_num);
			rs = sm.executeQuery();
			if (rs.next()) {
				return rs.getLong("project_id");
			} else {
				return -1;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (rs != null) rs.close();
			if (sm != null) sm.close();
		}
	}

	/**
	 * 根据任务编号获取RPM的项目id
	 * 
	 * @param task_num
	 * @return null=没找到
	 * @throws SQLException
	 */
	private String getRpmProjectId(Connection zhcsConn, String task_num) throws SQLException {
		// Returns RPM's project_id as text for this project_no, or null when there is no row or
		// the query fails.
		PreparedStatement sm = null;
		ResultSet rs = null;
		String sql = "select project_id from rpm_project where project_no = ?";
		try {
			sm = zhcsConn.prepareStatement(sql);
			sm.setString(1, task_num);
			rs = sm.executeQuery();
			if (rs.next()) {
				return rs.getString("project_id");
			} else {
				return null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (rs != null) rs.close();
			if (sm != null) sm.close();
		}
	}

	/**
	 * 根据应用英文名称获取内管应用id
	 * 
	 * @param engName
	 * @return Syn_return -1=没找到
	 * @throws SQLException
	 */
	private Syn_return getAppId(Connection zhcsConn, String engName) throws SQLException {
		// On a match, longValue and stringValue are set and retCode keeps Syn_return's default. No
		// match, or a failed query, sets retCode to -1.
		Syn_return ret = new Syn_return();
		PreparedStatement sm = null;
		ResultSet rs = null;
		String sql = "select appl_id,appl_name from ctp_pm_application t where t.engname_rpm=?";
		try {
			sm = zhcsConn.prepareStatement(sql);
			sm.setString(1, engName);
			rs = sm.executeQuery();
			if (rs.next()) {
				ret.longValue = rs.getLong("appl_id");
				ret.stringValue = rs.getString("appl_name");
				return ret;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (rs != null) rs.close();
			if (sm != null) sm.close();
		}
		ret.retCode = -1;
		return ret;
	}

	/**
	 * 根据RPM项目Id获取系统测试开始日期
	 * 
	 * @param rpm_project_id
	 * @return to_date(...)表达式, 无日期时为"null"
	 * @throws SQLException
	 * @throws ParseException
	 */
	private String getSystemTestBeginDate(String rpm_project_id, String rpm_project_level) throws SQLException, ParseException {
		ResultSet rs_xt = null;
		Statement sm_xt = null;
		// Reads the baseline start of a plan task whose name begins with 系统测试. The query has no
		// ordering, so with several such tasks the row used depends on the database. The result is
		// an SQL fragment spliced into the insert or update.
		String sql_xt = "select to_char(t.task_begin_baseline1,'YYYY-MM-DD') task_begin_baseline1,"
					+ "to_char(t.task_end_baseline1 ,'YYYY-MM-DD') task_end_baseline1 "
					+ "  from rpm_project_plan t "
					+ " where  t.task_name like '系统测试%' and t.project_id='"
					+ rpm_project_id + "'";
		String sys_test_begin = null;
		try {
			sm_xt = zhcsConn.createStatement();
			rs_xt = sm_xt.executeQuery(sql_xt);
			if (rs_xt.next()) {
				sys_test_begin = rs_xt.getString("task_begin_baseline1");
			}
			// 小型和普通项目顺延3天,其余不变
			if (!"普通项目".equals(rpm_project_level) && !"小型项目".equals(rpm_project_level)) {
				if (sys_test_begin == null) {
					sys_test_begin = "null";
				} else {
					sys_test_begin = "to_date('" + sys_test_begin + "','yyyy-mm-dd')";
				}
			} else {
				if (sys_test_begin == null) {
					sys_test_begin = "null";
				} else {
					// Calendar.add rolls over into the next month or year, so day 30 of a 31-day
					// month moves to day 2 of the next. The text is then wrapped in to_date.
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					Date d1 = df.parse(sys_test_begin);
					Calendar g = Calendar.getInstance();
					g.setTime(d1);
					g.add(Calendar.DATE, 3);
					Date d2 = g.getTime();
					sys_test_begin = df.format(d2);
					sys_test_begin = "to_date('" + sys_test_begin + "','yyyy-mm-dd')";
				}
			}
			return sys_test_begin;
		} finally {
			if (rs_xt != null) rs_xt.close();
			if (sm_xt != null) sm_xt.close();
		}
	}

	/**
	 * 测试报告定稿日期
	 * 
	 * @param rpm_project_id
	 * @param project_name
	 * @return stringValue为to_date(...)表达式, 无日期时为"null"
	 * @throws SQLException
	 */
	private Syn_return getReportDate(String rpm_project_id, String project_name) throws SQLException {
		Syn_return ret = new Syn_return();
		ResultSet rs_bg = null;
		Statement sm_bg = null;
		String report_date = null;
		ret.retMsg = "";
		// Matches plan tasks whose name contains 测试报告 followed later by 定稿, excluding names that
		// mention 集成, 性能 or 准入, with the latest baseline end first.
		String sql_bg = "select t.task_name,to_char(t.task_end_baseline1,'yyyy-MM-dd') task_end_baseline1 "
					+ "from rpm_project_plan t "
					+ " where t.task_name like '%测试报告%定稿%' and t.task_name not like '%集成%' "
					+ " and t.task_name not like '%性能%' and t.task_name not like '%准入%' "
					+ " and t.project_id ='" + rpm_project_id + "' "
					+ " order by t.task_end_baseline1 desc";
		try {
			sm_bg = zhcsConn.createStatement();
			rs_bg = sm_bg.executeQuery(sql_bg);
			// Keeps the first non-null date. In descending order, Oracle puts NULL dates first, so
			// undated rows are passed over. When another row follows once a date is set, it
			// records a note naming the chosen date and stops.
			while (rs_bg.next()) {
				if (report_date != null) {
					ret.retMsg = "匹配到包含多个《测试报告定稿》日期，系统默认取大的日期[" + report_date + "]。";
					break;
				}
				report_date = rs_bg.getString("task_end_baseline1");
			}
			if (report_date == null) {
				report_date = "null";
			} else {
				report_date = "to_date('" + report_date + "','yyyy-mm-dd')";
			}
			ret.stringValue = report_date;
			return ret;
		} finally {
			if (rs_bg != null) rs_bg.close();
			if (sm_bg != null) sm_bg.close();
		}
	}

	/**
	 * 封版日期
	 * 
	 * @param rpm_project_id
	 * @param project_name
	 * @return stringValue为to_date(...)表达式, 无日期时为"null"
	 * @throws SQLException
	 */
	private Syn_return getLastVersionDate(String rpm_project_id, String project_name) throws SQLException {
		Syn_return ret = new Syn_return();
		ResultSet rs_fb = null;
		Statement sm_fb = null;
		String lastVersion_date = null;
		ret.retMsg = "";
		// Only tasks named exactly 封版验证 count. Selection works as in getReportDate, but the note
		// does not name the date.
		String sql_fb = "select t.task_name,to_char(t.task_end_baseline1,'yyyy-MM-dd') task_end_baseline1 "
					+ "from rpm_project_plan t "
					+ " where t.task_name = '封版验证' "
					+ " and t.project_id ='" + rpm_project_id + "' "
					+ " order by t.task_end_baseline1 desc";
		try {
			sm_fb = zhcsConn.createStatement();
			rs_fb = sm_fb.executeQuery(sql_fb);
			while (rs_fb.next()) {
				if (lastVersion_date != null) {
					ret.retMsg =  "--匹配到包含多个《封版验证》日期，系统默认取大的日期。\n";
					break;
				}
				lastVersion_date = rs_fb.getString("task_end_baseline1");
			}
			if (lastVersion_date == null) {
				lastVersion_date = "null";
			} else {
				lastVersion_date = "to_date('" + lastVersion_date + "','yyyy-mm-dd')";
			}
			ret.stringValue = lastVersion_date;
			return ret;
		} finally {
			if (rs_fb != null) rs_fb.close();
			if (sm_fb != null) sm_fb.close();
		}
	}

	/**
	 * 更新主测试部门
	 * 
	 * @param zhcs_project_id
	 * @param test_dept
	 * @throws SQLException
	 */
	private Syn_return updateMainTestManager(long zhcs_project_id, String test_dept) throws SQLException {
		Syn_return ret = new Syn_return();
		PreparedStatement sm0 = null;
		ResultSet rs0 = null;
		ret.retMsg = "";
		try {
			// 部门名称以参数传入
			sm0 = zhcsConn.prepareStatement("select count(*) cnt from pm_testmanager where project_id='"
					 + zhcs_project_id
					 + "' and dept=? and type='1'");
			sm0.setString(1, test_dept);
			rs0 = sm0.executeQuery();

			// When no type '1' row names the current lead department, existing type '1' rows are
			// first copied to pm_testmanager_bak. They are then renamed to that department, with
			// tester and group cleared. If there were none, a new row is inserted. Example: stored
			// A, RPM now says B, so the A row is backed up and becomes B.
			if (rs0.next()) {
				int cnt0 = rs0.getInt("cnt");
				if (cnt0 == 0) {
					// 备份旧的记录
					executeUpdate("insert into pm_testmanager_bak "
									+ "select * from pm_testmanager "
									+ "where project_id='" + zhcs_project_id
									+ "' and type='1' and dept!=? ", test_dept);

					int updateCount = executeUpdate("update pm_testmanager "
										+ "set dept=?"
										+ ",testername='',testgroup='',syn_id='" + SynId
										+ "' where project_id='" + zhcs_project_id
										+ "' and type='1' and dept!=?", test_dept, test_dept);

					if (updateCount == 0) {
						executeUpdate("insert into pm_testmanager(project_id,testername,testgroup,dept,type,syn_id)"
										+ " values("
										+ zhcs_project_id
										+ ",'','',?"
										+ ",'1','" + SynId + "')", test_dept);
						ret.retMsg = " 写入牵头测试部门为[" + test_dept + "]\n";
					} else {
						ret.retMsg = " 修改牵头测试部门为[" + test_dept + "]\n";
					}
				} else {
					// When the department already matches, only syn_id is refreshed, so tester and
					// group assignments are kept.
					executeUpdate("update pm_testmanager set syn_id='" + SynId
								+ "' " + " where project_id='" + zhcs_project_id
								+ "' and dept=?"
								+ " and type='1'", test_dept);
				}
			}
		} finally {
			if (rs0 != null) rs0.close();
			if (sm0 != null) sm0.close();
		}
		return ret;
	}

	/**
	 * 校验项目在RPM中,其部门中含有珠海测试部
	 * 
	 * @param zhcsConn
	 * @param task_num
	 * @return false:不含有珠海测试部,true:含有珠海测试部.
	 * @throws SQLException
	 */
	private boolean checkProject(Connection zhcsConn, String task_num) throws SQLException {
		PreparedStatement sm = null;
		ResultSet rs = null;
		
		// Gives true when the RPM project with this number has at least one department named
		// 珠海测试部. Zero matches give false.
		String sql = "select count(*) cnt from (select t.*,d1.department_name from rpm_project t ,"
					+ "rpm_project_department d,rpm_departments d1 "
					+ " where  t.project_id=d.project_id and t.project_no=? "
					+ "and d1.department_id = d.department_id and d1.department_name='珠海测试部' )" 
					+ " where department_name is not null ";
		try {
			sm = zhcsConn.prepareStatement(sql);
			sm.setString(1, task_num);
			rs = sm.executeQuery();
			if (rs.next()) {
				return rs.getInt("cnt") > 0;
			} else {
				return false;
			}
		} finally {
			if (rs != null) rs.close();
			if (sm != null) sm.close();
		}
	}

	/**
	 * 更新配合测试部门
	 * 
	 * @param zhcs_project_id
	 * @param test_dept_ph
	 * @throws SQLException
	 */
	private Syn_return updateSubTestManager(long zhcs_project_id, ArrayList test_dept_ph) throws SQLException {
		Syn_return ret = new Syn_return();
		PreparedStatement sm = null;
		ResultSet rs = null;
		Statement sm1 = null;
		ResultSet rs1 = null;
		ret.retMsg = "";
		String insMsg = "";
		try {
			// 部门名称以参数传入
			sm = zhcsConn.prepareStatement("select count(*) cnt from pm_testmanager "
								+ "where project_id='" + zhcs_project_id
								+ "' and dept=? "
								+ " and type='2'");
			sm1 = zhcsConn.createStatement();
			// Each cooperating department is inserted when absent or stamped with SynId when
			// present. A name repeated in the list is inserted once and stamped the second time.
			for (int i = 0; i < test_dept_ph.size(); i++) {
				String test_dept = (String) test_dept_ph.get(i);
				sm.setString(1, test_dept);
				rs = sm.executeQuery();
				if (rs.next()) {
					int cnt = rs.getInt("cnt");
					if (cnt == 0) {
						executeUpdate("insert into pm_testmanager(project_id,testername,testgroup,dept,type,syn_id) "
										+ "values("
										+ zhcs_project_id
										+ ",'','',?"
										+ ",'2','" + SynId + "')", test_dept);
						insMsg = insMsg + test_dept + "、";
					} else {
						executeUpdate("update pm_testmanager set syn_id='"  + SynId
								+ "' where project_id='" + zhcs_project_id
								+ "' and dept=? " + " and type='2'", test_dept);
					}
				}
			}
			if (!"".equals(insMsg)) {
				insMsg = "新增配合测试部门:" + insMsg + "\n";
			}
			
			// 找出syn_id!=新SynId的不满足条件的记录,备份后,删除
			sm1.executeUpdate("insert into pm_testmanager_bak "
							+ "select * from pm_testmanager "
							+ "where project_id='" + zhcs_project_id
							+ "' "
							+ "and type='2' "
							+ "and syn_id!='" + SynId
							+ "'");
			
			// This loop must finish before the cleanup below, which backs up, lists and deletes
			// type '2' rows not stamped this run, all under one condition. The mail therefore
			// names exactly the rows removed. An empty cooperating list removes every type '2' row
			// of the project.
			rs1 = sm1.executeQuery("select dept from pm_testmanager "
							+ "where project_id='" + zhcs_project_id
							+ "' "
							+ "and type='2' "
							+ "and syn_id!='" + SynId
							+ "'");
			
			String delMsg = "";
			while (rs1.next()) {
				String subDept = rs1.getString("dept");
				delMsg = delMsg + subDept + "、";
			}
			
			if (!"".equals(delMsg)) {
				delMsg = "删除配合测试部门:" + delMsg +"\n";
			}
			sm1.executeUpdate("delete from pm_testmanager "
							+ "where project_id='" + zhcs_project_id
							+ "' "
							+ "and type='2' "
							+ "and syn_id!='" + SynId
							+ "'");
			ret.retMsg = insMsg + delMsg;
			return ret;
		} finally {
			if (rs != null) rs.close();
			if (sm != null) sm.close();
			if (rs1 != null) rs1.close();
			if (sm1 != null) sm1.close();
		}
	}

	/**
	 * 根据应用英文名称获取测试组
	 * 
	 * @param zhcsConn
	 * @param engName
	 * @return 测试组, 没找到为null
	 * @throws SQLException
	 */
	private String getAppTestteam(Connection zhcsConn, String engName) throws SQLException{
		// Returns test_team from the first ctp_pm_application row with this RPM name, or null when
		// there is no row or the query fails.
		PreparedStatement sm = null;
		ResultSet rs = null;
		String sql = "select test_team from ctp_pm_application t where t.engName_rpm=?";
		try {
			sm = zhcsConn.prepareStatement(sql);
			sm.setString(1, engName);
			rs = sm.executeQuery();
			if (rs.next()) {
				return rs.getString("test_team");
			} else {
				return null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (rs != null) rs.close();
			if (sm != null) sm.close();
		}		
	}
	
	/**
	 * 检查版本是否已存在，如果没有，则进行添加
	 *
	 * @param version
	 * @throws SQLException
	 */
	private void synVersion(String version) throws SQLException{
		// Calls Synrpm_version.hasVersion and, only when it returns false, builds a
		// Synrpm_version. It wires that object with this object's logger, mailers and connection
		// and calls addNewVersion, so the version work uses the same connection.
		boolean hasVersion = Synrpm_version.hasVersion(zhcsConn, version);
		if(!hasVersion){
			Synrpm_version synversion = new Synrpm_version();
			synversion.setLogger(logger);
			synversion.setAdminMail(mail_admin);
			synversion.setSysMail(mail_sys);
			synversion.setZhcsConnection(zhcsConn);
			synversion.addNewVersion(version);
		}
	}
	
	/**
	 * 以文本参数执行更新语句
	 */
	private int executeUpdate(String sql, String... params) throws SQLException {
		// Binds each parameter as text to positions 1, 2 and so on, so callers must pass values in
		// the order the placeholders appear. It returns the affected row count and closes the
		// statement even when execution fails.
		PreparedStatement ps = zhcsConn.prepareStatement(sql);
		try {
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/**
	 * null and empty text become 0; other text goes to Float.valueOf, so "12.5" gives 12.5.
	 * Non-numeric text throws NumberFormatException out of the sync.
	 */
	private float toFloatValue(String floatStr) {
		float floatValue = 0;
		if (floatStr != null && !"".equals(floatStr)) {
			floatValue = Float.valueOf(floatStr);
		}
		return floatValue;
	}

	private String nvl(String str) {
		if (str == null) {
			return "";
		} else {
			return str;
		}
	}
	
	/**
	 * Truncates toward zero to two decimals: 12.349 becomes 1234 hundredths and prints as 12.34,
	 * and -1.239 prints as -1.23. Values above about 21474836 reach the int limit in the cast.
	 */
	private String toString(double d) {
		return String.valueOf((float)((int)(d*100)/100.0));
	}
}
