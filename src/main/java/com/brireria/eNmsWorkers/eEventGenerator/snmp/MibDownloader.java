/*
 * Runs as a background loop that reloads MIB definitions into a MibManager whenever the MibService
 * reports a new change timestamp. Each cycle compares the service timestamp with the last value
 * seen, kept in lastUpdate. On a change it fetches all MIBs sorted newest first and passes them to
 * reloadMibs. Between cycles the thread waits on its own monitor for up to SLEEP_TIME, and
 * invokeReload uses that same monitor to wake it early. Only an interrupt ends the loop.
 */
package com.brireria.eNmsWorkers.eEventGenerator.snmp;

import com.brireria.core.dto.FilterSettingsDTO;
import com.brireria.eNetworkManagementSystem.core.dto.MibFileDTO;
import com.brireria.eNetworkManagementSystem.core.service.MibService;
import com.brireria.eNetworkManagementSystem.core.utils.MibManager;
import com.brireria.eNetworkManagementSystem.utils.Reloadable;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class MibDownloader implements Runnable, Reloadable {

	protected static final Logger logger = Logger.getLogger(MibDownloader.class);
	/**
	 * 180000 ms is three minutes between checks when no reload is requested.
	 */
	private static long SLEEP_TIME = 180000;

	protected MibService mibService = null;
	protected String mibDirectoryPath = null;
	protected Long lastUpdate = null;

	private MibManager mibManager;

	public MibDownloader(MibService mibService, MibManager mibManager) throws IOException {
		super();
		if (mibService == null) {
			throw new IllegalArgumentException("mibService must not be null.");
		}

		this.mibService = mibService;
		this.mibManager = mibManager;

	}

	@Override
	public void run() {
		while (true) {
			try {
				downloadMibs();
			} catch (final Throwable t) {
				logger.error("Mib download failed, will try again", t);
			} finally {
				try {
					logger.trace(String.format("Going to sleep for %d ms.", SLEEP_TIME));
					// invokeReload() wakes this wait early
					synchronized (this) {
						// wait releases the monitor while sleeping, which is what lets
						// invokeReload enter its synchronized block and call notify.
						this.wait(SLEEP_TIME);
					}
				} catch (final InterruptedException e) {
					logger.info("Sleep interrupted, the thread will exit");
					break;
				}
			}
		}
		logger.info("Sleep interrupted, the thread will exit");
	}

	private Collection<MibFileDTO> getMibsSortedByModifiedTime() {
		logger.debug("Getting all MIBs sorted by modification time.");
		final FilterSettingsDTO filterSettings = new FilterSettingsDTO();
		filterSettings.setSortBy("modifiedTime");
		// Sorting descending on modifiedTime puts the most recently changed MIB first in the list.
		filterSettings.setSortAsc(false);
		return mibService.getFiltered(filterSettings, MibFileDTO.class);
	}

	private boolean mibsHaveChanged() {
		logger.trace("Checking if MIB configuration has changed.");
		boolean result = true;
		final long mibsChagneTimestamp = mibService.getMibChangedTimestamp();
		// lastUpdate is a Long and the timestamp a long, so == unboxes and compares values; for
		// example, a stored 1000 against 1000 means no change, while 1200 counts as a change and
		// is stored.
		if (lastUpdate != null && lastUpdate == mibsChagneTimestamp) {
			result = false;
		} else {
			lastUpdate = mibsChagneTimestamp;
		}
		return result;
	}

	private void downloadMibs() throws IOException {
		if (mibsHaveChanged()) {
			logger.info("MIBs need to be updated.");

			final Collection<MibFileDTO> currentlyLoadedMibs = getMibsSortedByModifiedTime();

			// A null or empty MIB list leaves the MibManager untouched, but the timestamp stays
			// recorded.
			if (currentlyLoadedMibs == null || currentlyLoadedMibs.isEmpty()) {
				logger.debug("Collection of loaded mibs is null or empty.");
			} else {
				logger.debug(String.format("Found %d MIB(s)", currentlyLoadedMibs.size()));
				mibManager.reloadMibs((List<MibFileDTO>) currentlyLoadedMibs, true);
			}
		} else {
			logger.debug("Mibs haven't changed sice last update.");
		}
		logger.debug("Loading mibs definition from Mib Service...");
	}

	@Override
	public void delayReload(final long upto) {

	}

	@Override
	public void invokeReload() {
		synchronized (this) {
			this.notify();
		}

	}

}
