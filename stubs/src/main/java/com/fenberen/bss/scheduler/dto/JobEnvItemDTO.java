package com.fenberen.bss.scheduler.dto;

import java.io.Serializable;

/**
 * Stand-in for the scheduler's environment item of a job: a name and its value, which the
 * project's JRubyBatchCommand binds into the script. The members it uses, and the constructor the
 * scheduler makes items with.
 */
public class JobEnvItemDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String value;

	public JobEnvItemDTO(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
