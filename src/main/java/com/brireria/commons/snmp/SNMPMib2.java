/*
 * A holder of OID strings that cannot be instantiated; the system entries lack the ".0" instance
 * suffix that a scalar GET needs.
 */
package com.brireria.commons.snmp;

/**
 * OIDs of MIB-II and SNMPv2-MIB objects, without a leading dot, as OID.toString() writes them.
 */
public final class SNMPMib2 {

	public static final String SYS_DESCR = "1.3.6.1.2.1.1.1";
	public static final String SYS_OBJECT_ID = "1.3.6.1.2.1.1.2";
	public static final String SYS_UP_TIME = "1.3.6.1.2.1.1.3";
	public static final String SYS_CONTACT = "1.3.6.1.2.1.1.4";
	public static final String SYS_NAME = "1.3.6.1.2.1.1.5";
	public static final String SYS_LOCATION = "1.3.6.1.2.1.1.6";
	/**
	 * Unlike the system-group entries above, this one is in the SNMPv2 notification subtree.
	 */
	public static final String SNMP_TRAP_OID = "1.3.6.1.6.3.1.1.4.1";

	private SNMPMib2() {
	}
}
