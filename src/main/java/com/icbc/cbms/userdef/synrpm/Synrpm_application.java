/*
 * Copies application records from RPM tables into ctp_pm_application. Callers must inject the
 * logger, the connection and the admin Mailer before calling syn_application. That method reads
 * RPM applications named between 'F-AAAA' and 'F-ZZZZ' and skips any whose name contains 停用. For
 * each name with no match in engname_rpm, it takes a sequence id, inserts a row and records a
 * result line, and the lines are mailed to the admin in chunks limited by GBK byte length.
 * sameName separately renames applications on another connection, using a spreadsheet mapping
 * inside one transaction.
 */
package com.icbc.cbms.userdef.synrpm;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class Synrpm_application {
	
	private Mailer mail_admin = null;
	private Mailer sys_mail = null;
	private Logger logger=null;
	private Connection zhcsConn = null;

	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	public void setConnection(Connection zhcsConn) {
		this.zhcsConn = zhcsConn;
	}
	public void setAdminMail(Mailer mail_admin) {
		this.mail_admin = mail_admin;
	}
	public void setSysMail(Mailer sys_mail) {
		this.sys_mail = sys_mail;
	}
	
	/**
	 * 通过读取excel文档，将原RPM应用名称修改为新RPM应用名称
	 * 
	 * @param c2msConn
	 * @throws SQLException
	 * @throws IOException 
	 */
	public void sameName(Connection c2msConn)throws SQLException, IOException{
		// Reads the first sheet of the workbook at this relative path, so the working directory
		// must contain the excel folder.
		FileInputStream fileIn=new FileInputStream("./excel/RPM内管应用对照表.xls");
		POIFSFileSystem fs=new POIFSFileSystem(fileIn);
		HSSFWorkbook wb=new HSSFWorkbook(fs);
		HSSFSheet sheet=wb.getSheetAt(0);
		HSSFRow row=null;
		HSSFCell cell0 = null;
		HSSFCell cell1 = null;
		int lastRowNum = sheet.getLastRowNum();
		// Autocommit is off, so all renames commit together at the end or are rolled back together
		// on any failure.
		c2msConn.setAutoCommit(false);
		PreparedStatement sm=null;
		try {
			System.out.println(lastRowNum);
			sm=c2msConn.prepareStatement("update ctp_pm_application set appl_name=? where appl_name=?");
			// Visits rows 0 to lastRowNum; for example, lastRowNum 10 covers rows 0 through 10.
			for(int i=0;i<=lastRowNum;i++){
				row=sheet.getRow(i);
				cell0 = row.getCell(0);
				cell1 = row.getCell(1);
				String c2msAppName="";
				String rpmAppName ="";
				// The loop stops at the first row missing either cell, so rows after it are never
				// read.
				if(cell0==null||cell1==null){
				System.out.println("更新版本名称"+(i+1)+"个");
					break;
				}else{
					c2msAppName=cell0.getStringCellValue().trim();
					rpmAppName=cell1.getStringCellValue().trim();
				}
				//循环更新每个应用的名称
				sm.setString(1, rpmAppName);
				sm.setString(2, c2msAppName);
				sm.execute();
			}
		} catch (Exception sqle) {
			sqle.printStackTrace();
			// 出错时撤销本表已做的更新, 并把错误交给调用方
			c2msConn.rollback();
			throw sqle;
 		}finally{
			if(sm!=null)
			sm.close();
		}
		// Reached only when the loop finished without an exception.
		c2msConn.commit();
	}

	/**
	 * 获取应用的信息--创建应用
	 * 
	 * @throws SQLException
	 * @throws UnsupportedEncodingException 
	 */
	public void syn_application()
			throws SQLException, UnsupportedEncodingException {
		logger.info("【应用信息更新检查开始】");
		Statement sm = null;
		ResultSet currentAppsInRpm = null;

		ArrayList messagesForMail = new ArrayList();

		// Left joins keep applications whose department or system is missing, which yields null
		// names. The departments table is joined twice, once for the development department and
		// once for the test department.
		String sql = " select applName,app_desc, dev_dept, test_dept, s.sys_name sys_name  from "
				+ "(select applName,app_desc, dev_dept, sys_id, d2.department_name test_dept from "
				+ "(select applName,app_desc, test_dept, sys_id, d1.department_name dev_dept  from "
				+ "(select app_name applName,app_desc, dev_dept, test_dept, sys_id from rpm_app where app_name > 'F-AAAA' "
				+ " and app_name < 'F-ZZZZ') t" + " left join rpm_departments d1 on t.dev_dept = d1.department_id)"// 开发部门
				+ " t1 left join rpm_departments d2 on t1.test_dept = d2.department_id)"// 实施部门
				+ " t2  left join rpm_system s on t2.sys_id = s.sys_id"
				+ " order by applName";

		try {
			sm = zhcsConn.createStatement();
			currentAppsInRpm = sm.executeQuery(sql);

			while (currentAppsInRpm.next()) {
				String appEnglishName = currentAppsInRpm
						.getString("applName");// 英文简称
				String appChineseName = currentAppsInRpm
						.getString("app_desc");// 中文名称

				String dev_dept = currentAppsInRpm.getString("dev_dept");// 开发部门
				String test_dept = currentAppsInRpm.getString("test_dept");// 实施部门
				String sys_name = currentAppsInRpm.getString("sys_name");// 应用所属系统

				// Marked names are skipped before any lookup or id allocation.
				if (appEnglishName.indexOf("停用") >= 0) {
					continue;
				}

				int applCountOfEnglishNameInC2ms = this
						.getAppCountOfEnglishNameInC2ms(appEnglishName.trim());
				// Only a count of exactly 0 inserts a row. An existing name gives a count above 0
				// and a query error gives -1, and both skip the application.
				if (applCountOfEnglishNameInC2ms == 0) { // rpm有,c2ms没有时
					int newApplicationId = this.getNewApplicationId();
					// When no id is available, the application is only logged at debug level and
					// does not appear in the mail.
					if (newApplicationId != -1) { // 获取应用id成功

						Application app = new Application();
						app.setChsName(appChineseName);
						app.setEngName(appEnglishName);
						app.setDevelopmentDepartment(dev_dept);
						app.setTestDepartment(test_dept);
						app.setSystem(sys_name);
						app.setId(newApplicationId);

						boolean insertSuccess = this
								.insertNewApplication(app);

						// Both outcomes are reported in the mail; a failure gets a trailing
						// marker.
						if (insertSuccess) { // 新增应用成功
							String msg = "新增应用:" + appEnglishName + " 内管ID:"
									+ newApplicationId + ";\n";
							messagesForMail.add(msg);
						} else { // 新增应用失败
							String msg = "新增应用:" + appEnglishName + " 内管ID:"
									+ newApplicationId + ";--失败\n";
							messagesForMail.add(msg);
						}
					} else {
						logger.debug("无法获取新应用ID");
					}
				}
			}
		} finally {
			// Sending in finally means rows inserted before an exception are still reported;
			// sendMail sends nothing when the list is empty.
			sendMail(messagesForMail);
			if (currentAppsInRpm != null) {
				currentAppsInRpm.close();
			}
			if (sm != null) {
				sm.close();
			}
			logger.debug("【应用信息更新检查结束】");
		}
	}

	/**
	 * 获取新增的应用ID
	 * 
	 * @return int id: 成功时，返回新的应用ID。异常时返回-1；
	 * @throws SQLException
	 */
	private int getNewApplicationId() throws SQLException {
		Statement sm = null;
		ResultSet rs = null;

		// Each call consumes a sequence value, even if the insert that follows fails.
		String sql = "select CTP_PM_SQ_APPL.Nextval SQ from dual";
		try {
			sm = zhcsConn.createStatement();
			rs = sm.executeQuery(sql);
			if (rs.next()) {
				// Returning inside try still runs the finally block, which closes the result set
				// and the statement.
				return rs.getInt("SQ");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (rs != null)
				rs.close();
			if (sm != null) {
				sm.close();
			}
		}
		return -1;
	}

	/**
	 * 向数据库中插入新应用
	 * 
	 * @param application
	 * @return true: 插入成功， false：插入失败
	 */
	private boolean insertNewApplication(Application application) {
		PreparedStatement sm = null;
		boolean insertResult = false;
		try {
			String sql = "insert into ctp_pm_application(appl_id,appl_name,test_dept,system,dev_dept,status,"
					+ "SYN_TIMESTAMP,engname_rpm,chsname_rpm)"
					+ " values (?,?,?,?,?,'0',to_char(sysdate,'yyyy-mm-dd hh24:mi:ss'),?,?)";
			sm = zhcsConn.prepareStatement(sql);
			sm.setInt(1, application.getId());
			// appl_name stores engName:chsName joined by a colon. engname_rpm and chsname_rpm hold
			// the two parts separately, and engname_rpm is the column the existence check matches.
			sm.setString(2, application.getEngName() + ":" + application.getChsName());
			// A null department becomes the text "null" through String.valueOf.
			sm.setString(3, String.valueOf(application.getTestDepartment())); // 字段名是实施部门，但在RPM中，对应的是测试部门
			sm.setString(4, String.valueOf(application.getSystem()));
			sm.setString(5, String.valueOf(application.getDevelopmentDepartment()));
			sm.setString(6, String.valueOf(application.getEngName()));
			sm.setString(7, String.valueOf(application.getChsName()));

			// Success means at least one row was affected; an SQLException is logged and the
			// method returns false.
			insertResult = sm.executeUpdate() > 0;

		} catch (SQLException e) {
			logger.error("插入应用" + application.getEngName() + "失败", e);
		} finally {
			try {
				if (sm != null) {
					sm.close();
				}
			} catch (SQLException e) {
				logger.error("关闭语句或结果集失败", e);
			}
		}
		return insertResult;
	}

	/**
	 * 检测应用英文名在c2ms中存在情况
	 * 
	 * @param appEnglishName
	 * @return 0:不存在,>0:存在;-1:查询数据库出错
	 */
	private int getAppCountOfEnglishNameInC2ms(String appEnglishName) {
		PreparedStatement sm = null;
		ResultSet rs = null;
		try {
			sm = zhcsConn.prepareStatement("select count(*) cnt from ctp_pm_application t where t.engname_rpm=?");
			sm.setString(1, appEnglishName.trim());
			rs = sm.executeQuery();
			if (rs.next()) {
				return rs.getInt("cnt");
			}
		} catch (SQLException sqle) {
			logger.error(sqle);
			return -1;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (sm != null)
					sm.close();
			} catch (SQLException sqle) {
				logger.error(sqle);
			}
		}
		// Reached only if the count query returns no row, and the caller treats this like an
		// error.
		return -1;
	}

	/**
	 * 发邮件给管理员
	 * @throws UnsupportedEncodingException 
	 */
	private void sendMail(ArrayList messagesForMail) throws UnsupportedEncodingException {
		String today = this.getToday();
		
		// The limit is counted in GBK bytes, not characters.
		int MAILLENGTH=2500;
		if (messagesForMail.size() == 0) {
			return;
		}
		String memo = "【"+today+"】新增应用["+messagesForMail.size()+"]个,具体如下:\n";
		for(int i=0;i<messagesForMail.size();i++){
			String msg=(String)messagesForMail.get(i);
			// 按GBK字节数控制单封邮件长度，超长时先发送已有内容
			if(memo.getBytes("GBK").length+msg.getBytes("GBK").length>MAILLENGTH){
				mail_admin.setMemo(memo+"\n(未完待续)");
				mail_admin.send();
				memo="【"+today+"】新增应用["+messagesForMail.size()+"]个,具体如下(续):\n"+msg;
			}else{	
				memo += msg;
			}
		}
		// Sends whatever text remains after the loop, which is at least the header and one
		// message.
		mail_admin.setMemo(memo);
		mail_admin.send();

	}

	/**
	 * 以字符方式返回现在的日期
	 * 
	 * @return String: date format "yyyy-MM-dd"
	 */
	private String getToday() {
		// Formats the current date in the default time zone.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		return df.format(new Date());
	}
	
}
