/*
 * Runs one synchronisation pass from the RPM database into the internal management database and
 * records each stage's progress in the rpm_syn_steps table. main opens a read-only RPM connection
 * and an internal connection with auto-commit off, then builds two mailers on the internal
 * connection, one for errors and one for admin notices. The first argument picks the mode:
 * "sameName" renames versions and applications from spreadsheets, "updateProject" refreshes
 * existing projects, and anything else runs four stages in a fixed order. Each stage is marked
 * running, then done or failed, and the first failure mails the error receiver and ends the run.
 */
package com.icbc.cbms.userdef.synrpm;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

public class Synrpm_controller {
	
	/**
	 * Static so that setStatus and getSynId, which are static, can log; main assigns it before any
	 * other work.
	 */
	private static Logger logger=null;
	
	/**
	 * Each setup step that fails closes the connections opened before it and returns, so later
	 * steps can rely on every earlier resource being open.
	 */
	public static void main(String[] args) throws SQLException, IOException, ParseException  {
		logger=LoggerCreater.getLogger("SynRpmLogger");
		
		Connection rpmConn=null;
		Connection zhcsConn=null;
		Mailer mail_sys=null;
		Mailer mail_admin=null;

		try {
			DBConn dbcon=new DBConn();
			dbcon.setDBHost(System.getProperty("synrpm.rpmHost","203.0.113.10"));
			dbcon.setSID("PIMS");
			dbcon.setuserID("RPM");
			dbcon.setpassword("<RPM_DB_PASSWORD>");
			rpmConn = dbcon.conn();
			// The RPM side is only read from; every write in the run goes to the internal
			// connection.
			rpmConn.setReadOnly(true);
		} catch (Exception e) {
			logger.error("建立RPM数据库Connection失败",e);
			return;
		}
		
		try {
			// Boolean.getBoolean is true only when the system property synrpm.test holds "true"
			// (case ignored), for example -Dsynrpm.test=true; otherwise the non-test host is used.
			boolean isTestEnvironment=Boolean.getBoolean("synrpm.test");
			DBConn dbcon=new DBConn();
			if(isTestEnvironment){
				dbcon.setDBHost("localhost");
				dbcon.setSID("orcl");
				dbcon.setuserID("ctp");
				dbcon.setpassword("<CTP_TEST_DB_PASSWORD>");
			}else{
				dbcon.setDBHost("203.0.113.20");
				dbcon.setSID("ctpdemo");
				dbcon.setuserID("ctp");
				dbcon.setpassword("<CTP_DB_PASSWORD>");
			}
			zhcsConn = dbcon.conn();
			// Auto-commit is off, so the stages' writes and the step status updates share this
			// connection's transaction.
			zhcsConn.setAutoCommit(false);
		} catch (Exception e) {
			logger.error("建立内管数据库Connection失败",e);
			rpmConn.close();
			return;
		}
		
		try {
			mail_sys=new Mailer(zhcsConn);
			mail_sys.setTitle("【珠海测试部内部管理系统】项目数据同步错误信息--本邮件仅供内部提醒之用");
			mail_sys.setReceiver("示例用户甲/示例部门/示例中心/EXAMPLE");
			mail_sys.setSystem("珠海测试部内部管理系统");
		} catch (Exception e) {
			logger.error("建立业务提醒发件对象Mail失败",e);
			rpmConn.close();
			zhcsConn.close();
			return;
		}
		
		try {
			mail_admin=new Mailer(zhcsConn);
			mail_admin.setTitle("【珠海测试部内部管理系统】项目数据同步提示信息--本邮件仅供内部提醒之用");
			mail_admin.setReceiver("示例用户乙/示例部门/示例中心/EXAMPLE");
			mail_admin.setSystem("珠海测试部内部管理系统");
		} catch (Exception e) {
			logger.error("建立出错提示发件对象Mail失败",e);
			rpmConn.close();
			zhcsConn.close();
			return;
		}
		
		try{
			//按对照表更新版本和应用名称
			if(args.length>0 && "sameName".equals(args[0])){
				// Renaming runs before a sync ID is drawn, so this mode uses no sequence value and
				// leaves the step statuses untouched.
				new Synrpm_version().sameName(zhcsConn);
				new Synrpm_application().sameName(zhcsConn);
				return;
			}
			
			//生成本次同步序号
			long SynId=getSynId(zhcsConn);
			if(SynId==-1){
				return;
			}
			
			//更新已有项目信息
			if(args.length>0 && "updateProject".equals(args[0])){
				// Only existing projects are refreshed here; the step statuses are not reset or
				// updated in this mode.
				Synrpm_projectinfo sp=new Synrpm_projectinfo(zhcsConn,SynId);
				sp.setLogger(logger);
				sp.setAdminMail(mail_admin);
				sp.setSysMail(mail_sys);
				sp.syn_updateProject();
				return;
			}
			
			//初始化各同步步骤的状态
			initStepStatus(zhcsConn);
			
			//同步RPM2C2MS数据
			try {
				synrpm_tables st =new synrpm_tables();
				st.setLogger(logger);
				st.setMail(mail_sys);
				
				//设置步骤状态：SYN_TABLES 进行中
				setStepStatusDoing(zhcsConn,"SYN_TABLES");
				
				//下载RPM数据
				st.synRpmTables(rpmConn,zhcsConn);
				
				//设置步骤状态：SYN_TABLES 完成
				setStepStatusSuccess(zhcsConn,"SYN_TABLES");						
			} catch (Exception e) {				
				// The error mailer gets a memo naming the failed stage before it is sent; each
				// later failure sets its own memo.
				mail_sys.setMemo("下载RPM数据出错");
				mail_sys.send();
				
				//设置步骤状态：SYN_TABLES 失败
				setStepStatusFail(zhcsConn,"SYN_TABLES");								
				// Returning here skips the later stages, and the finally block still closes both
				// mailers and both connections.
				logger.error("下载RPM数据出错",e);
				return;
			}
			
			//更新版本信息
			try {
				Synrpm_version sv=new Synrpm_version();
				sv.setLogger(logger);
				sv.setAdminMail(mail_admin);
				sv.setSysMail(mail_sys);
				sv.setZhcsConnection(zhcsConn);
				
				//设置步骤状态：SYN_VERSION 进行中
				setStepStatusDoing(zhcsConn,"SYN_VERSION");
				
				//更新版本信息
				sv.syn_version();
				
				//设置步骤状态：SYN_VERSION 完成
				setStepStatusSuccess(zhcsConn,"SYN_VERSION");				
			} catch (Exception e) {
				e.printStackTrace();				
				mail_sys.setMemo("更新版本信息出错");
				mail_sys.send();
				
				//设置步骤状态：SYN_VERSION 失败
				setStepStatusFail(zhcsConn,"SYN_VERSION");
				logger.error("更新版本信息出错",e);
				return;
			}

			//更新应用基本信息
			try {
				Synrpm_application sa=new Synrpm_application();
				sa.setLogger(logger);
				sa.setAdminMail(mail_admin);
				sa.setConnection(zhcsConn);
				
				//设置步骤状态：SYN_APPLICATION 进行中
				setStepStatusDoing(zhcsConn,"SYN_APPLICATION");
				
				//更新应用基本信息
				sa.syn_application();
				
				//设置步骤状态：SYN_APPLICATION 完成
				setStepStatusSuccess(zhcsConn,"SYN_APPLICATION");				
			} catch (Exception e) {
				e.printStackTrace();				
				mail_sys.setMemo("更新应用信息出错");
				mail_sys.send();
				
				//设置步骤状态：SYN_APPLICATION 失败
				setStepStatusFail(zhcsConn,"SYN_APPLICATION");	
				logger.error("更新应用信息出错",e);
				return;
			}
			
			//更新项目信息
			try {
				Synrpm_projectinfo sp=new Synrpm_projectinfo(zhcsConn,SynId);
				sp.setLogger(logger);
				sp.setAdminMail(mail_admin);
				sp.setSysMail(mail_sys);
				
				//设置步骤状态：SYN_PROJECTINFO 进行中
				setStepStatusDoing(zhcsConn,"SYN_PROJECTINFO");
				
				//更新新项目信息
				sp.syn_newProject();
				
				//每周一更新项目基本信息
				GregorianCalendar calendar=new GregorianCalendar();
				// DAY_OF_WEEK is read in the default time zone, so basic project info is refreshed
				// only on runs that start on a Monday; new projects are handled on every run.
				if(calendar.get(Calendar.DAY_OF_WEEK)== Calendar.MONDAY){
					logger.debug("DAY_OF_WEEK:"+calendar.get(Calendar.DAY_OF_WEEK));
					sp.syn_updateBasicInfo();
				}

				//设置步骤状态：SYN_PROJECTINFO 完成
				setStepStatusSuccess(zhcsConn,"SYN_PROJECTINFO");
			} catch (Exception e) {
				e.printStackTrace();				
				mail_sys.setMemo("更新项目信息出错");
				mail_sys.send();
				
				//设置步骤状态：SYN_PROJECTINFO 失败
				setStepStatusFail(zhcsConn,"SYN_PROJECTINFO");
				
				logger.error("更新项目信息出错",e);
				return;
			}
		}
		finally{
			// Runs on every exit from the try, including the early returns in the two
			// argument-driven modes.
			mail_admin.close();
			mail_sys.close();
			rpmConn.close();
			zhcsConn.close();
		}
	}
	
	//初始化各同步步骤的状态
	private static void initStepStatus(Connection zhcsConn){
		// Every step is set to 1 before any stage starts, so a step that a failure skips keeps 1,
		// while the others show 2 when running, 0 when done and 3 when failed.
		setStatus(zhcsConn,"SYN_TABLES","1");
		setStatus(zhcsConn,"SYN_VERSION","1");
		setStatus(zhcsConn,"SYN_APPLICATION","1");
		setStatus(zhcsConn,"SYN_PROJECTINFO","1");
	}

	//设置指定步骤的状态为正在进行状态
	private static void setStepStatusDoing(Connection zhcsConn,String stepName){
		setStatus(zhcsConn,stepName,"2");
	}
	
	//设置指定步骤的状态为完成状态
	private static void setStepStatusSuccess(Connection zhcsConn,String stepName){
		setStatus(zhcsConn,stepName,"0");
	}
	
	//设置指定步骤的状态为出错状态
	private static void setStepStatusFail(Connection zhcsConn,String stepName){
		setStatus(zhcsConn,stepName,"3");
	}
	
	//设置指定步骤的状态
	private static void setStatus(Connection zhcsConn,String stepName,String status){
		// A failed update is logged and not thrown, so a status write never stops the stage around
		// it.
		Statement sm=null;
		try {
			sm=zhcsConn.createStatement();
			// The status is placed into the SQL without quotes as a number, and the timestamp is
			// the database time formatted as text.
			sm.executeUpdate("update rpm_syn_steps set status="+status+",syn_timestamp=to_char(sysdate,'yyyy-mm-dd hh24:mi:ss') where step_name='"+stepName+"'");
		} catch (SQLException e) {
			logger.error("设置同步步骤状态失败",e);
		}finally{
			if(sm!=null) {
				try {
					sm.close();
				} catch (SQLException e) {
					logger.error("关闭语句失败",e);
				}
			}
		}
	}
	
	//获取本次同步序号
	private static long getSynId(Connection zhcsConn){
		Statement sm=null;
		ResultSet rs=null;
		// Each call takes the next value of the sequence, so every run gets a new number even if
		// it ends early.
		String sql="select  CTP_PM_SQ_RPMSYN.Nextval synId from dual";
		try {
			sm=zhcsConn.createStatement();
			rs=sm.executeQuery(sql);
			// The query returns -1 both when no row comes back and on a SQLException, and main
			// treats -1 as the signal to stop.
			if(!rs.next()) return -1;
			return rs.getLong("synId");
		}
		catch (SQLException e){
			logger.error("获取本次同步序号失败",e);
			return -1;
		}
		finally{
			try {
				if(rs!=null) rs.close();
			} catch (SQLException e) {
				logger.error("关闭结果集失败",e);
			}
			
			try {
				if(sm!=null) sm.close();
			} catch (SQLException e) {
				logger.error("关闭语句失败",e);
			}
		}
	}	

}
