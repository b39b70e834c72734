/*
 * Mirrors MIB files into a directory and keeps the MIB library's loaded modules in line with it.
 * The constructor creates the directory and can load it at once. reloadMibs writes the given
 * files, optionally removes the others, then unloads everything and loads every file in the
 * directory again. convertOidToName searches the library's tree, dropping trailing OID parts until
 * a node matches. Both loading methods are synchronized, so one reload never interleaves with
 * another.
 */
package com.brireria.eNetworkManagementSystem.core.utils;

import com.brireria.eNetworkManagementSystem.core.dto.MibFileDTO;
import com.brireria.eNetworkManagementSystem.core.dto.OidConvertionDTO;
import com.ireasoning.protocol.snmp.MibUtil;
import com.ireasoning.util.MibTreeNode;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Keeps the NMS's MIB files in a directory, loads them into the MIB library and names OIDs
 * through them.
 */
public class MibManager {

	private static final Logger logger = Logger.getLogger(MibManager.class);

	private final File mibDirectory;

	/**
	 * With loadStoredMibs the files already in the directory are loaded at once, so OIDs are named
	 * before the first download.
	 */
	public MibManager(boolean loadStoredMibs, String mibDirectory) {
		this.mibDirectory = new File(mibDirectory);
		this.mibDirectory.mkdirs();
		if (loadStoredMibs) {
			loadDirectory();
		}
	}

	/**
	 * Writes the MIBs into the directory, each under its name, and loads the directory anew. With
	 * removeOthers the files of the directory that are not among them are deleted.
	 */
	public synchronized void reloadMibs(List<MibFileDTO> mibs, boolean removeOthers) throws IOException {
		Set<String> names = new HashSet<String>();
		for (MibFileDTO mib : mibs) {
			// Only the last path element of the MIB's name is used, so a name that includes
			// directories still lands directly in mibDirectory.
			File file = new File(mibDirectory, new File(mib.getName()).getName());
			names.add(file.getName());
			Files.write(file.toPath(), mib.getContent().getBytes(StandardCharsets.UTF_8));
		}
		if (removeOthers) {
			// Checked against the names just written, so with removeOthers the directory ends up
			// holding exactly the given MIBs.
			for (File file : mibDirectory.listFiles()) {
				if (!names.contains(file.getName())) {
					file.delete();
				}
			}
		}
		loadDirectory();
	}

	private synchronized void loadDirectory() {
		// Everything is unloaded first, so a file deleted from the directory stops naming OIDs
		// after the reload; a file that cannot be read is logged and skipped.
		MibUtil.unloadMibs();
		for (File file : mibDirectory.listFiles()) {
			try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
				MibUtil.loadMib(reader, true);
			} catch (IOException e) {
				logger.error("Cannot read MIB file " + file, e);
			}
		}
		try {
			logger.info("MIB modules loaded: " + MibUtil.getModulesInfo());
		} catch (IOException e) {
			logger.error("Cannot load the MIB files of " + mibDirectory, e);
		}
	}

	/**
	 * Names an OID (a leading dot is ignored) by the longest OID of a loaded MIB object that
	 * begins it: object is that object's name, completeObject the name followed by the rest of the
	 * OID. With exact only the object's own OID is named. Null when no object names it.
	 */
	public OidConvertionDTO convertOidToName(String oid, boolean exact) {
		String prefix = oid.startsWith(".") ? oid.substring(1) : oid;
		String rest = "";
		try {
			MibTreeNode tree = MibUtil.getMibTree();
			while (true) {
				MibTreeNode node = tree.searchIgnoreCase(prefix);
				if (node != null) {
					OidConvertionDTO result = new OidConvertionDTO();
					result.setObject(node.getName());
					result.setCompleteObject(node.getName() + rest);
					return result;
				}
				int lastDot = prefix.lastIndexOf('.');
				if (exact || lastDot < 0) {
					return null;
				}
				rest = prefix.substring(lastDot) + rest;
				prefix = prefix.substring(0, lastDot);
			}
		} catch (IOException e) {
			logger.error("Cannot load the MIB files of " + mibDirectory, e);
			return null;
		}
	}
}
