/*
 * Keeps the internal version list in step with RPM versions, and renames versions from a mapping
 * spreadsheet. syn_version finds RPM version names missing from ams_version, and addNewVersion
 * adds each one to three tables: ams_version, ctp_pm_parameter, and ams_vapplication with one row
 * per active application. The connection and the two mailers come through setters, and syn_version
 * needs them set first; sameName takes its own connection.
 */
package com.icbc.cbms.userdef.synrpm;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class Synrpm_version {
	/**
	 * Admin notices go out for each added version; the system mailer is used only for errors.
	 */
	private Mailer mail_admin=null;
	private Mailer mail_sys=null;
	private Logger logger=null;
	private Connection zhcsConn=null;
	
	public void setZhcsConnection(Connection zhcsConn){ this.zhcsConn=zhcsConn; }
	public void setAdminMail(Mailer mail){ mail_admin=mail; }
	public void setSysMail(Mailer mail){ mail_sys=mail; }
	public void setLogger(Logger logger){ this.logger=logger; }

	//按对照表将c2ms中的版本名称更新为RPM版本的名称
	public void sameName(Connection c2msConn) throws SQLException,IOException{
		// (1)读取Excel文件
		FileInputStream fileIn=new FileInputStream("./excel/RPM内管版本对照表.xls");//构成文件输入流对象
		POIFSFileSystem fs = new POIFSFileSystem(fileIn);//将Excel文件变成POIFSFileSystem对象
		HSSFWorkbook wb= new HSSFWorkbook(fs);//将POIFSFileSystem对象转变成Workbook对象

		HSSFSheet sheet = wb.getSheetAt(0);//取出Workbook的第一个Sheet
		HSSFRow row = null;
		HSSFCell cell0 = null;
        HSSFCell cell1 = null;
        int lastRowNum=sheet.getLastRowNum();
        c2msConn.setAutoCommit(false);
        try {
			// Column 0 holds the current name and column 1 holds the RPM name, and the loop stops
			// at the first row that lacks either cell.
			for(int i=0;i<=lastRowNum;i++) {
				row = sheet.getRow(i);
				cell0=row.getCell(0);
				cell1=row.getCell(1);
				String c2msVersionName="";
				String rpmVersionName="";
				if(cell0==null || cell1==null){
					System.out.println("更新版本名称"+(i+1)+"个");
					break;
				}
				c2msVersionName=cell0.getStringCellValue();
				rpmVersionName=cell1.getStringCellValue();
				System.out.println(c2msVersionName+"<->"+rpmVersionName);
				// The same old-to-new rename is applied to all four tables that store a version
				// name, so each reference to the old name follows it.
				renameVersion(c2msConn,"update ams_version set version_name=? where version_name=?",rpmVersionName,c2msVersionName);
				renameVersion(c2msConn,"update ams_vapplication set version=? where version=?",rpmVersionName,c2msVersionName);
				renameVersion(c2msConn,"update ctp_pm_parameter set parm_value=? where parm_value=? and parm_type='version'",rpmVersionName,c2msVersionName);
				renameVersion(c2msConn,"update ctp_pm_projectinfo set version=? where version=?",rpmVersionName,c2msVersionName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A row that fails undoes this sheet's renames, and the caller sees the error.
			c2msConn.rollback();
			throw e;
		}
		// The commit comes only after every row has been applied, so the renames take effect all
		// together.
		c2msConn.commit();
	}

	//以新旧版本名称为参数执行更新语句
	private static void renameVersion(Connection conn,String sql,String newName,String oldName) throws SQLException{
		// Closing the statement in finally means a failed execute does not leave it open.
		PreparedStatement ps=conn.prepareStatement(sql);
		try{
			ps.setString(1,newName);
			ps.setString(2,oldName);
			ps.execute();
		}
		finally{
			ps.close();
		}
	}

	//新增版本信息
	public void syn_version() throws SQLException {
		Statement sm=null;
		ResultSet rs=null;
		
		// The range test compares text, not numbers: "2015M03" passes because it sorts between
		// "2008" and "9999", while "2007" and "99991" fail; the one name outside the range kept is
		// '待定'.
		String sql="select * from rpm_project_version t " 
			+"where t.version_name not in (select a.version_name from ams_version a) "
			+"and ((t.version_name>\'2008\' and t.version_name<\'9999\') or t.version_name=\'待定\')";
		
		logger.info("【版本信息更新检查开始】");
		
		try {
			sm=zhcsConn.createStatement();
			rs=sm.executeQuery(sql);
			logger.debug(sql);
			
			while(rs.next()){
				String version_name=rs.getString("version_name");
				addNewVersion(version_name);
				// A notice is mailed for each version added, so a run that adds three versions
				// sends three mails.
				mail_admin.send("新增版本["+version_name+"];");
			}
		}
		catch (SQLException e) {
			logger.error("版本信息同步失败", e);
			mail_sys.send("版本信息同步失败");
			// The error is rethrown after the mail so that main marks SYN_VERSION as failed.
			throw e;
		} 
		finally{
			if(rs!=null) rs.close();
			if(sm!=null) sm.close();
			logger.info("【版本信息更新检查结束】");
		}
	}

	//添加新版本
	public void addNewVersion(String versionName) throws SQLException{
		long newVersionId=-1;

		//获取新版本ID
		newVersionId=getNewVersionId();
		
		// When no ID is found, none of the three inserts run.
		if(newVersionId!=-1){
			//向ams_version表中新增版本信息
			newVersion(versionName,newVersionId);

			//向ctp_pm_parameter版本参数表中加入版本
			addVersionInParameter(versionName);
			
			//向vapplication表中加入缺陷率
			addAppBugNumStandardOfVersion(versionName);
		}
		else{
			logger.debug("获取新版本ID失败！");
		}
	}

	//生成新版本ID
	private int getNewVersionId() throws SQLException{
		Statement sm=null;
		ResultSet rs=null;
		String sql="select max(version_id)+1 newId from ams_version";
		
		try {
			sm=zhcsConn.createStatement();
			rs=sm.executeQuery(sql);
			if(!rs.next()) return -1;
			return rs.getInt("newId");
		}
		catch (SQLException e){
			e.printStackTrace();
			throw e;
		}
		finally{
			if(rs!=null) rs.close();
			if(sm!=null) sm.close();
		}
	}

	//向ams_version表中新增版本信息
	private void newVersion(String versionName,long versionId) throws SQLException{
		PreparedStatement sm=null;
		// The type, serial and balance columns get fixed values; only the ID and the name vary.
		String sql="insert into ams_version(version_id,version_name,vtype1,vtype2,serialno,balance_flag) values(?,?,'1','1','1','0')";
		try {
			logger.debug("新增版本["+versionName+"]");
			sm=zhcsConn.prepareStatement(sql);
			sm.setLong(1,versionId);
			sm.setString(2,versionName);
			logger.debug(sql);
			sm.execute();
		}
		finally{
			if(sm!=null) sm.close();
		}
	}
	
	//向ctp_pm_parameter版本参数表中加入版本
	private void addVersionInParameter(String versionName) throws SQLException{
		PreparedStatement sm=null;
		// The parameter ID comes from a sequence and the remark marks the row as added by
		// synchronisation.
		String sql="insert into ctp_pm_parameter(parm_id,parm_type,parm_value,remark) "
			+"values(CTP_PM_SQ_PARM.Nextval,\'version\',?,\'系统同步\')";
		
		try {
			logger.debug("新增版本["+versionName+"]");
			sm=zhcsConn.prepareStatement(sql);
			sm.setString(1,versionName);
			logger.debug(sql);
			sm.execute();
		}
		finally{
			if(sm!=null) sm.close();
		}	
	}
	
	//向vapplication表中加入缺陷率
	private void addAppBugNumStandardOfVersion(String version) throws SQLException{
		// One row is inserted for each application with status 0. For appl_name "A-XYZ:名称", the
		// first '-' is at 2 and the last ':' at 6, so ename is substr from 3 for length 3, "XYZ",
		// and cname is the text after position 6, "名称".
		String sql="insert into ams_vapplication (appl_id,version,ename,cname,cdpole,ddpole,cspole,dspole) "+
			"select appl_id,?,substr(appl_name, instr(appl_name, '-')+1, instr(appl_name, ':',-1)-3),substr(appl_name, instr(appl_name, ':',-1) + 1),0,0,5.5,5.5 "+
			"from ctp_pm_application where status=0";

		PreparedStatement sm=null;
		try {
			sm=zhcsConn.prepareStatement(sql);
			sm.setString(1,version);
			logger.debug(sql);
			sm.executeUpdate();
		}
		finally{
			if(sm!=null) sm.close();
		}
	}

	//判断是否有该版本
	public static boolean hasVersion(Connection zhcsConn,String versionName) throws SQLException{
		String sql="select count(*) cnt from ams_version where version_name=?";
		PreparedStatement sm=zhcsConn.prepareStatement(sql);
		ResultSet rs=null;
		int count=0;
		try{
			sm.setString(1,versionName);
			rs=sm.executeQuery();
			if(rs.next()) count=rs.getInt("cnt");
		}
		finally{
			if(rs!=null) rs.close();
			if(sm!=null) sm.close();
		}
		// Any count above zero means the name exists; a name with duplicate rows also returns
		// true.
		return count>0;
	}
}
