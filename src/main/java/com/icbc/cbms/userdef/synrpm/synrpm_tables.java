/*
 * Copies tables from the RPM connection into same-named tables on the ZHCS connection, driven by
 * the control table rpm_syn_tables. synRpmTables resets status flags there, then calls synTable
 * for each selected table name. It sets syn_status before and after each copy and mails the error
 * when a copy fails. synTable reads the source rows, truncates the target and re-inserts the rows
 * in committed batches. setLogger and setMail must be called first, since both fields start null.
 */
package com.icbc.cbms.userdef.synrpm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.apache.log4j.Logger;

public class synrpm_tables {
	
	private Mailer mail_sys=null;
	
	private Logger logger=null;
	
	public void setMail(Mailer mail_sys){
		this.mail_sys=mail_sys;
	}
	
	public void setLogger(Logger logger){
		this.logger=logger;
	}
	
	/**
	 * Returns 0 once the loop ends, even if some tables failed; returns -1 only when a
	 * control-table query or status update throws.
	 */
	public int synRpmTables(Connection rpmConn,Connection zhcsConn) {
		
		Statement sm1 = null;
		Statement sm2 = null;
		ResultSet rs = null;
		long t1 = System.currentTimeMillis();
		logger.info("【RPM数据同步程序】开始执行");
		try{
			sm2 = zhcsConn.createStatement();
			// AND binds tighter than OR, so this resets rows with status=0 that are not yet dated
			// today, and also every row whose syn_status is not 0, whatever its status.
			sm2.executeUpdate("update rpm_syn_tables set syn_status=1,syn_date=to_char(sysdate,'yyyy-MM-dd') where status=0 and syn_date!=to_char(sysdate,'yyyy-MM-dd') or syn_status!=0");
			sm1 = zhcsConn.createStatement();
			// Only status=0 rows are copied; the reset above decides which of them are due.
			rs = sm1.executeQuery("select tablename from rpm_syn_tables where status=0 and syn_status!=0");
			while (rs.next()) {
				String tablename = rs.getString("tablename");
				// Set before copying, so a run that dies mid-copy leaves 2, which the next run's
				// reset selects again.
				sm2.execute(new StringBuilder("update rpm_syn_tables set syn_status=2 where tablename='").append(tablename).append("'").toString());
				try{
					//先执行同步
					synTable(rpmConn,zhcsConn,tablename);
				}catch(Exception e){
					// The continue below skips the success update, so a failed table keeps 3.
					sm2.execute(new StringBuilder("update rpm_syn_tables set syn_status=3 where tablename='").append(tablename).append("'").toString());
					//发邮件
					mail_sys.setMemo(new StringBuilder("同步").append(tablename).append("出错:").append(e.getMessage()).toString());
					mail_sys.send();
					logger.error(new StringBuilder("同步[").append(tablename).append("]失败").toString(),e);
					continue;
				}
				sm2.execute(new StringBuilder("update rpm_syn_tables set syn_status=0 where tablename='").append(tablename).append("'").toString());
			}
		} catch (Exception e) {
			logger.error("数据同步失败",e);
			return -1;
		}finally{
			try {
				if(rs!=null){rs.close();}
				if(sm1!=null){sm1.close();}
				if(sm2!=null){sm2.close();}
			} catch (SQLException e) {
				logger.error("关闭结果集或语句失败",e);
			}
			long t2=System.currentTimeMillis();
			// Integer division, so 2999 ms is logged as 2s.
			logger.info(new StringBuilder("【RPM数据同步程序】执行完毕,耗时").append((t2-t1)/1000).append("s").toString());
		}
		
		return 0;
	}
	
	/**
	 * 同步单个数据库表
	 * @param rpmConn
	 * @param zhcsConn
	 * @param table
	 * @throws SQLException
	 */
	public void synTable(Connection rpmConn, Connection zhcsConn, String table)
			throws SQLException {
		long t1 = System.currentTimeMillis();
		// The read-only flag stays set on rpmConn after this method returns.
		rpmConn.setReadOnly(true);// 设置rpmConn只读
		Statement sm = null;
		ResultSet rs = null;
		// 先删除ZHCS中对应表中的数据,再将RPM中的数据同步到ZHCS
		Statement sm1 = null;
		PreparedStatement psm = null;
		// 同步条数
		long count = 0;
		logger.info(new StringBuilder("【从RPM同步数据到本地】同步 [").append(table).append("] 开始").toString());
		try {
			sm = rpmConn.createStatement();
			// 部分表按条件同步
			if ("RPM_PROJECT_PLAN".equals(table.trim().toUpperCase())) {
				String sql_temp = new StringBuilder().append("SELECT * FROM ").append(table).append(
						" t where (t.task_name like '%测试报告定稿%' or "
								+ "t.task_name like '系统测试%' or t.task_name = '封版验证' "
								+" or t.task_name like '%准入%') and "
								+" t.task_name not like '%集成%' "
								+" and t.task_name not like '%讨论%' and t.task_name not like '%准备%'" 
								+" and t.task_name not like '%问题%' and t.task_name not like '%作废%'"
								+" and t.task_name not like '%培训%' and t.task_name not like '%设计%'").toString();
				rs = sm.executeQuery(sql_temp);
				logger.debug(sql_temp);
			} else if ("RPM_PROJECT_APP_DEPT".equals(table.trim().toUpperCase())) {
				String sql_temp = new StringBuilder().append("SELECT * FROM ").append(
						table).append(
						" t where t.dept_type='开发部门' or t.dept_type='测试部门'").toString();
				rs = sm.executeQuery(sql_temp);
				logger.debug(sql_temp);
			} else if ("RPM_PROJECT_DEPARTMENT".equals(table.trim().toUpperCase())) {
				String sql_temp = new StringBuilder().append("SELECT * FROM ").append(
						table).append(
						" t where  t.department_type in ('牵头开发部门','配合测试部门','牵头测试部门')").toString();
				rs = sm.executeQuery(sql_temp);
				logger.debug(sql_temp);
			} else if ("RPM_PROJECT_APP".equals(table.trim().toUpperCase())) {
				String sql_temp = new StringBuilder().append("SELECT * FROM ").append(
						table).append(
						" t where t.record_status ='提交'").toString();
				rs = sm.executeQuery(sql_temp);
				logger.debug(sql_temp);
			} else {
				// 其它表直接同步
				String sql_temp = new StringBuilder("SELECT * FROM ").append(table).toString();
				rs = sm.executeQuery(sql_temp);
				logger.debug(sql_temp);
			}
			// Columns come from the source query's metadata, so the target needs matching column
			// names; columns A, B, C give "A,B,C" and "?,?,?".
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnSize = rsmd.getColumnCount();
			String columnNames = "";
			String placeholders = "";
			int[] fieldsTypes = new int[columnSize];
			for (int i = 0; i < columnSize; i++) {
				if (i == 0) {
					columnNames = rsmd.getColumnName(i + 1);
					placeholders = "?";
					fieldsTypes[i] = rsmd.getColumnType(i + 1);
				} else {
					columnNames = new StringBuilder(columnNames).append(",").append(rsmd.getColumnName(i + 1)).toString();
					placeholders = new StringBuilder(placeholders).append(",?").toString();
					fieldsTypes[i] = rsmd.getColumnType(i + 1);
				}
			}
			String insertSql = new StringBuilder("insert into ").append(table).append("(").append(columnNames)
			.append(") values (").append(placeholders).append(")").toString();
			logger.debug(insertSql);
			sm1 = zhcsConn.createStatement();
			//先执行truncate，删除表中全部数据
			sm1.execute(new StringBuilder("truncate table ").append(table).toString());
			logger.debug(new StringBuilder("truncate table ").append(table).toString());
			//开始导入数据
			psm = zhcsConn.prepareStatement(insertSql);
			while (rs.next()) {
				for (int i = 1; i <= columnSize; i++) {
					// 数值、字符串和日期列按类型复制, 其它类型列按原类型复制
					switch (fieldsTypes[i - 1]) {
					case Types.NUMERIC:
						psm.setBigDecimal(i, rs.getBigDecimal(i));
						break;
					case Types.VARCHAR:
						psm.setString(i, rs.getString(i));
						break;
					case Types.DATE:
						psm.setDate(i, rs.getDate(i));
						break;
					default:
						psm.setObject(i, rs.getObject(i), fieldsTypes[i - 1]);
						break;
					}
				}
				psm.addBatch();
				count+=1;
				// Every 500 rows the batch is sent and committed; with 1203 rows, batches go at
				// 500 and 1000, and the last 203 are sent after the loop.
				if (count % 500 == 0) {
					psm.executeBatch();
					zhcsConn.commit();
				}
			}
			// Skipped when the count is a multiple of 500, including zero rows, which leaves the
			// target empty.
			if (count % 500 != 0) {
				psm.executeBatch();
			}
			zhcsConn.commit();
		} finally {
			// Exceptions from the copy propagate to synRpmTables, which marks the table failed.
			if(rs!=null){rs.close();}
			if(psm!=null){psm.close();}
			if(sm!=null){sm.close();}
			if(sm1!=null){sm1.close();}
		}
		long t2=System.currentTimeMillis();
		logger.info("【从RPM同步数据到本地】同步 ["+table+"] 结束,下载数据["+count+"]条，耗时"+(t2-t1)/1000+"s");
		
	}

}
