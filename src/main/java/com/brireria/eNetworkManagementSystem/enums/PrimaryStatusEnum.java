/*
 * A status's index is its ordinal, and resolveValue maps an index back to its status.
 */
package com.brireria.eNetworkManagementSystem.enums;

/**
 * The status of a sensor or counter, as the NMS shows it: from its sampling window's verdict, OK,
 * a warning or critical threshold passed, or down (no answer or a failed probe).
 */
public enum PrimaryStatusEnum {
	OK, WARNING, CRITICAL, DOWN;

	public int getIndex() {
		return ordinal();
	}

	/**
	 * The status of the given index, or null for an unknown index.
	 */
	public static PrimaryStatusEnum resolveValue(int index) {
		// A linear search over the four values. For example, index 2 returns CRITICAL, while -1 or
		// 4 returns null, so callers must handle null.
		for (PrimaryStatusEnum status : values()) {
			if (status.getIndex() == index) {
				return status;
			}
		}
		return null;
	}
}
