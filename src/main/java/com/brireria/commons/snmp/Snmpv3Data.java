/*
 * A parameter holder for one SNMPv3 request. The user, protocol, target and request fields have
 * getters but no setters. The Snmp session and UserTarget have setters, so setup code can store
 * what it builds for later use.
 */
package com.brireria.commons.snmp;

import org.snmp4j.Snmp;
import org.snmp4j.UserTarget;
import org.snmp4j.smi.OID;

/**
 * What an SNMPv3 request needs: the user and its protocols, the target and the request, and the
 * session and target that SNMPClient.setupSnmpv3Data builds from them.
 */
public class Snmpv3Data {

	private String securityName;
	private String authPassphrase;
	private OID authProtocolOid;
	private String privPassphrase;
	private OID privProtocolOid;
	private int securityLevel;
	private int snmpVersion;
	private int numberOfRetries;
	/**
	 * Boxed, so a timeout can be absent (null), while the int fields default to zero.
	 */
	private Long timeout;
	private String targetHost;
	/**
	 * The port is kept as a string, apart from the host.
	 */
	private String targetHostPort;
	private int pduType;
	private String targetOid;
	/**
	 * Null until setSnmp is called.
	 */
	private Snmp snmp;
	private UserTarget userTarget;

	public String getSecurityName() {
		return securityName;
	}

	public String getAuthPassphrase() {
		return authPassphrase;
	}

	public OID getAuthProtocolOid() {
		return authProtocolOid;
	}

	public String getPrivPassphrase() {
		return privPassphrase;
	}

	public OID getPrivProtocolOid() {
		return privProtocolOid;
	}

	public int getSecurityLevel() {
		return securityLevel;
	}

	public int getSnmpVersion() {
		return snmpVersion;
	}

	public int getNumberOfRetries() {
		return numberOfRetries;
	}

	public Long getTimeout() {
		return timeout;
	}

	public String getTargetHost() {
		return targetHost;
	}

	public String getTargetHostPort() {
		return targetHostPort;
	}

	public int getPduType() {
		return pduType;
	}

	public String getTargetOid() {
		return targetOid;
	}

	public Snmp getSnmp() {
		return snmp;
	}

	public void setSnmp(Snmp snmp) {
		this.snmp = snmp;
	}

	public UserTarget getUserTarget() {
		return userTarget;
	}

	public void setUserTarget(UserTarget userTarget) {
		this.userTarget = userTarget;
	}
}
