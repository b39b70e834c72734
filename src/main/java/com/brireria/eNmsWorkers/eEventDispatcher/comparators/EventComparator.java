package com.brireria.eNmsWorkers.eEventDispatcher.comparators;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;

import java.util.Comparator;

/**
 * Orders events by date, oldest first.
 * Null events and events without a date go last.
 */
public class EventComparator implements Comparator<EventDTO> {
	/**
	 * Dated events come first, in ascending date order, then events without a date, then null
	 * events. Two nulls, or two null dates, compare as equal.
	 */
	@Override
	public int compare(EventDTO o1, EventDTO o2) {
		int result = 0;
		/** in case of null values...
		 */
		if (o1 == null && o2 == null) {
			result = 0;
		} else if (o1 == null && o2 != null) {
			result = 1;
		} else if (o1 != null && o2 == null) {
			result = -1;
		/**
		 * in case of null values of dates
		 */
		} else if (o1.getDate() == null && o2.getDate() == null) {
			result = 0;
		} else if (o1.getDate() == null && o2.getDate() != null) {
			result = 1;
		} else if (o1.getDate() != null && o2.getDate() == null) {
			result = -1;
		} else  {
			/** normal comparison
			 */
			result = o1.getDate().compareTo(o2.getDate());
		}
		return result;
	}
}
