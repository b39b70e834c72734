/*
 * Forwards queued text messages as UDP datagrams: run loops forever, taking one string at a time
 * from the shared static queue and sending its bytes to the configured destination host and port.
 * When the queue is empty it sleeps 30 seconds before checking again. Any exception is logged and
 * the loop carries on with the next message.
 */
package com.brireria.eNmsWorkers.eSensorCollector.model;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

@Deprecated	
public class SensorCollectorNotificatorTask implements Runnable {
	/**
	 * Static, so every instance, and every caller of getBufferQueue, works on the same queue,
	 * which run drains in FIFO order.
	 */
	public static ConcurrentLinkedQueue<String> bufferQueue = new ConcurrentLinkedQueue<>();
	public static Set<Long> ss = new HashSet<>();
	private static final Logger logger = Logger
			.getLogger(SensorCollectorNotificatorTask.class.getName());


	@Override
	public void run() {
		for (;;) {
			try {
				if (bufferQueue.isEmpty()) {
					// A message added during this sleep can wait up to 30 seconds before it is
					// sent.
					Thread.sleep(30000);
				} else {
					String messaged = bufferQueue.poll();
					byte[] buf = messaged.getBytes();
					DatagramPacket pack = new DatagramPacket(buf, buf.length);
					// Both host names are resolved again for each message, so a changed DNS entry
					// is picked up without a restart.
					InetAddress inetLocalAddress = InetAddress
							.getByName(localAddress);
					InetAddress inetDestinationAddress = InetAddress
							.getByName(destinationAddress);
					pack.setAddress(inetDestinationAddress);
					pack.setPort(destinationPort);
					pack.setData(buf);
					// A fresh socket is bound for each message and closed after the send; with
					// localPort 0 the OS picks a free ephemeral port.
					DatagramSocket udpSocket = new DatagramSocket(localPort,
							inetLocalAddress);
					udpSocket.send(pack);
					udpSocket.close();
				}
			} catch (Exception e) {
				// Catching here keeps the thread alive, so a failed message is dropped while later
				// ones are still sent.
				logger.error(e, e);
			}
		}
	}

	private String destinationAddress;

	/**
	 * 514 is the standard syslog UDP port.
	 */
	private int destinationPort = 514;

	private String localAddress = "127.0.0.1";

	private int localPort = 0;

	public SensorCollectorNotificatorTask(String destinationAddress) {
		this.destinationAddress = destinationAddress;
	}

	public SensorCollectorNotificatorTask(String destinationAddress,
			int destinationPort) {
		this(destinationAddress);
		this.destinationPort = destinationPort;
	}

	/**
	 * Chains through the other constructors, so destinationAddress and destinationPort are set
	 * before the local endpoint values replace their defaults.
	 */
	public SensorCollectorNotificatorTask(String destinationAddress,
			int destinationPort, String localAddress, int localPort) {
		this(destinationAddress, destinationPort);
		this.localAddress = localAddress;
		this.localPort = localPort;
	}

	public synchronized ConcurrentLinkedQueue<String> getBufferQueue() {
		return bufferQueue;
	}

}
