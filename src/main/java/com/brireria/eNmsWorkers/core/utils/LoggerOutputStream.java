/*
 * Adapts an OutputStream into line-oriented calls to the abstract log method, buffering written
 * bytes until a full line or an overlong fragment is ready.
 */
package com.brireria.eNmsWorkers.core.utils;

import java.io.IOException;
import java.io.OutputStream;

public abstract class LoggerOutputStream extends OutputStream {
	
	private StringBuffer buffer = new StringBuffer();
	
	private static final int  MAX_LINE_SIZE = 200;
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	
	public abstract void log(String message);

	@Override
	public synchronized void write(int b) throws IOException {
		// Each byte becomes one char, so a character encoded in several bytes is split. A line is
		// logged without its separator, or whole once the buffer passes 200 chars; any unfinished
		// tail stays buffered.
		buffer.append((char)b);
		String actualString = buffer.toString();
		String toLogger = null;
		if (actualString.endsWith(LINE_SEPARATOR)){
			toLogger = actualString.substring(0, actualString.length() - LINE_SEPARATOR.length());
		} else if (actualString.length() > MAX_LINE_SIZE){
			toLogger = actualString;
		}
		if (toLogger != null){
			log(toLogger);
			buffer = new StringBuffer();
		}
	}	
}
