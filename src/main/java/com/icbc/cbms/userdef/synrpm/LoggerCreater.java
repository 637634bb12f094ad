/*
 * Returns the named log4j logger after reconfiguring log4j from conf/log4j.properties on every
 * call.
 */
package com.icbc.cbms.userdef.synrpm;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class LoggerCreater {	
		public static Logger getLogger(String logName){
			Logger logger = Logger.getLogger(logName);
			PropertyConfigurator.configure("conf/log4j.properties");	
			return logger;
		}
}
