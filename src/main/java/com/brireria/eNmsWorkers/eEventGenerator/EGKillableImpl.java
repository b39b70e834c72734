/*
 * Holds the parts of a running event generator and stops them all when kill() is called. A runner
 * hands in the components through setters: the syslog or trap listener, the data collector, the
 * threads to interrupt and two pooled data sources. kill() shuts them down in a fixed order.
 * Listeners go first, then the collector, then the registered threads are interrupted, then both
 * pools are closed. Last, it starts a thread that ends the JVM five seconds later. Any component
 * that was never set is skipped by its null check.
 */
package com.brireria.eNmsWorkers.eEventGenerator;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.brireria.eNetworkManagementSystem.utils.Killable;
import com.brireria.eNmsWorkers.core.collecting.DataCollector;
import com.brireria.eNmsWorkers.eEventGenerator.snmp.SNMPTrapListener;
import com.brireria.eNmsWorkers.eEventGenerator.syslog.SysLogListener;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class EGKillableImpl implements Killable {

	protected Logger logger = Logger.getLogger(getClass());

	private SysLogListener sysLogListener;
	private SNMPTrapListener snmpTrapListener;
	/**
	 * Threads are interrupted in the order they were added; a thread added twice is interrupted
	 * twice.
	 */
	private ArrayList<Thread> threadsToInterrupt = new ArrayList<Thread>();
	private DataCollector<?> collector;
	private ComboPooledDataSource cpds;
	private ComboPooledDataSource modulesDataSource;

	/**
	 * Returns as soon as the exit thread is started, so the caller gets control back before the
	 * JVM stops.
	 */
	public void kill() {
		logger.info("kill signal received");
		if (sysLogListener != null) {
			logger.info("propagate shutdown to syslog listener");
			sysLogListener.shutdown();
		}
		if (snmpTrapListener != null) {
			logger.info("propagate shutdown to trap listener");
			snmpTrapListener.shutdown();
		}
		if (collector != null) {
			logger.info("propagate shutdown to collector");
			collector.close();
		}
		// Interrupting comes after the listeners and collector are told to shut down, and before
		// the pools close. An empty list is a no-op.
		for (Thread t : threadsToInterrupt) {
			logger.info("interrupting thread " + t.getName());
			t.interrupt();
		}
		if (cpds != null) {
			logger.info("propagate shutdown to datasource");
			cpds.close();
		}
		if (modulesDataSource != null) {
			logger.info("propagate shutdown to modulesDataSource");
			modulesDataSource.close();
		}

		// Exit runs on its own thread so kill() can return first. If the five-second sleep is
		// interrupted, the warning is logged and System.exit(0) still runs.
		Runnable shutdownFinalizer = new Runnable() {
			public void run() {
				logger.info("finilizing shutdown in 5 seconds");
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					logger.warn(e);
				}
				logger.info("finilizing shutdown now: system.exit");
				System.exit(0);
			}
		};
		new Thread(shutdownFinalizer).start();
	}

	public void setSysLogListener(SysLogListener sysLogListener) {
		this.sysLogListener = sysLogListener;
	}

	public void setSnmpTrapListener(SNMPTrapListener snmpTrapListener) {
		this.snmpTrapListener = snmpTrapListener;
	}

	public void setCollector(DataCollector<?> collector) {
		this.collector = collector;
	}

	public void addThreadToInterrupt(Thread threadsToInterrupt) {
		this.threadsToInterrupt.add(threadsToInterrupt);
	}

	public void setCpds(ComboPooledDataSource cpds) {
		this.cpds = cpds;
	}

	public void setModulesDataSource(ComboPooledDataSource mds) {
		modulesDataSource = mds;
	}

	public ComboPooledDataSource getCpds() {
		return cpds;
	}

}
