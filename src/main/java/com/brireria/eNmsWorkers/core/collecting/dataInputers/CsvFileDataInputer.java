/*
 * Stores lists of records as text lines in CSV files and parses them back through a
 * GenericDataFactory, as the file-format half of the FileDataInputer it extends. Writing appends
 * each record's toString to the file. Reading splits the file into lines and turns each line into
 * a record with the factory, dropping lines that fail to parse or give null. Files go into a csv
 * subdirectory of the temp path with the .csv suffix.
 */
package com.brireria.eNmsWorkers.core.collecting.dataInputers;

import com.brireria.eNmsWorkers.core.collecting.GenericDataFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Input file reader data inputer that stores data in temporary CSV files.
 *
 * @param <T> type of data to store
 */
public class CsvFileDataInputer<T> extends FileDataInputer<T> {

	private static final Logger logger = Logger
			.getLogger(CsvFileDataInputer.class);

	/**
	 * Data factory that handles saved data de/serialisation.
	 */
	private final GenericDataFactory<T> dataFactory;
	public CsvFileDataInputer(Integer inputPackageSize,
			Long maxFileReaderWaitTimeMIllisec, String tempDirPath,
			String fileNamePrefix, DataInputer<T> mainDataInputer,
			GenericDataFactory<T> dataFactory) throws IOException {
		super(inputPackageSize, maxFileReaderWaitTimeMIllisec,
				tempDirPath + File.separator + "csv", fileNamePrefix, ".csv",
				mainDataInputer);

		// Checked only after the superclass constructor, so a null factory fails after that
		// constructor has already run.
		if (dataFactory == null) {
			throw new IllegalArgumentException("Data factory is null.");
		}
		this.dataFactory = dataFactory;
	}

	@Override
	protected void saveToFile(List<T> dataToSave, File file) throws IOException {
		if (dataToSave == null) {
			throw new IllegalArgumentException("List of data to save is null.");
		}
		if (file == null) {
			throw new IllegalArgumentException("Output file is null.");
		}
		// The file must already exist; this method does not create it.
		if (!file.isFile()) {
			throw new IOException("Output file doesn't exist or is invalid.");
		}

		Iterator<T> dataIterator = dataToSave.iterator();
		FileWriter fw = null;
		BufferedWriter bw = null;

		try {
			fw = new FileWriter(file, true);
			bw = new BufferedWriter(fw);
			while (dataIterator.hasNext()) {
				// No separator is added, so records come back as separate lines only when toString
				// ends with a line break, since readLine splits on those.
				bw.write(dataIterator.next().toString());
			}
			bw.flush();
		} finally {
			if (fw != null) {
				fw.close();
			}
			if (bw != null) {
				bw.close();
			}
		}
	}

	@Override
	protected List<T> readFromFile(File file) throws IOException {
		if (file == null) {
			throw new IllegalArgumentException("Input file is null.");
		}
		if (!file.isFile()) {
			throw new IOException("Input file doesn't exist or is invalid.");
		}

		List<T> result = new ArrayList<T>();
		FileReader fr = null;
		BufferedReader br = null;

		try {
			fr = new FileReader(file);
			br = new BufferedReader(fr);
			String line = null;
			while ((line = br.readLine()) != null) {
				try {
					// A parse failure costs only that line: reading goes on with the next one, and
					// a null result is dropped without logging.
					T data = dataFactory.createDataObject(line);
					if (data != null) {
						result.add(data);
					}
				} catch (ParseException e) {
					logger.error(String.format(
							"Cannot parse line %s, error message: %s", line,
							e.getMessage()), e);
				}
			}
		} finally {
			if (fr != null) {
				fr.close();
			}
			if (br != null) {
				br.close();
			}
		}

		return result;
	}
}
