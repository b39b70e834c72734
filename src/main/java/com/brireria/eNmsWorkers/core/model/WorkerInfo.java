/*
 * Carries one diagnostic message, its category code and a timestamp; the timestamp is the creation
 * moment unless it is overwritten later.
 */
package com.brireria.eNmsWorkers.core.model;

import java.util.Date;

public class WorkerInfo {

	/**
	 * Category codes stored in diagnosticType; neither the constructor nor the setter checks that
	 * a value is one of these four.
	 */
	public static final int SUCCEED = 0;
	public static final int TIMEOUT = 1;
	public static final int FAILED = 2;
	public static final int UNEXPECTED_VALUE = 3;
	
	private Date diagnosticTime;
	private String diagnosticInfo;
	private int diagnosticType;
	
	public WorkerInfo(String diagnosticInfo, int diagnosticType) {
		// The Date object is kept by reference, and the getter hands that same mutable instance to
		// callers.
		this.diagnosticTime = new Date();
		this.diagnosticInfo = diagnosticInfo;
		this.diagnosticType = diagnosticType;
	}
	
	public Date getDiagnosticTime() {
		return diagnosticTime;
	}

	public void setDiagnosticTime(Date diagnosticTime) {
		this.diagnosticTime = diagnosticTime;
	}

	public String getDiagnosticInfo() {
		return diagnosticInfo;
	}

	public void setDiagnosticInfo(String diagnosticInfo) {
		this.diagnosticInfo = diagnosticInfo;
	}

	public int getDiagnosticType() {
		return diagnosticType;
	}

	public void setDiagnosticType(int diagnosticType) {
		this.diagnosticType = diagnosticType;
	}
	
}
