/*
 * Holds one SNMPv3 session and a fixed GET request for 1.3.6.1.2.1.1.1.0 against a single address.
 * The constructor prepares the user target, the request PDU and a UDP transport, registers an
 * MD5-authenticated user in the session's USM and starts listening. get then sends the request
 * synchronously and returns the bindings from the response. close, or finalization, closes the
 * session.
 */
package com.brireria.commons.snmp;

import java.io.IOException;
import java.util.Vector;

import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Performs a single SNMPv3 GET with authentication but no privacy, against UDP port 161 unless the
 * address names another.
 */
public class Snmpget {
	private String ip;
	private Snmp snmp;
	private ScopedPDU request = null;
	private UserTarget uTarget;
		
    // manual test: single SNMPv3 GET of sysDescr from the address given as the first argument or
    // the snmpget.address property ("host", or "host/port" for another port than 161)
    public static void main(String[] args) throws IOException {
        Snmpget get = new Snmpget(args.length > 0 ? args[0] : System.getProperty("snmpget.address", "192.168.100.83"));
        Vector v = get.get();
        System.out.println("Received response" +v.toString());
        get.close();
    }
	
	public Snmpget(String ipAddress) {
		
		ip = ipAddress;
		
		String username ="snmpuser";
		String password ="PASSPHRASE_PLACEHOLDER";
		String timeoutSec="1000";
		String version="3";
		
		OctetString securityName = new OctetString(username);
		OctetString authPassphrase = new OctetString(password);
		int timeout = Integer.parseInt(timeoutSec);
		int version3 = Integer.parseInt(version);
		OID authProtocol = AuthMD5.ID;
		OID privProtocol = PrivDES.ID;
		int retries = 1;
		int pduType = PDU.GET;
		
		// prepare target
		uTarget = new UserTarget();
		uTarget.setSecurityLevel(SecurityLevel.AUTH_NOPRIV);
		uTarget.setSecurityName(securityName);
		uTarget.setVersion(version3);
		uTarget.setRetries(retries);
		uTarget.setTimeout(timeout);	
		uTarget.setAddress(new UdpAddress(ipAddress.contains("/") ? ipAddress : ipAddress + "/161"));
		
		// prepare PDU
		request = new ScopedPDU();
		request.setType(pduType);
		request.add(new VariableBinding(new OID(".1.3.6.1.2.1.1.1.0")));

		DefaultUdpTransportMapping dutm = null;
		try {
			dutm = new DefaultUdpTransportMapping();
		} catch (IOException e) {
			e.printStackTrace();
		}
		dutm.setAsyncMsgProcessingSupported(false);
		TransportMapping transport = dutm;
		snmp = new Snmp(transport);
		SecurityProtocols instance = SecurityProtocols.getInstance();

		MPv3 messageProcessingModel = (MPv3) snmp.getMessageProcessingModel(MPv3.ID);
		// create USM
		USM usm = new USM(instance, new OctetString(MPv3.createLocalEngineID()), 0);
		SecurityModels.getInstance().addSecurityModel(usm);
		// The user has an authentication passphrase but no privacy protocol or key, which matches
		// the target's AUTH_NOPRIV level.
		snmp.getUSM().addUser(securityName, new UsmUser(securityName, authProtocol, authPassphrase, null, null));

		try {
			// Starts receiving on the transport, so that get can receive the response instead of
			// timing out.
			snmp.listen();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
	
	
	/**
	 * Sends the same request on every call and blocks until a response arrives or the timeout and
	 * retries run out. It returns null on timeout.
	 */
	public Vector get(){

		PDU response = null;
		ResponseEvent re = null;
		  try {
			 re  = snmp.get(request, uTarget);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		response = re.getResponse();
		
		if (response == null) {
			return null;
		}
			

			
		// A response of the compared type prints its first binding and the host, and returns null
		// instead of the bindings.
		if (response.getType() == -88){
			System.out.println(response.get(0));
			System.out.print("error from host: " + ip);
		
			return null;
		}
		else{
			return response.getVariableBindings();
		}
	}
	
	/**
	 * Closes the session's UDP socket and listening thread; the instance cannot get afterwards.
	 */
	public void close() throws IOException {
		snmp.close();
	}

	/**
	 * Also closes the session when the object is collected, for callers that never call close.
	 */
	@Override
	protected void finalize() throws Throwable {
	    		
		snmp.close();
	    
		super.finalize();
	}	
	
		
}
