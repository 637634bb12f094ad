/*
 * Public holder for a return code, a message, and a long and a string result.
 */
package com.icbc.cbms.userdef.synrpm;

public class Syn_return {

	public int retCode = 0;
	public String retMsg = null;
	public long longValue = 0;
	public String stringValue = null;
	
}
