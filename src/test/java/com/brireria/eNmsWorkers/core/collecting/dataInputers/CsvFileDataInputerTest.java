/*
 * Writes counter probing results to a CSV file with CsvFileDataInputer and reads them back through
 * a GenericDataFactory that parses each record. The round trip saves twice to the same file, so
 * reading it back also checks that a second save keeps the first results rather than replacing
 * them.
 */
package com.brireria.eNmsWorkers.core.collecting.dataInputers;

import static org.junit.Assert.assertEquals;

import com.brireria.eNetworkManagementSystem.enums.DataCollectionStatus;
import com.brireria.eNetworkManagementSystem.probing.CounterProbingResult;
import com.brireria.eNetworkManagementSystem.probing.ProbingResult;
import com.brireria.eNmsWorkers.core.collecting.GenericDataFactory;

import java.io.File;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Probing results the worker database cannot take are written to CSV files and read back from
 * them later, several to a file.
 */
public class CsvFileDataInputerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The first result is saved alone and the rest in a second call to the same file. The list
	 * must hold at least one element, or subList(0, 1) throws.
	 */
	private <T extends ProbingResult> List<T> roundTrip(List<T> results, GenericDataFactory<T> factory) throws Exception {
		// The temporary folder's root and the DATA_ prefix are the only settings given. The null
		// arguments are not needed for saveToFile or readFromFile.
		CsvFileDataInputer<T> inputer = new CsvFileDataInputer<T>(null, null, folder.getRoot().getPath(), "DATA_", null, factory);
		File file = folder.newFile();
		inputer.saveToFile(results.subList(0, 1), file);
		inputer.saveToFile(results.subList(1, results.size()), file);
		return inputer.readFromFile(file);
	}

	/**
	 * Compares four fields, monitor id, timestamp, status and value, so the check does not depend
	 * on how ProbingResult defines equals.
	 */
	private static void assertSame(ProbingResult expected, ProbingResult actual) {
		assertEquals(expected.getMonitorId(), actual.getMonitorId());
		assertEquals(expected.getProbingTimestamp(), actual.getProbingTimestamp());
		assertEquals(expected.getCollectionStatus(), actual.getCollectionStatus());
		assertEquals(expected.getValue(), actual.getValue());
	}

	@Test
	public void counterResultsComeBackFromTheFile() throws Exception {
		// The second result has a failed status and a value of 0, so a failed collection must
		// survive the file as well.
		List<CounterProbingResult> counterResults = Arrays.asList(
				new CounterProbingResult(3L, new Date(1765800000000L), DataCollectionStatus.COLLECTION_WARN_THRESHOLD_EXCEEDED, 98.25),
				new CounterProbingResult(4L, new Date(1765800002000L), DataCollectionStatus.COLLECTION_FAILED, 0));
		List<CounterProbingResult> countersRead = roundTrip(counterResults, new GenericDataFactory<CounterProbingResult>() {
			// Each CSV record is turned back into a result by the CounterProbingResult string
			// constructor.
			public CounterProbingResult createDataObject(String record) throws ParseException {
				return new CounterProbingResult(record);
			}

			// Returns null; only the parsing half of the factory is used in this round trip.
			public Object[] toObjectArray(CounterProbingResult data) {
				return null;
			}
		});

		assertEquals(2, countersRead.size());
		assertSame(counterResults.get(0), countersRead.get(0));
		assertSame(counterResults.get(1), countersRead.get(1));
	}
}
