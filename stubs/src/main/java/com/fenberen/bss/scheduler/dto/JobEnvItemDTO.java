package com.fenberen.bss.scheduler.dto;

import java.io.Serializable;

/**
 * Stand-in for the scheduler's environment item of a job: a name and its value, which the
 * project's JRubyBatchCommand binds into the script. Only the members it uses.
 */
public class JobEnvItemDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
