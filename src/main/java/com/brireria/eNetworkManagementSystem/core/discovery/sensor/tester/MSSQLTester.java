/*
 * Checks whether a TCP port, 1433 by default, answers like SQL Server by sending a fixed request
 * and checking one byte of the reply. The constructor hands the port and the inherited default
 * timeout to TCPServiceTester, and scenario runs the send and then the expect step.
 */
package com.brireria.eNetworkManagementSystem.core.discovery.sensor.tester;

import com.brireria.eNetworkManagementSystem.core.sensor.tester.TCPServiceTester;

import java.io.IOException;
import java.net.ProtocolException;

public class MSSQLTester extends TCPServiceTester
{
	public final static int DEFAULT_PORT = 1433;
	
	private static byte[] sendData = {(byte)0x12,(byte)0x01,(byte)0x00,(byte)0x2f,(byte)0x00,(byte)0x00,(byte)0x01,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x1a,(byte)0x00,(byte)0x06,(byte)0x01,(byte)0x00,(byte)0x20,(byte)0x00,(byte)0x01,(byte)0x02,(byte)0x00,(byte)0x21,(byte)0x00,(byte)0x01,(byte)0x03,(byte)0x00,(byte)0x22,(byte)0x00,(byte)0x04,(byte)0x04,(byte)0x00,(byte)0x26,(byte)0x00,(byte)0x01,(byte)0xff,(byte)0x09,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x01,(byte)0x00,(byte)0xb8,(byte)0x0d,(byte)0x00,(byte)0x00,(byte)0x01};
	private static byte[] expectData = {(byte)0x04};
	/**
	 * With every bit set, the single received byte must equal the expected byte exactly.
	 */
	private static byte[] expectMask = {(byte)0xff};

	public MSSQLTester()
	{
		super(DEFAULT_PORT, DEFAULT_TIMEOUT, false);
	}

	@Override
	protected void scenario() throws IOException, ProtocolException
	{
		send(sendData);
		// Runs only after the request is sent, so the reply checked is the answer to sendData.
		expect(expectData, expectMask);
	}

}
