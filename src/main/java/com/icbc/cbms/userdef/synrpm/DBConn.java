/*
 * Builds a JDBC connection from settings held in fields. Setters trim non-null input and ignore
 * null, so unset fields keep their defaults: the Oracle thin driver and port 1521, or an empty
 * string. conn() loads the driver class, assembles the URL from type, host, port and SID, and
 * opens a connection through DriverManager with the stored user and password. Any failure is
 * printed and rethrown.
 */
package com.icbc.cbms.userdef.synrpm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** 
 * 功能说明：动态提供数据库连接对象 
 *  
 *  
 */  
public class DBConn {  
   
    /**
     * Kept and returned by its getter, but not used when conn() builds the URL.
     */
    private String ConnName =     "";  
    private String userID =       "";  
    private String password =     "";  
    private String JDBCDriver =     "oracle.jdbc.driver.OracleDriver";  //提供缺省值oracle  
    private String JDBCDriverType = "jdbc:oracle:thin";//提供缺省值oracle  
    private String DBHost =       "";  
    private String Port =    "1521"; //提供缺省值oracle  
    private String SID =    "";       
      
    /** 
     *  获取数据库连接对象 
     *  @return Connection 数据库连接对象 
     *  @throws SQLException 
     * @throws Exception 
     */
    public Connection conn() throws Exception{  
        try {  
  
            // Loading the class lets the driver register with DriverManager before getConnection;
            // a missing class raises ClassNotFoundException.
            Class.forName(JDBCDriver);  
              
            // Example: type jdbc:oracle:thin, host dbhost, port 1521 and SID ORCL give
            // jdbc:oracle:thin:@dbhost:1521:ORCL; an unset host or SID leaves an empty segment.
            String url =this.JDBCDriverType+":@"+this.DBHost+":"+this.Port+":"+this.SID;  
              
            return DriverManager.getConnection(url,this.userID,this.password);  
  
        } catch (ClassNotFoundException cnf) {  
            System.out.println("driver not find:" + cnf);     
            // Each handler prints a message and then rethrows the same exception, so the caller
            // still sees the failure.
            throw cnf;
        } catch (SQLException sqle) {  
            System.out.println("can't connection db:" + sqle);  
            throw sqle;
        }  
        catch(Exception e)  
        {  
            System.out.println("Failed to load JDBC/ODBC driver.");  
            throw e;
        }  
    }  
      
    /** 
     * 以下是get系列方法 
     *  
     */  
    public String getConnName(){  
        return ConnName;  
    }  
  
    public String getuserID(){  
        return userID;  
    }  
  
    public String getpassword(){  
        return password;  
    }  
      
    public String getJDBCDriver(){  
        return JDBCDriver;  
    }  
      
    public String getJDBCDriverType(){  
        return JDBCDriverType;  
    }  
  
    public String getDBHost(){  
        return DBHost;  
    }  
      
    public String getPort(){  
        return Port;  
    }  
      
    public String getSID(){  
        return SID;  
    }     
      
    /** 
     * 以下是set系列方法 
     *  
     */  
    public void setConnName(String ConnNameStr){  
        // Null is ignored, which keeps the previous value; trimming keeps stray spaces out of the
        // URL built by conn().
        if (ConnNameStr!=null)  
            ConnName = ConnNameStr.trim();  
    }  
  
    public void setuserID(String userIDStr){  
        if (userIDStr!=null)  
            userID = userIDStr.trim();  
    }  
  
    public void setpassword(String passwordStr){  
        if (passwordStr!=null)  
            password = passwordStr.trim();  
    }  
      
    public void setJDBCDriver(String JDBCDriverStr){  
        if (JDBCDriverStr!=null)  
            JDBCDriver = JDBCDriverStr.trim();  
    }  
      
    public void setJDBCDriverType(String JDBCDriverTypeStr){  
        if (JDBCDriverTypeStr!=null)  
            JDBCDriverType = JDBCDriverTypeStr.trim();  
    }  
  
    public void setDBHost(String DBHostStr){  
        if (DBHostStr!=null)  
                DBHost = DBHostStr.trim();  
    }  
      
    public void setPort(String PortStr){  
        if (PortStr!=null)  
            Port = PortStr.trim();  
    }  
      
    public void setSID(String SIDStr){  
        if (SIDStr!=null)  
            SID = SIDStr.trim();  
    }  
  
}
