/*
 * Each row is an array of four strings in that order.
 */
package com.brireria.eNetworkManagementSystem.module;

/**
 * A plug-in that names the OIDs of its device: rows of {number, label, OID prefix, kind}.
 */
public interface OIDMapperAware {

	String[][] getOidMapping();
}
