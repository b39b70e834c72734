/*
 * A single-value enum; callers that choose a locale have only this one.
 */
package com.brireria.eNetworkManagementSystem.enums;

/**
 * The languages of the messages rules give the NMS.
 */
public enum Locales {
	EN_US
}
