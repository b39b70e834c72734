/*
 * Reuses the JarDownloader flow, sending each file name under the ruleFileName form key.
 */
package com.brireria.eNmsWorkers.core.utils;

public class RulesDownloader extends JarDownloader {
	
	 public RulesDownloader() {
	        super("ruleFileName");
	 }
}
