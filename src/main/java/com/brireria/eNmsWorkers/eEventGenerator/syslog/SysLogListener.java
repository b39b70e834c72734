/*
 * Receives syslog datagrams on a bound UDP socket, turns each one into an EventDTO and hands it to
 * an event buffer or a queue. The constructor copies the device and interface maps, indexes the
 * devices by id and binds the socket, so a bad address or a busy port makes construction fail. run
 * loops in listen, which calls processMessage for each packet. processMessage parses the priority
 * and text with the private helpers and resolves the sender through the three maps. reconfigure
 * swaps those maps while the loop keeps running, and shutdown ends the loop by setting the flag
 * and closing the socket.
 */
package com.brireria.eNmsWorkers.eEventGenerator.syslog;

import com.brireria.eNetworkManagementSystem.core.dto.AdditionalInfoDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.GroupDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPInterfaceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.sensor.EventProducer;
import com.brireria.eNetworkManagementSystem.core.utils.EventBufferWrapper;
import com.brireria.eNetworkManagementSystem.utils.Constants;
import com.brireria.eNmsWorkers.core.collecting.DataCollector;
import com.brireria.eNmsWorkers.core.configuration.StaticConfigurationProvider;
import com.brireria.eNmsWorkers.eEventGenerator.Reconfigurable;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SysLogListener implements Runnable, Reconfigurable {

	private final static Logger logger = Logger.getLogger(SysLogListener.class.getSimpleName());

	/**
	 * Default port, used when the port argument is blank or not a number.
	 */
	private int port = 514;

	private String syslogIpAddress;

	/**
	 * Receives every event that eventBufferWrapper does not accept.
	 */
	private DataCollector<EventDTO> aQueue = null;

	/* Monitored devices < IP , Device> */
	private Map<String, ManagedDeviceDTO> ipdevices = Collections.synchronizedMap(new TreeMap<String, ManagedDeviceDTO>());

	/**
	 * Built in the constructor from the initial devices and rebuilt by reconfigure, so
	 * interface-to-device lookups resolve against the current devices.
	 */
	private final Map<Long, ManagedDeviceDTO> ipdevicesById = Collections.synchronizedMap(new TreeMap<Long, ManagedDeviceDTO>());

	/* Monitored interfaces < IP , Interface> */
	private Map<String, IPInterfaceDTO> ipInterfaces=Collections.synchronizedMap(new TreeMap<String, IPInterfaceDTO>());

	/**
	 * Created by init, and replaced by a fresh socket whenever a receive fails outside shutdown.
	 */
	private DatagramSocket udpSocket = null;

	/**
	 * May be null, in which case every event goes straight to aQueue.
	 */
	private EventBufferWrapper eventBufferWrapper;

	/**
	 * If true, the UDP Thread is stopped.
	 */
	private volatile boolean shutdown = false;

	public SysLogListener(final DataCollector<EventDTO> fromSyslog, final Map<String, ManagedDeviceDTO> ipdevices2, final Map<String, IPInterfaceDTO> ipInterfaces, final String rootPath, final String syslogIpAddress, final String port, EventBufferWrapper eventBufferWrapper) throws UnknownHostException,
			SocketException {

		this.syslogIpAddress = ifEmptyThen(syslogIpAddress, "127.0.0.1");
		this.port = parseInt(ifEmptyThen(port, this.port), this.port);
		this.aQueue = fromSyslog;
		this.ipdevices.putAll(ipdevices2);
		this.ipInterfaces.putAll(ipInterfaces);
		this.eventBufferWrapper = eventBufferWrapper;
		
		// A device whose id lookup throws is logged and left out of the id index only; it still
		// matches by its IP.
		for (final ManagedDeviceDTO md : ipdevices.values()) {
			try {
				ipdevicesById.put(md.getId(), md);
			} catch (Throwable t) {
				logger.error(t,t);
			}
		}
		
		init(this.port, syslogIpAddress);

		logger.info("Syslog collector has been initialized.");
	}

	public void init(final int port, final String syslogIpAddress) throws UnknownHostException, SocketException {
		logger.debug("Creating datagram socket for syslogListener on address/port: " + syslogIpAddress + "/" + this.port);
		final InetAddress inetAddress = InetAddress.getByName(syslogIpAddress);
		// Binds to the given address only, so datagrams sent to other local addresses are not
		// received.
		udpSocket = new DatagramSocket(port, inetAddress);
	}

	public void listen() {

		final int BUFFERSIZE = 1024;
		logger.debug("Listening for datagram with syslog information starts. Buffersize: " + BUFFERSIZE);
		// One packet and one buffer are reused for every receive; a datagram longer than 1024
		// bytes is truncated to the buffer.
		final DatagramPacket pack = new DatagramPacket(new byte[BUFFERSIZE], BUFFERSIZE);

		while (!shutdown) {
			try {
				udpSocket.receive(pack);
				processMessage(pack);
			} catch (final IOException ioe) {
				if(!shutdown) {
					logger.warn(ioe);
					try {
						init(port, syslogIpAddress);
					} catch (UnknownHostException e) {
						logger.error("Cannot reinitialize syslog listener.", e);
					} catch (SocketException e) {
						logger.error("Cannot reinitialize syslog listener.", e);
					}
				}
				else {
					return;
				}
			}
		}
	}

	public void processMessage(final DatagramPacket packet) {
		logger.debug("Processing a syslog message");
		// Only the received bytes belong to the message; the rest of the buffer is unused.
		String body = new String(packet.getData(), 0, packet.getLength());
		final InetAddress iaddress = packet.getAddress();
		final String anAddress = iaddress.getHostAddress();

		// These defaults survive a parse failure. A body with "<>" throws in getSeverity and keeps
		// severity 6. A body without a tag gets severity 0 from getSeverity before getMessage
		// throws. In both cases the raw body becomes the message.
		Integer aSeverity = 6;
		String aMessage = null;
		Integer aFacility = 0;
		try {
			aSeverity = getSeverity(body);
			aMessage = getMessage(body);
			aFacility = getFacility(body);
		}catch (Throwable t) {
			logger.error("malformed packet received with body " + body, t);
			aMessage = body;
		}

		// An exact device IP wins. Otherwise an interface IP is mapped to its parent device
		// through ipdevicesById, and the interface id becomes the managed object. An unknown
		// sender keeps device 0, object 0 and an empty name.
		String deviceid = "0";
		String devicename = "";
		String parentMoId = "0";
		GroupDTO group = null;
		if (ipdevices.containsKey(anAddress)) {
			final ManagedDeviceDTO md = ipdevices.get(anAddress);
			deviceid = "" + md.getNmsDevice().getDeviceId();
			devicename = md.getNmsDevice().getName();
			parentMoId = md.getId().toString();
			group = md.getNmsDevice().getGroup();
		} else {
			if (ipInterfaces != null) {
				final IPInterfaceDTO iface = ipInterfaces.get(anAddress);
				if (iface != null) {
					try {
						final ManagedDeviceDTO md = ipdevicesById.get(iface.getParentId());

						if (md != null) {
							final DeviceDTO dev = md.getNmsDevice();
							deviceid = Long.toString(dev.getDeviceId());
							devicename = dev.getName();
							parentMoId = iface.getId().toString();
							group = dev.getGroup();
						}
					} catch (Throwable t) {
						logger.error(t,t);
					}
				}
			}

		}

		// deviceid and parentMoId are kept as strings above and turned into numbers here; an
		// unparsable device id becomes 0.
		Long parentDeviceId;
		try {
			parentDeviceId = Long.parseLong(deviceid);
		} catch (NumberFormatException nfe) {
			parentDeviceId = 0L;
		}
		Long parentManagedObjectId;
		try {
			parentManagedObjectId = Long.parseLong(parentMoId);
		} catch (NumberFormatException nfe) {
			parentManagedObjectId = null;
		}

		// Note: in case of Syslog events we use unspecified mibid

		EventDTO event = EventProducer.createEvent(anAddress, devicename, aMessage, aSeverity, new AdditionalInfoDTO(), parentDeviceId, parentManagedObjectId,
				".1.3.6.1.4.1.21340.1.2.1.3.1.1", Constants.SYSLOG_LISTENER, group);

		// Each event goes to exactly one place: the buffer when addToBuffer returns true, and
		// otherwise aQueue, including when the buffer throws.
		if (eventBufferWrapper != null) {
			try {
				if (!eventBufferWrapper.addToBuffer(event)) {
					aQueue.offer(event);
				}
			} catch (Throwable t) {
				logger.error(t,t);
				aQueue.offer(event);
			}
		} else {
			aQueue.offer(event);
		}
	}

	@Override
	public void run() {
		listen();
	}

	/**
	 * Uses the first <digits> tag in the body; severity is the priority modulo 8, so <34> gives 2.
	 */
	private Integer getSeverity(final String aDatagramBody) {
		logger.debug("Getting a severity from datagram packet");
		final Pattern pattern = Pattern.compile("(<([0-9]*)>)");
		final Matcher matcher = pattern.matcher(new String(aDatagramBody));
		String s ="0";
		if (matcher.find()) {
			s= matcher.group(2);
		}
		// With no tag s stays "0", so severity is 0; an empty tag "<>" makes parseInt throw. For
		// example, <191> gives 191 - 23*8 = 7.
		int tInt = Integer.parseInt(s);
		tInt = tInt - ((tInt / 8) * 8);
		final Integer severity = tInt;
		return severity;
	}

	private String getMessage(final String aDatagramBody) {

		// DOTALL lets the greedy (.*) run across line breaks, so the first tag's match takes the
		// whole rest of the body and the loop appends once.
		final Pattern pattern = Pattern.compile("(<(\\d*)>(.*))", Pattern.DOTALL);
		final Matcher matcher = pattern.matcher(new String(aDatagramBody));
		final StringBuilder s = new StringBuilder();
		Integer tInt = getFacility(aDatagramBody);
		StaticConfigurationProvider scp = new StaticConfigurationProvider();
		// The facility number is turned into a text label that prefixes the message, followed by
		// one space.
		s.append(scp.getFacilty(tInt));
		s.append(" ");
		while (matcher.find()) {
			s.append(matcher.group(3));
		}

		// Carriage returns and then line feeds become spaces, so the event text is a single line;
		// "<34>a\r\nb" ends in "a  b" with two spaces.
		int i = s.indexOf("\r");
		while(i != -1) {
			s.replace(i, i+1, " ");
			i = s.indexOf("\r");
		}
		
		i = s.indexOf("\n");
		while(i != -1) {
			s.replace(i, i+1, " ");
			i = s.indexOf("\n");
		}
		
		return s.toString();
	}

	/**
	 * Facility is the priority divided by 8 from the first tag, so <34> gives 4. A body without a
	 * tag, or with "<>", throws.
	 */
	private Integer getFacility(final String aDatagramBody) {
			final Pattern pattern = Pattern.compile("(<(\\d*)>)");
			final Matcher matcher = pattern.matcher(new String(aDatagramBody));
			String s ="";
			if (matcher.find()) {
				s= matcher.group(2);
			}
			// The exception below is what processMessage catches in order to fall back to the raw
			// body.
			if(s !=null && !s.isEmpty() ) {
				int tInt=Integer.parseInt(s);
				tInt=tInt / 8 ;
				final Integer facility = tInt;
				return facility;
			}
			throw new RuntimeException("Malformed packet!");
	}

	private int parseInt(String s, int defaultValue) {
		int result = defaultValue;
		try {
			// A null or non-numeric string leaves the default in place.
			result = new Integer(s);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return result;
	}

	private String ifEmptyThen(String value, String defaultValue) {

		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		} else {
			return value;
		}
	}

	/**
	 * Returns the default as text so the result can go through parseInt like any port string.
	 */
	private String ifEmptyThen(String value, int defaultValue) {
		if (value == null || value.trim().isEmpty()) {
			return Integer.toString(defaultValue);
		} else {
			return value;
		}
	}

	/**
	 * Shut down the complete socket listener.
	 */
	public void shutdown() {
		logger.info("shutting down");
		// The flag must be set before close, so that listen reads the exception the close causes
		// as a stop and does not try to recover from it.
		this.shutdown = true;
		udpSocket.close();
	}
	
	/**
	 * Replaces the device and interface mappings used to identify
	 * the origin of received messages.
	 */
	@Override
	public void reconfigure(Map<String, ManagedDeviceDTO> ipdevices, final Map<String, IPInterfaceDTO> ipInterfaces) {
		// Each map is cleared and refilled with the new contents, and the id index is rebuilt from
		// the new devices the same way the constructor builds it.
		this.ipdevices.clear();
		this.ipdevices.putAll(ipdevices);
		this.ipdevicesById.clear();
		for (final ManagedDeviceDTO md : ipdevices.values()) {
			try {
				ipdevicesById.put(md.getId(), md);
			} catch (Throwable t) {
				logger.error(t,t);
			}
		}
		this.ipInterfaces.clear();
		this.ipInterfaces.putAll(ipInterfaces);		
	}
	
}
