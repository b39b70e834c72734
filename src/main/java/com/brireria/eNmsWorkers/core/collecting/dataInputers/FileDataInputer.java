/*
 * Buffers lists of rows in files in a temporary directory and replays them to a second DataInputer
 * from a background daemon thread. process appends rows to a current file until it holds
 * inputPackageSize rows or is older than the maximum wait time, and then starts a new numbered
 * file. The reader thread lists files with the configured prefix, skips the one still being
 * written, hands each file's rows to the main inputer and deletes the file when they are accepted.
 * Both sides synchronize on the thread object, which is also the wait/notify channel, so writing
 * and draining never run at the same time. Subclasses define the on-disk format through saveToFile
 * and readFromFile.
 */
package com.brireria.eNmsWorkers.core.collecting.dataInputers;

import com.brireria.eNmsWorkers.core.exception.UnableToPerformSystemOperationException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public abstract class FileDataInputer<T> implements DataInputer<T> {
	private static final Logger	logger										= Logger.getLogger(FileDataInputer.class);

	private static final int	DEFAULT_INPUT_PACKAGE_SIZE					= 1000;
	private static final long	DEFAULT_FILE_READER_MAX_WAIT_TIME_MILLISEC	= TimeUnit.MINUTES.toMillis(5);
	private static final String	DEFAULT_FILE_EXTENSION						= ".nms";

	private final int inputPackageSize;
	private final long maxFileReaderWaitTimeMillisec;
	private final File tempDir;
	private final String fileNamePrefix;
	private final String fileExtension;

	private final Thread fileReaderThread;

	private File currentFile = null;
	private int rowsInCurrentFile = 0;
	private Date currentFileCreationTimestamp = null;
	private DataInputer<T> mainDataInputer;

	public FileDataInputer(Integer inputPackageSize, Long maxFileReaderWaitTimeMIllisec, String tempDirPath, String fileNamePrefix, String fileExtension, DataInputer<T> mainDataInputer) throws IOException {
		// Null or non-positive arguments fall back to defaults, so a package size of 0 becomes
		// 1000 rows and a null wait time becomes five minutes in milliseconds.
		this.inputPackageSize = ((inputPackageSize != null) && (inputPackageSize > 0)) ? inputPackageSize : DEFAULT_INPUT_PACKAGE_SIZE;
		this.maxFileReaderWaitTimeMillisec = ((maxFileReaderWaitTimeMIllisec != null) && (maxFileReaderWaitTimeMIllisec > 0)) ? maxFileReaderWaitTimeMIllisec : DEFAULT_FILE_READER_MAX_WAIT_TIME_MILLISEC;
		if (tempDirPath == null) {
			throw new IllegalArgumentException("Root path must not be null.");
		}
		this.tempDir = new File(tempDirPath);
		// The directory must already exist or be creatable, otherwise construction fails before
		// any thread is created.
		if (!tempDir.exists() && !tempDir.mkdirs()) {
			throw new UnableToPerformSystemOperationException(String.format("Directory '%s' doesn't exist and cannot be created.", tempDir.getAbsolutePath()));
		}
		// The reader thread selects files only by this prefix, so any file in tempDir whose name
		// starts with it is treated as buffered data.
		this.fileNamePrefix = ((fileNamePrefix == null) || fileNamePrefix.isEmpty()) ? this.getClass().getSimpleName() : fileNamePrefix;
		String extension = ((fileExtension == null) || fileExtension.isEmpty()) ? DEFAULT_FILE_EXTENSION : fileExtension;
		// A missing leading dot is added, so "dat" becomes ".dat" while ".nms" is kept as given.
		if (!extension.trim().startsWith(".")) {
			extension = "." + extension.trim();
		}
		this.fileExtension = extension;
		this.mainDataInputer = mainDataInputer;
		fileReaderThread = createFileReaderThread();
		// Without a main inputer the reader thread is never started, so files are written but
		// never drained.
		if (this.mainDataInputer != null) {
			fileReaderThread.start();
		}
		logger.info(String.format("Data inputer created:%n%-20s = %s%n%-20s = %s%n%-20s = %s", "Input package size", this.inputPackageSize, "Temp dir", tempDir.getAbsolutePath(),
				"File name prefix", this.fileNamePrefix));
	}

	private Thread createFileReaderThread() {
		Thread result = new Thread(new DataFileReader(), this.getClass().getSimpleName() + "_FileReader");
		// Daemon status lets the JVM exit even if close is never called.
		result.setDaemon(true);
		return result;
	}

	@Override
	public boolean process(List<T> dataToSave) {
		boolean result = false;
		int savedRows = 0;
		try {
			// The reader thread's monitor guards currentFile and rowsInCurrentFile, which the
			// reader also reads and clears.
			synchronized (fileReaderThread) {
				for (Iterator<T> dataIterator = dataToSave.iterator(); dataIterator.hasNext();) {
					if ((currentFile == null) || currentFileIsTooBig() || currentFileIsTooOld()) {
						if (currentFile != null) {
							// The reader runs only after this method releases the monitor, and by
							// then currentFile names the new file, so the finished one is no
							// longer skipped and can be drained before the wait time runs out.
							fileReaderThread.notify();
						}
						// System.nanoTime makes each name distinct in practice, and a leftover
						// file with the same name is deleted first.
						currentFile = new File(tempDir.getAbsolutePath() + File.separator + fileNamePrefix + System.nanoTime() + fileExtension);
						rowsInCurrentFile = 0;
						currentFileCreationTimestamp = new Date();
						if (currentFile.exists()) {
							deleteFile(currentFile);
						}
						if (!currentFile.createNewFile()) {
							logger.error("Cannot create temp file: " + currentFile.getAbsolutePath());
							currentFile = null;
						}
					}
					if (currentFile != null) {
						List<T> subListToSave = new ArrayList<T>();

						// With a package size of 1000 and 900 rows already in the file, a 250-row
						// list puts 100 rows here, then the outer loop rotates and the next file
						// gets the remaining 150.
						while (dataIterator.hasNext() && !currentFileIsTooBig()) {
							subListToSave.add(dataIterator.next());
							rowsInCurrentFile++;
						}
						logger.debug(String.format("Inserting %d data objects into file: %s.", subListToSave.size(), currentFile.getAbsolutePath()));
						long lengthBeforeSave = currentFile.length();
						try {
							saveToFile(subListToSave, currentFile);
						} catch (IOException ex) {
							// A failed append is cut back, so rows from earlier calls stay in the file.
							RandomAccessFile rollbackFile = new RandomAccessFile(currentFile, "rw");
							try {
								rollbackFile.setLength(lengthBeforeSave);
							} finally {
								rollbackFile.close();
							}
							// Undoing the count keeps it equal to the rows left in the truncated
							// file.
							rowsInCurrentFile -= subListToSave.size();
							throw ex;
						}
						// Only chunks that were fully written are counted, because a failing chunk
						// has already been rolled back.
						savedRows += subListToSave.size();
						logger.debug(String.format("Successfully saved %d data object to file", dataToSave.size()));
					}
				}
			}
			result = true;
		} catch (IOException ex) {
			// On a write failure the rows already saved are removed from the list, the rest stay
			// for the caller, and false is returned.
			if (savedRows > 0) {
				dataToSave.subList(0, savedRows).clear();
			}
			logger.error(ex, ex);
		}
		return result;
	}

	protected abstract void saveToFile(List<T> dataToSave, File file) throws IOException;

	protected abstract List<T> readFromFile(File file) throws IOException;

	private void deleteFile(File file) {
		if (file.delete()) {
			logger.debug(String.format("Deleted file %s.", file.getAbsolutePath()));
		} else {
			logger.warn(String.format("Cannot delete file %s.", file.getAbsolutePath()));
		}
	}

	private boolean currentFileIsTooOld() {
		boolean result = false;
		if (currentFileCreationTimestamp != null) {
			// With a wait time of 300000 ms, a file created 301 seconds ago counts as too old and
			// one created 299 seconds ago does not.
			result = currentFileCreationTimestamp.before(new Date(System.currentTimeMillis() - maxFileReaderWaitTimeMillisec));
		}
		return result;
	}

	private boolean currentFileIsTooBig() {
		return (rowsInCurrentFile >= inputPackageSize);
	}

	@Override
	public void close() {
		// The interrupt makes the reader's wait or sleep throw InterruptedException, which ends
		// its loop, but the thread is not joined before the main inputer is closed.
		fileReaderThread.interrupt();
		if (mainDataInputer != null) {
			mainDataInputer.close();
		}
	}

	private class DataFileReader implements Runnable {

		public void run() {
			while (true) {
				synchronized (fileReaderThread) {
					try {
						// Release current file if it is too big or too old, so it can be processed
						if (currentFileIsTooBig() || currentFileIsTooOld()) {
							currentFile = null;
						}
						// Process saved input files
						if (tempDir.isDirectory()) {
							File[] finalFiles = tempDir.listFiles(new FilenameFilter() {
								public boolean accept(File dir, String name) {
									return (name != null) && name.startsWith(fileNamePrefix);
								}
							});
							if (finalFiles != null) {
								logger.debug(String.format("%d files found in final directory.", finalFiles.length));
								// Files are ordered by pathname, so when the numeric parts have
								// the same length, lower numbers are sent first.
								Arrays.sort(finalFiles);
								for (File finalFile : finalFiles) {
									// The file that process is still appending to is left alone.
									if ((finalFile != null) && ((currentFile == null) || !finalFile.equals(currentFile))) {
										List<T> data;
										try {
											data = readFromFile(finalFile);
										} catch (IOException ex) {
											// An unreadable file is moved out of the prefix so later files are still sent.
											logger.error(ex, ex);
											if (!finalFile.renameTo(new File(tempDir, "unreadable_" + finalFile.getName()))) {
												logger.warn(String.format("Cannot move file %s.", finalFile.getAbsolutePath()));
											}
											continue;
										}
										if ((data != null) && !data.isEmpty()) {
											int size = data.size();
											// This call runs while the monitor is held, so calls
											// to process on this inputer block until the main
											// inputer returns.
											if (mainDataInputer.process(data)) {
												deleteFile(finalFile);
											} else {
												// Maybe main data inputer accepted some of the data delete current file and create new one with what left
												if (data.size() < size) {
													deleteFile(finalFile);
													finalFile.createNewFile();
													saveToFile(data, finalFile);
												} else {
													// When nothing was accepted the pass stops, so later
													// files are not sent ahead of this one, and it is
													// retried after the next wait.
													break;
												}
											}
										} else {
											deleteFile(finalFile);
										}
									}
								}
							}
						} else {
							logger.warn(String.format("%s doesn't exists or is not directory.", tempDir.getAbsolutePath()));
						}
						// wait releases the monitor so process can write, and it returns after the
						// wait time or on a notify from process.
						fileReaderThread.wait(maxFileReaderWaitTimeMillisec);
					} catch (InterruptedException ex) {
						break;
					} catch (IOException ex) {
						// After a read or write failure the loop pauses 100 ms and then starts a
						// fresh pass over the directory.
						logger.error(ex, ex);
						try {
							TimeUnit.MILLISECONDS.sleep(100L);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
			}
		}
	}
}
