/*
 * Brings a module directory up to date. Each "name;timestamp" entry is compared with the
 * Implementation-Build attribute of the local jar of that name, and only modules that are missing,
 * differ or cannot be read are passed to the inherited downloadFiles with the pluginFileName key.
 */
package com.brireria.eNmsWorkers.core.utils;

import com.brireria.eNetworkManagementSystem.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

public class ModulesDownloader extends JarDownloader{
	private static final Logger logger = Logger.getLogger(ModulesDownloader.class);
	
	public ModulesDownloader() {
		super("pluginFileName");
	}
	
	/**
	 * Downloads modules into moduleDir, skipping those whose local build timestamp matches the remote one
	 * @param pluginDownloadService
	 * @param pluginNameList
	 * @param moduleDir
	 * @return names of the remote modules that came with timestamp data
	 * @throws IOException
	 */
	public ArrayList<String> downloadModules(String pluginDownloadService,
			Collection<String> pluginNameList, String moduleDir)
			throws IOException {
		ArrayList<String> pluginsName = new ArrayList<String>();
		ArrayList<String> pluginsToDownload = new ArrayList<String>();

		//check timestamp of local modules
		for(String item : pluginNameList){
			// An entry without a semicolon is always downloaded and is left out of the returned
			// list.
			String[] parts = item.split(";");
			if (parts.length == 1){
				//no timestamp from remote
				logger.info("mark for download:" + parts[0]+", no timestamp data from remote");
				pluginsToDownload.add(parts[0]);
			} else {
				String fileName = parts[0];
				//timestamp from remote
				pluginsName.add(fileName);
				String remoteTimeStamp = parts[1];
				
				File file = new File(moduleDir + File.separator
						+ fileName);
				if (! file.exists()){
					logger.info("mark for download:" +fileName+", local not exists");
					pluginsToDownload.add(fileName);
				} else {
					JarFile jf = null;
					try {
						 jf = new JarFile(file);
						 String localTs = FileUtils.getManifestMainAttribute(jf, "Implementation-Build");
						 // A local value of "unknown" forces a download even when the remote
						 // timestamp is also "unknown".
						 if (localTs.equals("unknown") || ! localTs.equals(remoteTimeStamp)){
							 logger.info("mark for download:" +fileName+" localTs="+localTs + " remoteTs=" + remoteTimeStamp);
							 pluginsToDownload.add(fileName);
						 } else {
							 logger.info("timestamp matched for " +fileName+" localTs="+localTs + " remoteTs=" + remoteTimeStamp);
						 }
					} catch (Throwable t){
						logger.warn("mark for download:" +fileName+" due to exception" , t);
						pluginsToDownload.add(fileName);
					} finally {
						if (jf != null) try {jf.close();} catch (IOException e){logger.warn(e);}
					}
				}
			}
		}
		// Downloads start only after every entry has been checked; the returned names include
		// modules that were already current.
		downloadFiles(pluginDownloadService, pluginsToDownload, moduleDir);
		return pluginsName;
	
	}
}
