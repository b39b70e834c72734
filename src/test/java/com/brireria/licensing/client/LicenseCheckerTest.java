/*
 * Loads the Spring context from stubs/licence-example.xml, takes its ILicenseChecker bean and
 * checks what it reports when no licence is granted: a not-loaded entry for each required licence,
 * nothing for the licence helper and a device limit of zero.
 */
package com.brireria.licensing.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * The licence checker over the licence-protected beans of the example context, against the
 * licence server stand-in that refuses every licence.
 */
public class LicenseCheckerTest {

	@Test
	public void checkLicensesNamesEachRequiredLicenceAsNotLoadedWhenTheServerRefusesIt() {
		// FileSystemXmlApplicationContext resolves this relative path against the working
		// directory, so the test has to run from the directory that holds stubs.
		FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext("stubs/licence-example.xml");
		try {
			ILicenseChecker checker = context.getBean(ILicenseChecker.class);

			// checkLicenses answers one string of NAME=STATUS entries joined by semicolons, and
			// comparing both sides as sets makes the order of the entries irrelevant.
			assertEquals(new HashSet<String>(Arrays.asList("EVENT_DISPATCHER=LICENSE_NOT_LOADED_OR_NOT_EXISTS",
					"SENSOR_COLLECTOR=LICENSE_NOT_LOADED_OR_NOT_EXISTS")), new HashSet<String>(Arrays.asList(checker
					.checkLicenses().split(";"))));
			assertTrue(checker.checkLicensesForLicenseHelper().isEmpty());
			assertEquals(0, checker.getMaxDeviceNumberPerLicense());
		} finally {
			// Closing in finally shuts the context down even when an assertion fails.
			context.close();
		}
	}
}
