/*
 * Receives SNMPv1 and v2c traps and informs over UDP and turns each one into an SNMPTrap that is
 * handed to the owning SNMPTrapCollector. init must run first to fix the listening address and
 * community. listen then builds a two-thread dispatcher with the VxMPv1 and VxMPv2c models,
 * registers this object for notifications and blocks in wait. The dispatcher calls processPdu or
 * processInvalidPdu, which share one synchronized path: it picks a v1 or v2c conversion by PDU
 * type, fills in the originator and community, flags malformed input and passes the trap to the
 * owner. shutdown closes the Snmp session.
 */
package com.brireria.commons.snmp;

import com.brireria.commons.snmp.messageProcessingModels.MalformedNotificationListener;
import com.brireria.commons.snmp.messageProcessingModels.VxMPv1;
import com.brireria.commons.snmp.messageProcessingModels.VxMPv2c;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnmappableCharacterException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.MultiThreadedMessageDispatcher;
import org.snmp4j.util.ThreadPool;

public class SNMPTrapListener implements CommandResponder, MalformedNotificationListener {
	private static Logger logger = Logger.getLogger(SNMPTrapListener.class);
	private static final String DEFAULT_IP_ADDRESS = "0.0.0.0"; // All interfaces
	private static final int DEFAULT_LISTENING_PORT = 162; // In order to listen on privileged ports (below 1024) super-user mode is required
	private static final String DEFAULT_COMMUNITY_STRING = "public";
	private static final String DISPATCHER_POOL_NAME = "DispatcherPool";
	private static final int NUM_DISPATCHER_THREADS = 2;
	/**
	 * Prefix for v1 generic traps converted to v2 notification OIDs; the generic trap number plus
	 * one is appended to it.
	 */
	private static final String genericTrapsBranch = "1.3.6.1.6.3.1.1.5";
	
	private Address address = null;
	/**
	 * Starts as "public"; init replaces it only when given a non-empty argument.
	 */
	private OctetString community = new OctetString(DEFAULT_COMMUNITY_STRING);
	/**
	 * Receives each built trap through add; it is set by init, so processPdu needs init to have
	 * run.
	 */
	SNMPTrapCollector myOwner = null;
	/**
	 * Created by listen; shutdown closes it only if listen has run.
	 */
	private Snmp snmp;

	public synchronized boolean init(SNMPTrapCollector owner, String ipAddress, int port, String commString)
	{
		boolean result = true;
		myOwner = owner;
		
		String addressString;
		if (ipAddress != null && !ipAddress.equals(""))
		{
			addressString = ipAddress;
		}
		else
		{
			addressString = DEFAULT_IP_ADDRESS;
		}
		
		if (port != -1 && port != 0)
		{
			addressString += "/" + port;
		}
		else
		{
			addressString += "/" + DEFAULT_LISTENING_PORT;
		}
		
		address = new UdpAddress(addressString);
		
		if (commString != null && !commString.equals(""))
		{
			community.setValue(commString);
		}
		return result;
	}
	
	/**
	 * A failure while closing is logged, not thrown.
	 */
	public void shutdown()
	{
		logger.debug("shutting down");
		try {
			if (snmp != null)
			{
				snmp.close();
			}
		} catch (IOException ex) {
			logger.warn("error during shutdown:" + ex.getMessage(), ex);
		}
		logger.info("shutdown complete");
	}

	/**
	 * Must follow init, because the address it registers comes from there. Because the method is
	 * synchronized, wait releases this object's monitor. This lets the synchronized processPdu run
	 * on dispatcher threads while the caller stays blocked until it is interrupted or notified.
	 */
	public synchronized void listen() throws IOException
	{
		ThreadPool threadPool = ThreadPool.create(
				DISPATCHER_POOL_NAME, NUM_DISPATCHER_THREADS);
		MessageDispatcher mtDispatcher =
			new MultiThreadedMessageDispatcher(threadPool,
					new MessageDispatcherImpl());
		// add message processing models
		mtDispatcher.addMessageProcessingModel(new VxMPv1(this));
		mtDispatcher.addMessageProcessingModel(new VxMPv2c(this));

		// register default auth and priv protocols
		SecurityProtocols.getInstance().addDefaultProtocols();

		snmp = new Snmp(mtDispatcher);
		
		// Opens the transport on the address from init and routes incoming notifications to
		// processPdu.
		snmp.addNotificationListener(address, this);

		logger.info("listening on address: " + address);
		
		try
		{
			this.wait();
		}
		catch(InterruptedException e)
		{
			// The interrupt is logged and swallowed; listen then returns without closing the
			// session.
			logger.info("listen - wait throws exception: " + e.getMessage());
		}
	}

	
	@Override
	public void processPdu(CommandResponderEvent event) {
		processPdu(event, false);
	}
	
	/**
	 * Takes the same path as processPdu, but the resulting trap is flagged malformed.
	 */
	@Override
	public void processInvalidPdu(CommandResponderEvent event){
		processPdu(event, true);
	}

	/**
	 * Synchronized, so traps from both dispatcher threads reach the owner one at a time. Any
	 * exception from the conversion helpers or the owner is logged by the catch-all, and that trap
	 * is dropped.
	 */
	private synchronized void processPdu(CommandResponderEvent event, boolean malformed)
	{
		try
		{
			if (event != null)
			{
				SNMPTrap trap = null;
				boolean unknownPduType = false;
				PDU pdu = event.getPDU();
				if(pdu != null)
				{
					// An error status is only logged; the PDU is still converted.
					if (pdu.getErrorStatus() != PDU.noError) {
						logger.warn(String.format("Received command with error: (index: %d, status:%d, message: %s)", pdu.getErrorIndex(), pdu.getErrorStatus(), pdu.getErrorStatusText()));
					}
					switch (pdu.getType())
					{
						case PDU.V1TRAP:
							logger.info("Processing SNMP v1 Trap.");
							trap = processSnmpV1Trap(pdu);
							break;
						case PDU.TRAP:
							logger.info("Processing SNMP v2c Trap.");
							trap = processSnmpV2cTrap(pdu);
							break;
						case PDU.INFORM: // SNMP v2c inform
							logger.info("Processing SNMP v2c Inform.");
							trap = processSnmpV2cTrap(pdu);
							// processSnmpV2cTrap does not return null for a non-null PDU, so the
							// type can be overwritten directly. The inform keeps the v2c
							// conversion but is reported as INFORM.
							trap.trapType = PDU.INFORM; // override trap type
							break;
						default:
							// Set so that the later check does not log a second warning for a PDU
							// type that no conversion was tried on.
							unknownPduType = true;
							logger.warn(String.format("Unexpected SNMP message: %d", pdu.getType()));
							break;
					}
					
					if (trap != null)
					{
						trap.malformed = malformed;
						if (trap.originator == null)
						{
							logger.debug(String.format("Trap agent address not set. Peer address will be used (%s)", event.getPeerAddress()));
							trap.originator = event.getPeerAddress() != null ? event.getPeerAddress().toString() : null;
						}
					}
					else if (!unknownPduType)
					{
						logger.warn("Trap couldn't be processed correctly.");
					}
				}
				else
				{
					logger.warn("PDU taken from command responder event is null.");
					// Without a PDU, a trap is still recorded, flagged malformed and holding only
					// the peer address. With no peer address, nothing is passed on.
					if (event.getPeerAddress() != null)
					{
						trap = new SNMPTrap(null, null, event.getPeerAddress().toString(), null);
						trap.malformed = true;
					}
				}
				if (trap != null)
				{
					if (event.getSecurityName() != null)
					{
						// The event's security name bytes are stored as the trap's community text.
						trap.trapCommunity = new OctetString(event.getSecurityName()).toString();
					}
					myOwner.add(trap);
				}
			}
			else
			{
				logger.warn("Process PDU called but command responder event is null.");
			}
		} catch (Throwable t) {
			logger.error("An error occured during trap processing: " + t.getMessage(), t);
		} finally {
			if (event != null) {
				// Set even after an error, so the dispatcher treats the event as handled.
				event.setProcessed(true);
			}
		}
	}

	/**
	 * Converts the bindings into a map from OID text to value through the given parser, keeping
	 * PDU order. Entries that are not a VariableBinding, or that have a null OID or value, are
	 * skipped. A repeated OID keeps its first position but takes the last value. Null or empty
	 * input gives an empty map.
	 */
	private <T> LinkedHashMap<String, T> processVariableBindings(Vector<?> varbinds, VariableBindingParser<T> parser)
	{
		LinkedHashMap<String, T> variableBindings = new LinkedHashMap<String, T>();
		
		if (varbinds != null && !varbinds.isEmpty())
		{
			for(int i=0; i < varbinds.size(); i++)
			{
				if (varbinds.get(i) instanceof VariableBinding)
				{
					VariableBinding varbind = (VariableBinding)varbinds.get(i);
					
					String varbindOid = varbind.getOid() != null ? varbind.getOid().toString() : null;
					
					if (varbindOid != null && varbind.getVariable() != null)
					{
						variableBindings.put(varbindOid, parser.parseVariable(varbind.getVariable()));
					}
				}
			}
		}
		else
		{
			logger.debug("Trap variable bindings are null or empty.");
		}
		
		return variableBindings;
	}
	
	/**
	 * Builds the trap OID from the generic and specific numbers. An enterprise-specific trap
	 * becomes enterprise + ".0." + specific, e.g. enterprise 1.3.6.1.4.1.9 with specific 5 gives
	 * 1.3.6.1.4.1.9.0.5. A generic number g becomes the generic branch plus g+1, e.g. 2 gives
	 * 1.3.6.1.6.3.1.1.5.3. A missing enterprise leaves the OID null. Throws for a null argument or
	 * one that is not a PDUv1.
	 */
	private SNMPTrap processSnmpV1Trap(PDU pdu)
	{
		if (pdu instanceof PDUv1)
		{
			PDUv1 pduv1 = (PDUv1) pdu;

			String agentAddress = null;
			if (pduv1.getAgentAddress() != null && pduv1.getAgentAddress().getInetAddress() != null && pduv1.getAgentAddress().getInetAddress().getHostAddress() != null) {
				if (!pduv1.getAgentAddress().getInetAddress().getHostAddress().equals("0.0.0.0")) { // getAgentAddress return 0.0.0.0 when agent IP is generic, in this case peer address should be used as agent address
					agentAddress = pduv1.getAgentAddress().getInetAddress().getHostAddress();
				} else {
					logger.debug("Agent addres is equal to 0.0.0.0. Peer address should be used as agent address.");
				}
			} else {
				logger.warn("Agent address is null.");
			}

			String oid = null;

			if (pduv1.getEnterprise() == null || pduv1.getEnterprise().toString() == null) {
				logger.warn("Enterpise OID is null.");
			} else {
				if (pduv1.getGenericTrap() == PDUv1.ENTERPRISE_SPECIFIC) {
				    oid = pduv1.getEnterprise().toString() + ".0." + pduv1.getSpecificTrap();
				} else {
					oid = genericTrapsBranch + "." + (pduv1.getGenericTrap() + 1);
				}
			}
			
			SNMPTrap snmpV1Trap = new SNMPv1Trap(0, // version
					PDU.V1TRAP, // trap type
					pduv1.getTimestamp(), // timestamp
					oid, // OID
					agentAddress, // IP address of agent
					pduv1.getGenericTrap(), // generic trap value
					pduv1.getSpecificTrap(), // specific trap value
					pduv1.getEnterprise() != null ? pduv1.getEnterprise().toString() : null, // enterprise
					processVariableBindings(pduv1.getVariableBindings(), new VariableBindingDecoder()),
					false
			);
			
			return snmpV1Trap;
		}
		else
		{
			String exceptionMsg = null;
			if (pdu == null)
			{
				exceptionMsg = "PDU must not be null.";
			}
			else
			{
				exceptionMsg = "PDU is not of PDUv1 type.";
			}
			throw new IllegalArgumentException(exceptionMsg);
		}
	}
	
	/**
	 * Reads the notification OID and the timestamp from the snmpTrapOID.0 and sysUpTime.0 entries
	 * of a map of raw values, then builds the stored map a second time with decoded strings. A
	 * missing OID stays null and a missing timestamp is 0. The originator is left null for
	 * processPdu to fill.
	 */
	private SNMPTrap processSnmpV2cTrap(PDU pdu)
	{
		if (pdu != null)
		{
			Map<String, Variable> variableBindings = processVariableBindings(pdu.getVariableBindings(), new VariableBindingParser<Variable>() {
					@Override
					public Variable parseVariable(Variable variable) {
						return variable;
					}
				});
			
			Variable oidVariable = variableBindings.get(SNMPMib2.SNMP_TRAP_OID + ".0");
			String oid = oidVariable != null ? oidVariable.toString() : null;
			
			long timestamp = 0;
			Variable timestampVariable = variableBindings.get(SNMPMib2.SYS_UP_TIME + ".0");
			if (timestampVariable != null)
			{
				timestamp = timestampVariable.toLong();
			}
			
			SNMPTrap snmpV2Trap = new SNMPTrap(1, // version
					(int)PDU.TRAP, // trap type
					timestamp, // sysUpTime
					oid, // OID
					null, // IP address of agent
					processVariableBindings(pdu.getVariableBindings(), new VariableBindingDecoder()), // variable bindings
					false
			);

			return snmpV2Trap;
		}
		else
		{
			throw new IllegalArgumentException("PDU must not be null.");
		}
	}
	
	/**
	 * Turns a value into text. Values that are not octet strings use toString. Octet strings are
	 * decoded with the first of windows-1250, Cp852 and UTF-8 that accepts every byte. A charset
	 * that rejects the bytes, whether they are unmappable or malformed under the decoder's default
	 * reporting, is logged and the next one is tried. If all fail, the toString form is kept.
	 */
	private class VariableBindingDecoder implements VariableBindingParser<String> {

		@Override
		public String parseVariable(Variable variable) {
			String result = variable != null ? variable.toString() : null;
			if (variable instanceof OctetString)
			{
				String[] supportedCharsets = { "windows-1250", "Cp852", "UTF-8" };
				
				for (String supportedCharset : supportedCharsets) {
					try {
						Charset charset = Charset.forName(supportedCharset);
						if (charset != null)
						{
							result = charset.newDecoder().onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(((OctetString) variable).getValue())).toString();
							return result; // result created properly so remaining charsets are not checked
						}
						else
						{
							logger.error(String.format("Charset %s not found.", supportedCharset));
						}
					} catch (UnmappableCharacterException e) {
						logger.warn(String.format("Cannot decode variable to charset: %s.", supportedCharset));
					} catch (IllegalCharsetNameException e) {
						logger.error("Illegal charset name: " + supportedCharset);
					} catch (UnsupportedCharsetException e) {
						logger.error("Unsupported charset: " + supportedCharset);
					} catch (CharacterCodingException e) {
						logger.error(e, e);
					}
				}
			}
			
			return result;
		}
	}
	
	/**
	 * Lets processVariableBindings produce either raw Variables or decoded strings from the same
	 * loop.
	 */
	private interface VariableBindingParser<T>
	{
		public T parseVariable(Variable variable);
	}
}
