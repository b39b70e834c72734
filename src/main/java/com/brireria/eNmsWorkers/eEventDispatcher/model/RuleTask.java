/*
 * Wraps a RuleInvoker as a Callable so a rule can run on an executor and return its run time in
 * milliseconds. The constructor rejects a null invoker or one without a filter, and keeps that
 * filter for naming the thread.
 */
package com.brireria.eNmsWorkers.eEventDispatcher.model;

import com.brireria.eNetworkManagementSystem.core.dto.FilterDTO;
import com.brireria.eNetworkManagementSystem.core.rules.utils.RuleInvoker;

import java.util.concurrent.Callable;

public class RuleTask implements Callable<Long> {
	private final RuleInvoker ruleInvoker;
	private final FilterDTO filter;

	public RuleTask(RuleInvoker ruleInvoker) {
		if (ruleInvoker == null) {
			throw new IllegalArgumentException("Rule invoker must not be null.");
		}
		if (ruleInvoker.getFilter() == null) {
			throw new IllegalArgumentException("Rule invoker is broken. Internal filter is null.");
		}
		this.ruleInvoker = ruleInvoker;
		this.filter = ruleInvoker.getFilter();
	}

	@Override
	public Long call() {
		long time = System.currentTimeMillis();
		try {
			Thread.currentThread().setName(String.format("Rule_%d_active", filter.getId()));
			ruleInvoker.executeRule();
		} finally {
			// Runs in finally so the thread is renamed to finished even if the rule throws; the
			// exception then propagates and no time is returned.
			time = System.currentTimeMillis()-time;
			Thread.currentThread().setName(String.format("Rule_%d_finished", filter.getId()));
		}
		return time;
	}

	/**
	 * Get filter object
	 * @return
	 * see {@link FilterDTO}
	 */
	public FilterDTO getFilter() {
		return filter;
	}
}
