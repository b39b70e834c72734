/*
 * Probes a TCP port for an Oracle listener by sending one fixed connect request and checking one
 * byte of the reply. The inherited tester supplies the port and timeout handling, while this class
 * contributes the request bytes, the expected reply pattern and the scenario that sends and then
 * checks them.
 */
package com.brireria.eNetworkManagementSystem.core.discovery.sensor.tester;

import com.brireria.eNetworkManagementSystem.core.sensor.tester.TCPServiceTester;

import java.io.IOException;
import java.net.ProtocolException;

/**
 *         Tester for Oracle services
 */
public class OracleTester extends TCPServiceTester {
	public static final int DEFAULT_PORT = 1521; // standard Oracle's listening port


	// TNS connect request sent to the server
	private static byte[] sendData = new byte[] {
				0, (byte)225, 0, 0, 1, 0, 0, 0, 1, 54, 1, 44, 12, 65, 32, 0, 127, (byte)255, 79, -104, 
				0, 0, 0, 1, 0, (byte)159, 0, 58, 0, 0, 0, 0, (byte)143, (byte)143, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 40, 68, 69, 83, 67, 82, 
				73, 80, 84, 73, 79, 78, 61, 40, 65, 68, 68, 82, 69, 83, 83, 61, 40, 80, 82, 79, 84, 79, 67, 79, 
				76, 61, 116, 99, 112, 41, 40, 72, 79, 83, 84, 61, 115, 97, 108, 101, 115, 45, 115, 101, 114, 118, 
				101, 114, 41, 40, 80, 79, 82, 84, 61, 49, 53, 50, 49, 41, 41, 40, 67, 79, 78, 78, 69, 67, 84, 95, 
				68, 65, 84, 65, 61, 40, 83, 73, 68, 61, 115, 97, 108, 101, 115, 41, 40, 83, 69, 82, 86, 73, 67, 69, 
				95, 78, 65, 77, 69, 61, 115, 97, 108, 101, 115, 46, 117, 115, 46, 101, 120, 97, 109, 112, 108, 101, 
				46, 99, 111, 109, 41, 40, 73, 78, 83, 84, 65, 78, 67, 69, 95, 78, 65, 77, 69, 61, 115, 97, 108, 101, 
				115, 41, 41, 40, 83, 69, 82, 86, 69, 82, 61, 115, 104, 97, 114, 101, 100, 41, 41, 41, 41 
	};
	// Data we expect to receive after sending sendData from our host
	private static byte[] expectData = new byte[] {
		(byte)0, (byte)0, (byte)0, (byte)0, (byte)4, (byte)0, (byte)0, (byte)0
	};

	// Mask selecting which received bytes are compared with expectData
	private static byte[] expectMask = new byte[] {
		(byte)0, (byte)0, (byte)0, (byte)0, (byte)255, (byte)0, (byte)0, (byte)0
	};

	public OracleTester() {
		// Fixes the probe to port 1521 and the inherited default timeout, so this constructor
		// offers callers no way to choose either.
		super(DEFAULT_PORT, DEFAULT_TIMEOUT, false);
	}

	@Override
	protected void scenario() throws IOException, ProtocolException {
		// The request must go out first, because the reply being checked is the server's answer to
		// it.
		send(sendData);
		// Of the eight mask bytes only the fifth is 255, so only the fifth received byte is
		// compared and must equal 4. The other seven bytes may hold anything.
		expect(expectData, expectMask);
	}
} // OracleTester
