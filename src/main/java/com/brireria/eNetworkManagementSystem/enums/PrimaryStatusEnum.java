package com.brireria.eNetworkManagementSystem.enums;

/**
 * The status of a sensor or counter, as the NMS shows it.
 */
public enum PrimaryStatusEnum {
	OK;

	public int getIndex() {
		return ordinal();
	}

	/**
	 * The status of the given index, or null for an unknown index.
	 */
	public static PrimaryStatusEnum resolveValue(int index) {
		for (PrimaryStatusEnum status : values()) {
			if (status.getIndex() == index) {
				return status;
			}
		}
		return null;
	}
}
