/*
 * Queues one message per send() as a row in ctp.gmss_sendtable, using a connection the caller
 * supplies. Callers set title, receiver, system and memo, then call send() or send(memo). The
 * fields persist between calls, so one Mailer can send again with only a new memo. close()
 * releases the statement made in the constructor, and after that send() returns -5.
 */
package com.icbc.cbms.userdef.synrpm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 短信邮件插入
 * 
 *           
 */
public class Mailer {
	private String title = null;
	private String memo = null;
	private String receiver = null;
	private String sys = null;
	
	private Connection zhcsConn = null;
	Statement sm_send = null;

	public Mailer(Connection zhcsConn) throws SQLException {
		this.zhcsConn = zhcsConn;
		sm_send = zhcsConn.createStatement();
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setMemo(String memo) {
		this.memo = memo;
	}
	
	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}
	
	public void setSystem(String sys) {
		this.sys = sys;
	}
	
	/**
	 * 数据插入数据库
	 * @return
	 * 	0:成功；-1：参数没有标题；-2：没有接收人员；-3：数据库连接不存在； -4：执行sql错误；-5：语句对象不存在
	 */
	public int send() {
		// The order of checks decides which code is returned: after close() with no title set, the
		// result is -5, not -1.
		if (sm_send == null) {
			return -5;
		}
		if (title==null) {
			return -1;
		}
		if (receiver==null) {
			return -2;
		}
		if (zhcsConn==null) {
			return -3;
		}

		
		System.out.println(memo);
		
		String sql_send = "insert into ctp.gmss_sendtable (ID, SENDER, SENDPLACE, RECEIVER, REC_TYPE, " +
				"STATUS, FAILTIMES, TIMESTAMP1, TITLE, SENDMEMO)" +
				"values (ctp.mailsql.nextval, '1', ?, ?, 0, 0, 0, systimestamp , ?, ?)";
		PreparedStatement ps = null;
		try {
			ps = zhcsConn.prepareStatement(sql_send);
			// String.valueOf turns a null sys or memo into the text "null" rather than SQL NULL;
			// title and receiver were already checked for null above.
			ps.setString(1, String.valueOf(sys));
			ps.setString(2, receiver);
			ps.setString(3, title);
			ps.setString(4, String.valueOf(memo));
			ps.execute();
		} catch (SQLException e) {
			e.printStackTrace();
			return -4;
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return 0;
	}
	public int send(String memo){
		this.memo = memo;
		return send();
	}
	
	public void close() {
		if (sm_send != null) {
			try {
				sm_send.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			sm_send = null;
		}
	}


}
