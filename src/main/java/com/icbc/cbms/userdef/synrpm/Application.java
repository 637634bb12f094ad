/*
 * Plain holder for one application's numeric id, Chinese and English names, development and test
 * departments and system. Each field has a getter and a setter that store and return the value as
 * given, with no checks.
 */
package com.icbc.cbms.userdef.synrpm;

/**
 * 应用信息,供新增应用时使用
 */
public class Application {
	/**
	 * Reads 0 until setId is called, while the String fields read null.
	 */
	private int id;
	private String chsName;
	private String engName;
	private String developmentDepartment;
	private String testDepartment;
	private String system;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getChsName() {
		return chsName;
	}

	public void setChsName(String chsName) {
		this.chsName = chsName;
	}

	public String getEngName() {
		return engName;
	}

	public void setEngName(String engName) {
		this.engName = engName;
	}

	public String getDevelopmentDepartment() {
		return developmentDepartment;
	}

	public void setDevelopmentDepartment(String developmentDepartment) {
		this.developmentDepartment = developmentDepartment;
	}

	public String getTestDepartment() {
		return testDepartment;
	}

	public void setTestDepartment(String testDepartment) {
		this.testDepartment = testDepartment;
	}

	public String getSystem() {
		return system;
	}

	public void setSystem(String system) {
		this.system = system;
	}
}
