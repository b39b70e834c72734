/*
 * Holds an SNMPv1 trap. It adds the generic trap number, the specific trap number and the
 * enterprise OID text to the common SNMPTrap fields, which the superclass constructor sets from
 * the remaining arguments.
 */
package com.brireria.commons.snmp;

import java.util.LinkedHashMap;

public class SNMPv1Trap extends SNMPTrap
{
	private static final long serialVersionUID = -6494437751927546497L;
	public int genericTrap;
	public int specificTrap;
	public String enterprise;

	public SNMPv1Trap(int version, int trapType, long inTimestamp, String inId,
			String inOriginator, int genericTrap, int specificTrap, String enterprise ,LinkedHashMap<String, ?> inValues, boolean malformed)
	{
		super(version, trapType, inTimestamp, inId,inOriginator, inValues,malformed);
		this.genericTrap = genericTrap;
		this.specificTrap = specificTrap;
		this.enterprise = enterprise;
	}
}
