/*
 * Probes whether a known kind of TCP service listens on a host. simpleTest connects within the
 * timeout, optionally waits for a greeting byte, then runs the subclass's scenario, which talks to
 * the service through send and expect. Any IOException, including the ProtocolException from a
 * mismatch, makes the test false. The streams live in fields that are set only for the span of one
 * simpleTest call and nulled afterwards, so send and expect work only from within scenario.
 */
package com.brireria.eNetworkManagementSystem.core.sensor.tester;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Tells whether a TCP service of a known kind answers on a host: connects to its port and plays
 * the subclass's scenario of requests sent and answers expected.
 */
public abstract class TCPServiceTester {

	private static final Logger logger = Logger.getLogger(TCPServiceTester.class);

	/**
	 * Connect and read timeout in milliseconds.
	 */
	public static final int DEFAULT_TIMEOUT = 5000;

	private final int port;
	private final int timeout;
	/** The service greets first, as soon as the connection opens. */
	private final boolean banner;
	private InputStream in;
	private OutputStream out;

	/**
	 * For a service that greets first.
	 */
	public TCPServiceTester(int port, int timeout) {
		this(port, timeout, true);
	}

	/**
	 * banner: whether the service greets first; when it does, a service that stays silent fails
	 * before the scenario runs.
	 */
	public TCPServiceTester(int port, int timeout, boolean banner) {
		this.port = port;
		this.timeout = timeout;
		this.banner = banner;
	}

	/**
	 * The exchange with the service; a wrong answer throws ProtocolException.
	 */
	protected abstract void scenario() throws IOException, ProtocolException;

	protected void send(byte[] data) throws IOException {
		out.write(data);
		out.flush();
	}

	/**
	 * Reads data.length bytes; each must equal data's byte in the bits its mask byte sets.
	 */
	protected void expect(byte[] data, byte[] mask) throws IOException, ProtocolException {
		for (int i = 0; i < data.length; i++) {
			int b = in.read();
			if (b < 0) {
				throw new ProtocolException("Connection closed after " + i + " of " + data.length + " bytes.");
			}
			// Only the bits set in the mask are compared: with data 0x40 and mask 0xFE, a read
			// byte 0x41 passes because 0x41 XOR 0x40 is 0x01 and the mask clears it; the final
			// 0xFF drops the sign extension of the byte values.
			if (((b ^ data[i]) & mask[i] & 0xFF) != 0) {
				throw new ProtocolException("Unexpected byte " + b + " at " + i + ".");
			}
		}
	}

	/**
	 * True when the service on address:port plays the scenario through.
	 */
	public boolean simpleTest(String address) {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(address, port), timeout);
			// The same timeout then bounds each read, so a silent service ends in
			// SocketTimeoutException, an IOException, instead of blocking.
			socket.setSoTimeout(timeout);
			in = new BufferedInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			if (banner) {
				// mark and reset put the greeting byte back, so the scenario still reads the
				// greeting from its first byte.
				in.mark(1);
				if (in.read() < 0) {
					throw new ProtocolException("No greeting.");
				}
				in.reset();
			}
			scenario();
			logger.debug(getClass().getSimpleName() + ": service found on " + address + ":" + port);
			return true;
		} catch (IOException e) {
			logger.debug(getClass().getSimpleName() + ": no service on " + address + ":" + port + ": " + e.getMessage());
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				logger.warn(e);
			}
			in = null;
			out = null;
		}
	}
}
