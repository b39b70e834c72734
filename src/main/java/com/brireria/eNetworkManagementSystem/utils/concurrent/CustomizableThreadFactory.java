/*
 * Thread factory whose threads from one instance all share a group, a daemon flag and a priority,
 * and are named by the prefix plus a counter that starts at 1.
 */
package com.brireria.eNetworkManagementSystem.utils.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named by a prefix and a number, in one thread group, with the given daemon flag
 * and priority.
 */
public class CustomizableThreadFactory implements ThreadFactory {

	private final String namePrefix;
	private final boolean daemon;
	private final ThreadGroup group;
	private final int priority;
	/**
	 * The counter is atomic, so concurrent newThread calls never hand out the same number: the
	 * prefix "w-" gives w-1, w-2, w-3.
	 */
	private final AtomicInteger threadNumber = new AtomicInteger(1);

	public CustomizableThreadFactory(String namePrefix, boolean daemon, String groupName, int priority) {
		this.namePrefix = namePrefix;
		this.daemon = daemon;
		// Each factory makes its own ThreadGroup as a child of the constructing thread's group, so
		// two factories with the same group name still have separate groups.
		this.group = new ThreadGroup(groupName);
		this.priority = priority;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		Thread thread = new Thread(group, runnable, namePrefix + threadNumber.getAndIncrement());
		thread.setDaemon(daemon);
		// setPriority throws IllegalArgumentException for values outside Thread.MIN_PRIORITY to
		// MAX_PRIORITY, and caps the value at the group's maximum priority.
		thread.setPriority(priority);
		return thread;
	}
}
