/*
 * Stores lists of serializable objects in binary files with Java serialization and reads them
 * back, as the file-format half of the FileDataInputer it extends. Writes append to an existing
 * file: the first write puts the stream header and later writes use a subclass that skips it, so
 * one ObjectInputStream can read the whole file from its start. Files go into a bin subdirectory
 * of the temp path with the .bin suffix.
 */
package com.brireria.eNmsWorkers.core.collecting.dataInputers;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Input file reader data inputer that stores data in temporary binary files.
 *
 * @param <T> type of data to store
 */
public class BinaryFileDataInputer<T extends Serializable> extends FileDataInputer<T> {

    private static final Logger logger = Logger.getLogger(BinaryFileDataInputer.class);

    public BinaryFileDataInputer(Integer inputPackageSize, Long maxFileReaderWaitTimeMIllisec,
            String tempDirPath, String fileNamePrefix, DataInputer<T> mainDataInputer) throws IOException {
        super(inputPackageSize, maxFileReaderWaitTimeMIllisec, tempDirPath + File.separator + "bin",
                fileNamePrefix, ".bin", mainDataInputer);
    }

    @Override
    protected void saveToFile(List<T> dataToSave, File file) throws IOException {
        if (dataToSave == null) {
            throw new IllegalArgumentException("List of data to save is null.");
        }
        if (file == null) {
            throw new IllegalArgumentException("Output file is null.");
        }
        // The file must already exist; this method never creates it, and a missing file is
        // reported as IOException rather than IllegalArgumentException.
        if (!file.isFile()) {
            throw new IOException("Output file doesn't exist or is invalid.");
        }

        Iterator<T> dataIterator = dataToSave.iterator();
        FileOutputStream fos = null;
        ObjectOutputStream outStream = null;

        try {
            // Append mode keeps earlier content, so the length checked next is that of data
            // already written.
            fos = new FileOutputStream(file, true);
            // A non-empty file already begins with a stream header, and writing another would
            // break reading after the first batch.
            if (file.length() > 0) {
                outStream = new AppendingObjectOutputStream(fos);
            } else {
                outStream = new ObjectOutputStream(fos);
            }

            while (dataIterator.hasNext()) {
                outStream.writeObject(dataIterator.next());
            }
            outStream.flush();
        } finally {
            if (fos != null) {
                fos.close();
            }
            if (outStream != null) {
                outStream.close();
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected List<T> readFromFile(File file) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("Input file is null.");
        }
        if (!file.isFile()) {
            throw new IOException("Input file doesn't exist or is invalid.");
        }

        List<T> result = new ArrayList<T>();
        FileInputStream fis = null;
        ObjectInputStream inStream = null;

        try {
            T data = null;
            try {
                fis = new FileInputStream(file);
                inStream = new ObjectInputStream(fis);
                // Reads until EOFException marks the end or a null object is read; a file written
                // in 3 appended batches yields all their objects in write order in one list.
                while ((data = (T) inStream.readObject()) != null) {
                    result.add(data);
                }
            } catch (EOFException eof) {
                // End of file reached, ignore error.
            }
        } catch (ClassNotFoundException e) {
            // An unknown class stops reading, but the objects read before it are still returned.
            logger.error(e, e);
        } finally {
            if (fis != null) {
                fis.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }

        return result;
    }

    /**
     * Helper class needed for nicer file input to avoid appending header every
     * time the file is opened.
     */
    private class AppendingObjectOutputStream extends ObjectOutputStream {
        public AppendingObjectOutputStream(OutputStream out) throws IOException {
            super(out);
        }

        @Override
        protected void writeStreamHeader() throws IOException {
            // Writes a reset marker in place of the header; the reader accepts this mid-stream,
            // whereas a second header would make ObjectInputStream fail with
            // StreamCorruptedException.
            reset();
        }
    }
}
