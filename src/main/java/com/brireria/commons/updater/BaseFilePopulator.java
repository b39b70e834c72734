/*
 * Reads an SQL script from a classpath resource, replaces configured placeholder keys with their
 * values, splits the text on the "--NEXT_STATEMENT" marker and executes each non-blank piece on
 * the given connection. Pieces containing "call " or "CALL " run through a CallableStatement and
 * the rest through a plain Statement. The connection is closed in the finally block whether
 * execution succeeds or throws, so the caller hands it over and must not reuse it.
 */
package com.brireria.commons.updater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.core.io.ClassPathResource;

/**
 * Class responsible for
 * executing sql files against a database connection
 *
 */
public class BaseFilePopulator {

	/**
	 * Logger
	 */
	protected Logger logger = Logger.getLogger(this.getClass());
	private Map<String, String> placeholdersMap = new HashMap<String, String>();

	public void populateFromFile(ClassPathResource resource, Connection connection) throws Throwable {

		try {
			String text = "";
			try {
				File file = resource.getFile();
				if (file != null) {
					BufferedReader reader = new BufferedReader(new FileReader(
							file));
					StringBuilder stringBuilder = new StringBuilder();
					String line = null;
					String ls = System.getProperty("line.separator");
					while ((line = reader.readLine()) != null) {
						stringBuilder.append(line);
						stringBuilder.append(ls);
					}
					// Lines are rejoined with the platform separator and CRLF is then turned into
					// LF, so on Windows "a\r\nb" ends up as "a\nb" and statements look the same on
					// every platform.
					text = stringBuilder.toString().replaceAll("\\r\\n",
							"\n");
				}
			} catch (IOException e) {
				// Read failures are rethrown unchecked, so no statement runs when the file cannot
				// be read.
				throw new RuntimeException(e);
			}
			if (placeholdersMap != null)
				text = replacePlaceholders(text);
			// The marker is removed by the split: "A--NEXT_STATEMENT\nB" yields "A" and "\nB".
			String[] data = text.split("--NEXT_STATEMENT");
			if (data != null) {
				for (String stmt : data) {
					// Skips whitespace-only pieces, such as the newline left after a trailing
					// marker.
					if (stmt.isEmpty() || stmt.trim().isEmpty())
						continue;
					logger.debug("execute stmt: " + stmt);
					// statements invoking stored procedures go through a CallableStatement
					if (stmt.contains("call ") || stmt.contains("CALL ")) {
						CallableStatement preparedStatement = null;
						preparedStatement = connection.prepareCall(stmt);
						preparedStatement.execute();
						preparedStatement.close();
					} else {
						Statement statement = connection.createStatement();
						statement.execute(stmt);
						statement.close();
					}
				}
				connection.close();
			}
		} finally {
			connection.close();
		}

	}

	private String replacePlaceholders(String text) {
		String result = text;
		if (placeholdersMap != null) {
			String value;
			for (String key : placeholdersMap.keySet()) {
				value = placeholdersMap.get(key);
				// Empty keys are skipped because String.replace("", v) would insert v between
				// every character of the script.
				if (key == null || key.isEmpty() || value == null)
					continue;
				// Literal replacement, not regex; with a HashMap the key order is unspecified, so
				// a value that contains another key gives an order-dependent result.
				result = result.replace(key, value);
			}
		}
		return result;
	}

	public Map<String, String> getPlaceholdersMap() {
		return placeholdersMap;
	}

	public void setPlaceholdersMap(Map<String, String> placeholdersMap) {
		this.placeholdersMap = placeholdersMap;
	}

}
