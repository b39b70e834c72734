/*
 * Keeps, for each probing object id, the last status the NMS accepted from this worker, and uses
 * that map both to skip duplicate reports and to answer suppression checks without a remote call.
 * The status service is set later through a setter and read through a volatile field; until it is
 * set, nothing is reported or recorded.
 */
package com.brireria.eNetworkManagementSystem.core.utils;

import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectStatusDTO;
import com.brireria.eNetworkManagementSystem.core.service.ProbingObjectStatusService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Reports the status changes of this worker's sensors and counters to the NMS, keeping the last
 * status it reported of each, and tells from those statuses whether a probing object's conditions
 * suppress it.
 */
public class ProbingObjectCacheNotifier {

	private static final Logger logger = Logger.getLogger(ProbingObjectCacheNotifier.class);
	private static final ProbingObjectCacheNotifier instance = new ProbingObjectCacheNotifier();

	private final Map<Long, ProbingObjectStatusDTO> reported = new ConcurrentHashMap<Long, ProbingObjectStatusDTO>();
	private volatile ProbingObjectStatusService probingObjectStatusService;

	public static ProbingObjectCacheNotifier getInstance() {
		return instance;
	}

	public void setProbingObjectStatusService(ProbingObjectStatusService probingObjectStatusService) {
		this.probingObjectStatusService = probingObjectStatusService;
	}

	/**
	 * True when one of the conditions (probing object id → primary status) holds: the object has
	 * that status, as this worker reported it or else as the NMS holds it.
	 */
	public boolean isConditionallySupressed(Map<Long, Integer> conditions) {
		if (conditions != null) {
			for (Map.Entry<Long, Integer> condition : conditions.entrySet()) {
				ProbingObjectStatusDTO known = reported.get(condition.getKey());
				// A status this worker reported wins over the NMS's; with neither a report nor a
				// service, the condition is skipped.
				Integer status = known != null ? Integer.valueOf(known.getPrimaryStatus())
						: probingObjectStatusService != null ? probingObjectStatusService.getPrimaryStatus(condition.getKey())
								: null;
				if (status != null && status.equals(condition.getValue())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reports the status when it differs from the last one reported; a failed report is tried
	 * again with the next status.
	 */
	public void notifyAboutStatus(ProbingObjectStatusDTO status) {
		ProbingObjectStatusDTO last = reported.get(status.getProbingObjectId());
		// Only the primary and secondary statuses decide whether something changed: reporting
		// primary 2 and secondary 0 twice sends one update.
		if (last != null && last.getPrimaryStatus() == status.getPrimaryStatus()
				&& last.getSecondaryStatus() == status.getSecondaryStatus()) {
			return;
		}
		// A copy is kept so that later changes to the caller's DTO cannot alter the cached status.
		ProbingObjectStatusDTO copy = new ProbingObjectStatusDTO(status.getProbingObjectId());
		copy.setPrimaryStatus(status.getPrimaryStatus());
		copy.setSecondaryStatus(status.getSecondaryStatus());
		try {
			if (probingObjectStatusService != null) {
				probingObjectStatusService.updateStatus(copy);
				// Cached only after updateStatus returns, so a failed or skipped report leaves the
				// old entry, and the next equal status is sent again.
				reported.put(copy.getProbingObjectId(), copy);
			}
		} catch (Throwable t) {
			logger.warn("Cannot report " + copy + ": " + t.getMessage());
		}
	}
}
