/*
 * Reads values from SNMP agents through SNMP4J, as blocking request-and-reply exchanges over UDP.
 * Version 1 and 2c requests go through setTarget, which builds a community target with the shared
 * static timeout and retry count. Single and multi-value GETs then share query, while subtree
 * walks and table reads each open their own session. SNMPv3 needs two steps in order:
 * setupSnmpv3Data builds the Snmp session, user and UserTarget and stores them in the Snmpv3Data,
 * and getValueV3 or getSubtreeV3 then send through those stored objects. Failures on the community
 * paths are logged and come back as null, while the v3 GET throws.
 */
package com.brireria.commons.snmp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.PDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;
import org.snmp4j.util.TreeUtils;

public class  SNMPClient {
	
	private static Logger logger = Logger.getLogger(SNMPClient.class);
	/**
	 * In milliseconds, as SNMP4J target timeouts are; each attempt waits this long for a reply.
	 */
	private static final int DEFAULT_SNMP_TIMEOUT = 10000;
	/**
	 * Static and shared by every call in the process; setTarget reads it when each target is
	 * built, so a change affects only later requests.
	 */
	private static int timeout = DEFAULT_SNMP_TIMEOUT;
	/**
	 * Counts retries after the first attempt, so the default allows up to three sends of one
	 * request.
	 */
	private static final int DEFAULT_NUMBER_OF_RETRIES = 2;
	private static int retries = DEFAULT_NUMBER_OF_RETRIES;
	private static final String DEFAULT_READ_COMMUNITY = "public";

	/**
	 * Every community-string method here uses this target, of the given SNMP version
	 * (SnmpConstants.version1 or version2c). A null or empty community falls back to "public"; a
	 * community of spaces is sent as given.
	 */
	private static CommunityTarget setTarget(String address, String community, int version) {
		Address targetAddress = GenericAddress.parse(address);
		CommunityTarget target = new CommunityTarget();
		if (community!=null && !community.equals("")) {
			target.setCommunity(new OctetString(community));
		} else { 
			target.setCommunity(new OctetString(DEFAULT_READ_COMMUNITY));
		}
		target.setAddress(targetAddress);
		target.setVersion(version);
		target.setTimeout(getTimeout());
		target.setRetries(getRetries());
		return target;
	}
	
	@SuppressWarnings("rawtypes")
	private static List<String> query(PDU pdu, CommunityTarget target) {
		List<String> result = null;
		
		try {
			Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
			
			// listen must start before send, or the transport would not read the reply and the
			// send would only time out.
			snmp.listen();
			
			ResponseEvent response = snmp.send(pdu, target);

			PDU responsePDU = response.getResponse();
			
			if (responsePDU != null) {
				if (responsePDU.getErrorStatus() == PDU.noError) {
					// Now process the result
					result = new ArrayList<String>();
					for (int i = 0; i < responsePDU.size(); i++) {
						VariableBinding vb = responsePDU.get(i);
						if (vb!=null) {
							Variable vr = vb.getVariable();
							// Values keep reply order so that callers can match them by position
							// to the OIDs they requested.
							result.add(vr.toString());
						} else {
							logger.warn("query - response error - PDU is null.");
						}
					} // for	
				} else {
					logger.warn("query - responsePDU error: " + responsePDU.getErrorStatusText());
				}
			} else {
				logger.warn("query - ResponseEvent.getResponse returns null ( timeout? ).");
			}
			
			if (snmp!=null) {
				snmp.close();
			}
		} catch (IOException e) {
			logger.warn("query - IOException: " + e.getMessage());
		}
		
		return result;
	}

	/**
	 * Uses SNMP version 1; see the four-argument form.
	 */
	public static String getValue(String targetHost, String community, String oid) {
		return getValue(targetHost, community, oid, SnmpConstants.version1);
	}

	/**
	 * Returns the text of the first value in the reply, or null when query gives null or an empty
	 * list.
	 */
	public static String getValue(String targetHost, String community, String oid, int version) {
		CommunityTarget target = setTarget(targetHost, community, version);
		PDU pdu = new PDU();
		VariableBinding vb = new VariableBinding(new OID(oid));
		pdu.add(vb);
		pdu.setType(PDU.GET);
		List<String> queryResult = query(pdu, target);
		pdu.clear();
		if (queryResult!=null && queryResult.size() >= 1) {
			return (queryResult.get(0));
		}
		return null;
	}
	/**
	 * Fills the Snmp session and UserTarget into the given Snmpv3Data and returns that same
	 * object; it must run before getValueV3 or getSubtreeV3. A null or blank security name throws
	 * IllegalArgumentException.
	 */
	public static Snmpv3Data setupSnmpv3Data(Snmpv3Data snmpv3data) throws IOException{
		//Creating UserTarget instance
		UserTarget uTarget = new UserTarget();
		logger.debug("UserTarget created.");
		OctetString securityNameOctet = null;
		OctetString authPassphraseOctet = null;
		OID authProtocol = null;
		OctetString privPassphraseOctet = null;
		OID privProtocol = null;
		
		if((snmpv3data.getSecurityName() ==null) 
				|| (snmpv3data.getSecurityName().trim().equalsIgnoreCase(""))){
			throw new IllegalArgumentException("Security name has to be filled");
		}
		securityNameOctet = new OctetString(snmpv3data.getSecurityName());
		uTarget.setSecurityName(securityNameOctet);

		// A passphrase that is null or only whitespace counts as absent. The security level is
		// taken from Snmpv3Data only when a passphrase is present, so with neither passphrase the
		// target keeps its default level.
		if((snmpv3data.getAuthPassphrase() !=null)
				&& !(snmpv3data.getAuthPassphrase().trim().equalsIgnoreCase(""))){

			authPassphraseOctet = new OctetString(snmpv3data.getAuthPassphrase());
			authProtocol = snmpv3data.getAuthProtocolOid();
			uTarget.setSecurityLevel(snmpv3data.getSecurityLevel());
		}
		
		if((snmpv3data.getPrivPassphrase() !=null)
				&& !(snmpv3data.getPrivPassphrase().trim().equalsIgnoreCase(""))){

			privPassphraseOctet = new OctetString(snmpv3data.getPrivPassphrase());
			privProtocol = snmpv3data.getPrivProtocolOid();
			uTarget.setSecurityLevel(snmpv3data.getSecurityLevel());
		}
		uTarget.setVersion(snmpv3data.getSnmpVersion());
		uTarget.setRetries(snmpv3data.getNumberOfRetries());
		uTarget.setTimeout(snmpv3data.getTimeout().intValue());
		// UdpAddress parses host and port joined by a slash, for example host/161.
		uTarget.setAddress(new UdpAddress(snmpv3data.getTargetHost() + "/"+ snmpv3data.getTargetHostPort()));
		
		//Creating Snmp object and setting transport mapping 
		DefaultUdpTransportMapping dutm = new DefaultUdpTransportMapping();
		dutm.setAsyncMsgProcessingSupported(false);
		TransportMapping transport = dutm;
		Snmp snmp = new Snmp(transport);
		logger.debug("Snmp object created with Transport mapping");

		//Setting USM(User security model) object into a Snmp object
		SecurityProtocols instance = SecurityProtocols.getInstance();
		MPv3 messageProcessingModel = (MPv3)snmp.getMessageProcessingModel(MPv3.ID);
		// A USM already in the process-wide SecurityModels singleton is reused; otherwise one with
		// a new local engine ID and zero engine boots is registered there.
		USM usm = (USM) SecurityModels.getInstance().getSecurityModel(new Integer32(USM.SECURITY_MODEL_USM));
		if (usm == null) {
			usm = new USM(instance,	new OctetString(MPv3.createLocalEngineID()),0);
			SecurityModels.getInstance().addSecurityModel(usm);
		}
		// The user added depends on which passphrases are present. Auth only gives an
		// authenticated user without privacy, and both give auth and privacy. Anything else,
		// including a privacy passphrase without an auth one, gives a user with no protocols.
		if(authPassphraseOctet != null && privPassphraseOctet == null){
			snmp.getUSM().addUser(securityNameOctet,
					new UsmUser(securityNameOctet,authProtocol,
							authPassphraseOctet,null,null));
		}else if(authPassphraseOctet != null && privPassphraseOctet != null){
			snmp.getUSM().addUser(securityNameOctet,
					new UsmUser(securityNameOctet,authProtocol,
							authPassphraseOctet,privProtocol,privPassphraseOctet));

		}else{
			snmp.getUSM().addUser(securityNameOctet,new UsmUser(securityNameOctet,null,null,null,null));
		}
		
		logger.debug("USM object created and added to snmp.");
		snmpv3data.setSnmp(snmp);
		logger.debug("Snmp object added to Snmpv3Data");
		snmpv3data.setUserTarget(uTarget);
		logger.debug("UserTarget object added to Snmpv3Data");
		
		
		return(snmpv3data);
		
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static List getValueV3(Snmpv3Data snmpv3data) throws PDUResponseErrorException, IOException {

		//Creating a scoped PDU for a snmpv3 version request
		ScopedPDU request = new ScopedPDU();
		request.setType(snmpv3data.getPduType());
		request.add(new VariableBinding(new OID(snmpv3data.getTargetOid())));
		logger.debug("Scoped PDU object created with PDU Type = "+snmpv3data.getPduType()+" for OID = "+snmpv3data.getTargetOid());
		
		//Getting required Snmp and UserTarget objects 
		Snmp snmp = snmpv3data.getSnmp();
		UserTarget uTarget = snmpv3data.getUserTarget();
		// listen is called on each use of the stored session so that the reply can be read.
		snmp.listen();
		logger.debug("SNMP listening started for HostTarget = "+snmpv3data.getTargetHost());
		
		//executing a snmp.get() method
		logger.debug("snmp.get() method execution starting...");
		ResponseEvent re = snmp.get(request,uTarget);
		logger.debug("snmp.get() method execution completed.");
		PDU response = re.getResponse();
		List result = null;
		//Check if PDU object is not null to avoid NullPointerException
		if(response != null){
			//Check for ErrorStatus of PDU to avoid erroneous values
			if(response.getErrorStatus() == PDU.noError){
				result = new ArrayList<String>();
				for (int i = 0; i < response.size(); i++) {
					// Copying value of variable binding list to local list for storing results
					VariableBinding vb = response.get(i);
					if (vb!=null) {
						Variable vr = vb.getVariable();
						result.add(vr.toString());
					} else {
						logger.warn("query - response error - PDU is null.");
					}
				}
				return(result);
			}else{
				logger.warn("query - responsePDU error: " + response.getErrorStatusText());
				throw new PDUResponseErrorException("PDU response is in Error state = "+response.getErrorStatus());
			}
		}else{
			logger.warn("query - response error - PDU response is null.");
			throw new PDUResponseErrorException("PDU response is null.");
		}

	}
	/*
	 * 
	 * This method used in SNMPv3 to collect MIB subtree for given oid in Snmpv3Data
	**/
	
	public List getSubtreeV3(Snmpv3Data snmpv3Data) throws IOException {
		//Getting required Snmp , PDU Factory and Usertarget objects 
		Snmp snmp = snmpv3Data.getSnmp();
		UserTarget uTarget = snmpv3Data.getUserTarget();
		snmp.listen();
		logger.debug("SNMP listening started for HostTarget = "+snmpv3Data.getTargetHost());
		PDUFactory pduf = new DefaultPDUFactory();
		logger.debug("PDUFactory created");
		TreeUtils tu = new TreeUtils(snmp, pduf);
		logger.debug("TreeUtils for given Snmp and PDUFactory created");
		OID oid = new OID(snmpv3Data.getTargetOid());
		logger.debug("getSubtree execution starting for OID = "+oid.toString());
		List list = tu.getSubtree(uTarget, oid);
		logger.debug("getSubtree method completed succesfully");
		return list;
	}

	/*
	 * 
	 * This method used in SNMPv2 to collect MIB subtree for given oid 
	**/

	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static List getSubtreeV2(String targetHost, String community, String targetOid, int version) throws IOException {
		// Walks the subtree with a target of the given version; the list holds TreeEvent objects.
		CommunityTarget target = setTarget(targetHost, community, version);
		Snmp snmpSession = new Snmp(new DefaultUdpTransportMapping());
		snmpSession.listen();
		logger.debug("SNMP listening started for HostTarget = "+targetHost);
		PDUFactory pduFactory = new DefaultPDUFactory();
		logger.debug("PDUFactory created");
		TreeUtils tu = new TreeUtils(snmpSession, pduFactory);
		logger.debug("TreeUtils for given Snmp and PDUFactory created");
		OID oid = new OID(targetOid);
		logger.debug("getSubtree execution starting for OID = "+oid.toString());
		List list = tu.getSubtree(target, oid);
		logger.debug("getSubtree method completed succesfully");
		// The session is closed only after getSubtree returns, since the synchronous walk needs it
		// open throughout.
		snmpSession.close();
		return list;
		
	}
	/**
	 * Sends all OIDs in one GET and maps each requested OID string to the value at the same
	 * position in the reply, so oids {a, b} with reply values {x, y} give {a=x, b=y}. Returns null
	 * when query gives null or an empty list.
	 */
	public static Map getValueList(String targetHost, String community, String[] oids, int version) {
		CommunityTarget target = setTarget(targetHost, community, version);
		PDU pdu = new PDU();
		for (int i = 0; i < oids.length; i++) {
			VariableBinding vb = new VariableBinding(new OID(oids[i]));
			pdu.add(vb);
		}
		pdu.setType(PDU.GET);
		List<String> queryResult = query(pdu, target);
		pdu.clear();
		if (queryResult!=null && queryResult.size() >= 1) {
			Map result = new HashMap();
			for (int i = 0; i < queryResult.size(); i++) {
				result.put(oids[i], queryResult.get(i));
			}
			return result;
		}
		return null;
	}
	
	/**
	 * Maps each row index to a map from column OID (as requested, without the row index and
	 * without a leading dot) to value text. Returns null if getTable returns null or an
	 * IOException occurs. A null row bound leaves that end of the table open.
	 */
	public static Map getTable(String targetHost, String community, String[] soids, String firstRowIndex, String lastRowIndex, int version) {
		Map result = null;
		CommunityTarget target = setTarget(targetHost, community, version);
		try {
			OID firstRow = null;
			OID lastRow = null;
			Snmp snmpSession = new Snmp(new DefaultUdpTransportMapping());
			PDUFactory pduFactory = new DefaultPDUFactory();
			TableUtils tableUtils = new TableUtils(snmpSession, pduFactory);
			// Caps how many columns go into each request PDU, so a table of 20 columns is fetched
			// in PDUs of 15 and 5 columns.
			tableUtils.setMaxNumColumnsPerPDU(15);
			OID[] oids = new OID[soids.length];
			for (int i = 0; i < soids.length; i++) {
				oids[i] = new OID(soids[i]);
			}
			if (firstRowIndex!=null)
				firstRow = new OID(firstRowIndex);
			if (lastRowIndex!=null)
				lastRow = new OID(lastRowIndex);
			
			snmpSession.listen();
			@SuppressWarnings("rawtypes")
			List list = tableUtils.getTable(target, oids, firstRow, lastRow); 
			if (list!=null) {
				result = new HashMap();
				for (int i = 0; i < list.size(); i++) {
					TableEvent event = (TableEvent)list.get(i);
					// Rows whose event status is not OK are logged and left out of the result.
					if (event.getStatus()==TableEvent.STATUS_OK) {
						Map rowResult = new HashMap();
						VariableBinding[] vars = event.getColumns();
						// When the first column is missing, the key stays empty, so every such row
						// shares the key "" and each one replaces the row stored before it.
						String rowIndex = "";
						if (vars[0]!=null) {
							OID oid = vars[0].getOid();
							String oidString = oid.toString();
							// The row index is the rest of the first column's OID after the
							// requested prefix, leading dot included: column 1.3.6.1.2.1.2.2.1.2
							// with OID 1.3.6.1.2.1.2.2.1.2.3 gives the key .3. This holds only
							// when soids[0] is written the way OID.toString prints it.
							rowIndex = oidString.substring(soids[0].length());
							Variable value = vars[0].getVariable();
							rowResult.put(oids[0].toString(), value.toString());
						} else {
							logger.warn("getTable - error - VariableBinding[0] is null.");
						}
						for (int j=1; j<vars.length; j++) {
							if (vars[j]!=null) {
								Variable value = vars[j].getVariable();
								rowResult.put(oids[j].toString(), value.toString());
							} else {
								logger.warn("getTable - error - VariableBinding[" + j +"] is null.");
							}
						}
						result.put(rowIndex, rowResult);
						
					} else {
						logger.warn("getTable - TableEvent error: " + event.getStatus());
					}
				}
			} else {
				logger.warn("getTable - TableUtils.getTable returns null.");
			}
	
			if (snmpSession!=null) {
				snmpSession.close();
			}
		} catch (IOException e) {
			logger.warn("getTable - IOException: " + e.getMessage());
		}
		return result;
	}
	
	public static int getTimeout() {
		return timeout;
	}

	/**
	 * Changes the static value used by setTarget for all later community targets in the process.
	 */
	public static void setTimeout(int timeout) {
		SNMPClient.timeout = timeout;
	}

	public static int getRetries() {
		return retries;
	}

	public static void setRetries(int retries) {
		SNMPClient.retries = retries;
	}


	
}
