/*
 * The data file is read top-down: a user line applies to every device line after it, a device line
 * starts its agent at once, and each OID line fills the device line before it, so OID lines must
 * follow a device. The agent serves values in OID order, and processPdu holds the values lock for
 * a whole request, so a SET's checks and writes never interleave with another request.
 */
package stubs.snmp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Stand-in for the devices the plug-ins and rules reach over SNMP: an SNMP agent on snmp4j that
 * serves the simulated devices of a data file (stubs/snmp-devices.txt), each at its own address
 * and port, from its OID table. It answers GET, GETNEXT, GETBULK and SET over v1 and v2c (the
 * device's read or write community) and v3 (the file's user); a SET of a writable object changes
 * the value it serves. A request with another community gets no answer.
 * <p>
 * Usage: <code>SnmpAgent [data file]</code>
 */
public class SnmpAgent implements CommandResponder {

	private static final Logger logger = Logger.getLogger(SnmpAgent.class);

	private final String name;
	private final String readCommunity;
	private final String writeCommunity;
	private final TreeMap<OID, Variable> values = new TreeMap<OID, Variable>();
	private final Set<OID> writable = new HashSet<OID>();
	private Snmp snmp;

	private SnmpAgent(String name, String readCommunity, String writeCommunity) {
		this.name = name;
		this.readCommunity = readCommunity;
		this.writeCommunity = writeCommunity;
	}

	public static void main(String[] args) throws Exception {
		start(new File(args.length > 0 ? args[0] : "stubs/snmp-devices.txt"));
		Thread.currentThread().join();
	}

	/**
	 * Starts one agent for each device of the data file.
	 */
	public static List<SnmpAgent> start(File file) throws IOException {
		List<SnmpAgent> agents = new ArrayList<SnmpAgent>();
		String[] user = null;
		SnmpAgent device = null;
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] words = line.trim().split("\\s+");
				if (words[0].isEmpty() || words[0].startsWith("#")) {
					continue;
				} else if (words[0].equals("user")) {
					user = words;
				} else if (words[0].equals("device")) {
					device = new SnmpAgent(words[1], words[4], words[5]);
					device.listen(words[2] + "/" + words[3], user);
					agents.add(device);
				} else {
					// <oid> [rw] <TYPE> <value>, the value being the rest of the line
					boolean rw = words[1].equals("rw");
					String[] typed = line.trim().split("\\s+", rw ? 4 : 3);
					OID oid = new OID(typed[0]);
					device.values.put(oid, value(typed[rw ? 2 : 1], typed.length > (rw ? 3 : 2) ? typed[rw ? 3 : 2] : ""));
					if (rw) {
						device.writable.add(oid);
					}
				}
			}
		} finally {
			reader.close();
		}
		return agents;
	}

	private static Variable value(String type, String text) {
		if (type.equals("INTEGER")) {
			return new Integer32(Integer.parseInt(text));
		} else if (type.equals("STRING")) {
			return new OctetString(text);
		} else if (type.equals("HEX")) {
			return OctetString.fromHexString(text, ':');
		} else if (type.equals("OID")) {
			return new OID(text);
		} else if (type.equals("TIMETICKS")) {
			return new TimeTicks(Long.parseLong(text));
		} else if (type.equals("COUNTER32")) {
			return new Counter32(Long.parseLong(text));
		} else if (type.equals("GAUGE32")) {
			return new Gauge32(Long.parseLong(text));
		} else if (type.equals("COUNTER64")) {
			return new Counter64(Long.parseLong(text));
		} else if (type.equals("IPADDRESS")) {
			return new IpAddress(text);
		}
		throw new IllegalArgumentException("Unknown type " + type);
	}

	private void listen(String address, String[] user) throws IOException {
		SecurityProtocols.getInstance().addDefaultProtocols();
		USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID(new OctetString(name))), 0);
		if (user != null) {
			usm.addUser(new OctetString(user[1]), new UsmUser(new OctetString(user[1]), AuthMD5.ID, new OctetString(user[3]), null, null));
		}
		MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
		dispatcher.addMessageProcessingModel(new MPv1());
		dispatcher.addMessageProcessingModel(new MPv2c());
		dispatcher.addMessageProcessingModel(new MPv3(usm));
		snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping(new UdpAddress(address)));
		snmp.addCommandResponder(this);
		snmp.listen();
		logger.info("Device " + name + " answers SNMP at " + address);
	}

	public void close() throws IOException {
		snmp.close();
	}

	public void processPdu(CommandResponderEvent event) {
		PDU request = event.getPDU();
		if (request == null) {
			return;
		}
		boolean v1 = event.getMessageProcessingModel() == MPv1.ID;
		if (event.getMessageProcessingModel() != MPv3.ID) {
			String community = new String(event.getSecurityName());
			if (!community.equals(writeCommunity) && (request.getType() == PDU.SET || !community.equals(readCommunity))) {
				logger.info(name + ": request with a wrong community dropped");
				return;
			}
		}
		PDU response = (PDU) request.clone();
		response.setType(PDU.RESPONSE);
		response.setErrorStatus(PDU.noError);
		response.setErrorIndex(0);
		synchronized (values) {
			if (request.getType() == PDU.GETBULK) {
				bulk(request, response);
			} else {
				for (int i = 0; i < response.size() && response.getErrorStatus() == PDU.noError; i++) {
					answer(request.getType(), response, i, v1);
				}
				if (request.getType() == PDU.SET && response.getErrorStatus() == PDU.noError) {
					for (VariableBinding binding : request.getVariableBindings()) {
						values.put(binding.getOid(), binding.getVariable());
						logger.info(name + ": " + binding.getOid() + " set to " + binding.getVariable());
					}
				}
			}
		}
		if (response.getErrorStatus() != PDU.noError) {
			// an error answer carries the request's bindings
			response.setVariableBindings(request.getVariableBindings());
		}
		try {
			event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
					event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
					event.getStateReference(), new StatusInformation());
		} catch (Exception e) {
			logger.warn(name + ": cannot answer: " + e);
		}
		event.setProcessed(true);
	}

	private void answer(int type, PDU response, int index, boolean v1) {
		VariableBinding binding = response.get(index);
		if (type == PDU.GET) {
			Variable value = values.get(binding.getOid());
			if (value != null) {
				binding.setVariable(value);
			} else if (v1) {
				error(response, PDU.noSuchName, index);
			} else {
				binding.setVariable(knownObject(binding.getOid()) ? Null.noSuchInstance : Null.noSuchObject);
			}
		} else if (type == PDU.GETNEXT) {
			Map.Entry<OID, Variable> next = values.higherEntry(binding.getOid());
			if (next != null) {
				binding.setOid(next.getKey());
				binding.setVariable(next.getValue());
			} else if (v1) {
				error(response, PDU.noSuchName, index);
			} else {
				binding.setVariable(Null.endOfMibView);
			}
		} else if (type == PDU.SET) {
			Variable value = values.get(binding.getOid());
			if (value == null || !writable.contains(binding.getOid())) {
				error(response, v1 ? PDU.noSuchName : PDU.notWritable, index);
			} else if (value.getSyntax() != binding.getVariable().getSyntax()) {
				error(response, v1 ? PDU.badValue : PDU.wrongType, index);
			}
		} else {
			error(response, PDU.genErr, index);
		}
	}

	private boolean knownObject(OID oid) {
		OID object = oid.trim();
		Map.Entry<OID, Variable> next = values.higherEntry(object);
		return next != null && next.getKey().startsWith(object);
	}

	private static void error(PDU response, int status, int index) {
		response.setErrorStatus(status);
		response.setErrorIndex(index + 1);
	}

	/**
	 * GETBULK: the next value of each non-repeater, then up to max-repetitions rows of the next
	 * values of the others.
	 */
	private void bulk(PDU request, PDU response) {
		Vector<? extends VariableBinding> bindings = request.getVariableBindings();
		int nonRepeaters = Math.min(Math.max(request.getNonRepeaters(), 0), bindings.size());
		response.clear();
		response.setRequestID(request.getRequestID());
		for (int i = 0; i < nonRepeaters; i++) {
			response.add(next(bindings.get(i).getOid()));
		}
		List<OID> last = new ArrayList<OID>();
		for (int i = nonRepeaters; i < bindings.size(); i++) {
			last.add(bindings.get(i).getOid());
		}
		// A max-repetitions of zero still yields one row here, whereas SNMP (RFC 3416) gives no
		// repeated bindings when max-repetitions is zero.
		for (int row = 0; row < Math.max(request.getMaxRepetitions(), 1) && !last.isEmpty(); row++) {
			boolean more = false;
			for (int i = 0; i < last.size(); i++) {
				VariableBinding next = next(last.get(i));
				response.add(next);
				last.set(i, next.getOid());
				more |= !next.getVariable().equals(Null.endOfMibView);
			}
			if (!more) {
				break;
			}
		}
	}

	private VariableBinding next(OID oid) {
		Map.Entry<OID, Variable> next = values.higherEntry(oid);
		return next != null ? new VariableBinding(next.getKey(), next.getValue()) : new VariableBinding(oid, Null.endOfMibView);
	}
}
