/*
 * Checks whether a TCP service answers like a MySQL server, building on TCPServiceTester with port
 * 3306 and that class's default timeout; its scenario expects an opening banner matching
 * expectData under expectMask.
 */
package com.brireria.eNetworkManagementSystem.core.discovery.sensor.tester;

import com.brireria.eNetworkManagementSystem.core.sensor.tester.TCPServiceTester;

import java.io.IOException;
import java.net.ProtocolException;

public class MySQLTester extends TCPServiceTester {
    /**
	 * Default service port
	 */
	public static final int DEFAULT_PORT = 3306;
	
	public MySQLTester(){
		super(DEFAULT_PORT, DEFAULT_TIMEOUT);
	}
	
	private static byte[] expectData = {0x00, 0x00, 0x00, 0x00, 0x0a, 0x00, 0x00, 0x00};
	private static byte[] expectMask = {0x00, 0x00, 0x00, 0x00, (byte) 0xfe, 0x00, 0x00, 0x00};
	
	protected void scenario() throws IOException, ProtocolException{
		//banner
		expect(expectData, expectMask);
		
	}
}
