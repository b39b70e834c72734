/*
 * Fetches jar files over HTTP into a destination directory, starting from names returned by a list
 * service and following the Class-Path entries in each downloaded jar's manifest. getFileNameList
 * reads one name per line. downloadFiles posts each name under fileKey to the download service,
 * writes the response body into the directory and queues any further libraries the jar declares.
 * The fileKey that a subclass passes in decides which form field the server receives.
 */
package com.brireria.eNmsWorkers.core.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

public class JarDownloader{
	private static final Logger logger = Logger.getLogger(JarDownloader.class);
	
	private final String fileKey;
	
	public JarDownloader(String fileKey) {
		this.fileKey = fileKey;
	}

	/**
	 * Each response line becomes one entry, cut to the text before its first semicolon, so
	 * "a.jar;123" yields "a.jar". URL and IO errors are logged and rethrown.
	 */
	public Collection<String> getFileNameList(String fileListService) throws IOException {
		Collection<String> fileNameList = new ArrayList<String>();
		try {
			URL servletUrl = new URL(fileListService);
			URLConnection servletConnection = servletUrl.openConnection();
			servletConnection.setDoOutput(true);
			BufferedReader in = new BufferedReader(new InputStreamReader(servletConnection.getInputStream()));
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				if (inputLine.contains(";")) {
					String[] tokens = inputLine.split(";");
					inputLine = tokens[0];
				}
				fileNameList.add(inputLine);
				logger.debug(inputLine);
			}
			in.close();
		} catch (MalformedURLException e) {
			logger.error(e.getMessage());
			throw e;
		} catch (IOException e) {
			logger.error(e.getMessage());
			throw e;
		}
		if (fileNameList != null) {
			logger.debug("Obtained file name list:");
			for(String ruleName : fileNameList) {
				logger.debug(ruleName);
			}
			
		}
		return fileNameList;
	}
	
	public void downloadFiles(String downloadService, Collection<String> fileNameList, String destinationDir)
			throws IOException {
		Collection<File> fileCollection = new ArrayList<File>();

		// The queue is seeded with the requested names. Manifest entries found later are pushed to
		// its front, so a jar's dependencies are fetched before the remaining requested names.
		LinkedList<String> queue = new LinkedList<String>(fileNameList);

		//make directories
		if(!new File(destinationDir + File.separator + "shared_lib").exists()){
			new File(destinationDir + File.separator + "shared_lib").mkdir();
		}
		if(!new File(destinationDir + File.separator + "third_party_lib").exists()){
			new File(destinationDir + File.separator + "third_party_lib").mkdir();
		}
		
		try {
			// This canonical base is used to reject names such as "../x.jar" whose resolved path
			// would leave the destination directory.
			File baseDir = new File(destinationDir + File.separator).getCanonicalFile();
			while (!queue.isEmpty()) {
				String item = queue.pop();
				// A failure for a single item, including a failed path check, is logged, and the
				// loop moves on to the next item.
				try {
					logger.info("Downloading files: " + item);
					if (!isInsideDirectory(baseDir, new File(destinationDir + File.separator + item))) {
						throw new IOException("Target path is outside of destination directory: " + item);
					}
					URL servletUrl = new URL(downloadService);
					URLConnection connection = servletUrl.openConnection();
					connection.setDoOutput(true);
					OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
					// The request body is the form pair fileKey=item; it is written and closed
					// before the response is read.
					out.write(fileKey+"=" + item);
					out.close();

					InputStream result = connection.getInputStream();
					if (result != null) {
						int decodedByte;
						File file = new File(destinationDir + File.separator + item);
						FileOutputStream fileStream = new FileOutputStream(file);
						try {
							while ((decodedByte = result.read()) != -1) {
								fileStream.write(decodedByte);
							}
						} finally {
							fileStream.close();
						}
						fileCollection.add(file);

						file.createNewFile();
						// Only jars outside shared_lib/ and third_party_lib are scanned for a
						// Class-Path attribute; library jars are stored without following their
						// own dependencies.
						if(!item.contains("shared_lib" + "/") && 
								!item.contains("third_party_lib")) {
							JarFile jarFile = new JarFile(file);
							if (jarFile != null) {
								String classPath = jarFile.getManifest().getMainAttributes().getValue("Class-Path");
								jarFile.close();
								if (classPath != null && ! classPath.trim().equals("")) {
									//The 'split' function is not working for UTF-8 symbols
									StringBuilder sep = new StringBuilder();
									sep.append((char)Integer.parseInt("C2",16));
									sep.append((char)Integer.parseInt("A0",16));
									String separator = " ";
									// When the Class-Path contains the two-character sequence
									// built above, that sequence alone is the separator; otherwise
									// the regex splits on any whitespace or on the U+00A0
									// character.
									if(classPath.contains(sep.toString())) {
										separator = sep.toString();
									} else {
										separator = "[\\s\\xA0]";
									}
									
									String[] libList = classPath.split(separator);
									
									for (String libPath : libList) {
										if (!libPath.trim().isEmpty()) {
											// Entries are pushed as written in the manifest, so
											// they resolve relative to destinationDir; for
											// example, "shared_lib/b.jar" lands in the shared_lib
											// directory created above. Pushing also reverses their
											// order, so the last listed entry is fetched first.
											queue.push(libPath);
										}
									}
								}
							}
						}
						result.close();
					}
					logger.info("File: " + item + " downloaded.");
				} catch (Throwable t) {
					logger.error("File: " + item + " not downloaded." + t.getMessage());
				}
			}
		} catch (Throwable e) {
			logger.error(e, e);
		}
	}

	/**
	 * Appending the separator prevents a prefix match on a sibling directory: with base
	 * "/opt/lib", a file under "/opt/library" does not start with "/opt/lib/".
	 */
	private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Convenience entry point that fetches the name list from listService and then downloads every
	 * name on it.
	 */
	public void downloadFiles(String listService, String downloadService, String destinationDir)
			throws IOException {
		downloadFiles(downloadService, getFileNameList(listService), destinationDir);
	}

	/**
	 * Runs a sample download with the pluginFileName key against fixed local service endpoints
	 * into a fixed directory.
	 */
	public static void main(String[] args) {
		JarDownloader jarDownloader = new JarDownloader("pluginFileName");
		try {
			jarDownloader.downloadFiles(
					"http://localhost:5000/enetworkmanagementsystem-fds/pluginListServlet",
					"http://localhost:5000/enetworkmanagementsystem-fds/downloadPluginServlet", "f:/tmp");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
