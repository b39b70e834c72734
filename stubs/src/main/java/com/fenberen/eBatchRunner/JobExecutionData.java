package com.fenberen.eBatchRunner;

import java.io.Serializable;

/**
 * Stand-in for the batch runner's record of one command run: whether the invocation went
 * through, the exit code and a message. The members the project's JRubyBatchCommand uses, and the
 * getters the batch runner reads.
 */
public class JobExecutionData implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int INVOCATION_OK = 0;
	public static final int INVOCATION_FAILED = 1;

	private int invocationStatus;
	private Integer processExitCode;
	private String additionalInfo;

	public int getInvocationStatus() {
		return invocationStatus;
	}

	public Integer getProcessExitCode() {
		return processExitCode;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public void setInvocationStatus(int invocationStatus) {
		this.invocationStatus = invocationStatus;
	}

	public void setProcessExitCode(Integer processExitCode) {
		this.processExitCode = processExitCode;
	}

	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}
}
