/*
 * Holds one received SNMP trap as a serializable record with public fields. It carries a
 * timestamp, id, originator and the variable values in insertion order, plus the version, trap
 * type and malformed flag that only the longer constructor sets.
 */
package com.brireria.commons.snmp;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class SNMPTrap implements Serializable
{
	private static final long serialVersionUID = -3956645954927465051L;
	
	public SNMPTrap(Long inTimestamp, String inId, String inOriginator,LinkedHashMap<String, ?> inValues)
	{
		// collectionId starts at -1 and is otherwise set directly through the public field.
		this.collectionId = -1;
		this.timestamp = inTimestamp;
		this.id = inId;
		this.originator = inOriginator;
		this.values = inValues;
		this.malformed = false;
	}
	
	public SNMPTrap(Integer version, Integer trapType, Long inTimestamp, String inId, String inOriginator,LinkedHashMap<String, ?> inValues, boolean malformed)
	{
		this(inTimestamp, inId, inOriginator, inValues);
		this.snmpVersion = version;
		this.trapType = trapType;
		this.malformed = malformed;
	}

	public Integer collectionId;
	public Long timestamp;
	public String id;
	public String originator;
	public LinkedHashMap<String, ?> values;
	/**
	 * Whole seconds since the epoch, taken when the object is built; 1500 ms after the epoch gives
	 * 1.
	 */
	public long receiveTime = System.currentTimeMillis() / 1000;
	public Integer snmpVersion;
	public Integer trapType;
	public String trapCommunity;
	public boolean malformed;
	
	@Override
	public String toString()
	{	
		// Leaves out the version, trap type, community, receive time and malformed flag.
		return "collectionId: "+collectionId+" timestamp "+this.timestamp+" id: "+id+" originator: "+originator+" values: "+values;
	}
	

}
