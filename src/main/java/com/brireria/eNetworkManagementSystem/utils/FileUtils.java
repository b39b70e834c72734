/*
 * Reads one main attribute from the manifest of the jar a class was loaded from. When the class
 * has no code source, its location is not a .jar path, or the jar cannot be opened or read, it
 * gives the fixed text "unknown" instead.
 */
package com.brireria.eNetworkManagementSystem.utils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * File helpers.
 */
public class FileUtils {

	private static final String UNKNOWN = "unknown";

	/**
	 * The main attribute of the manifest of the jar the class was loaded from, or "unknown" when
	 * the class comes from no jar or the jar has no such attribute.
	 */
	public static String getManifestMainAttribute(Class<?> clazz, String attribute) {
		// getCodeSource can return null, for example for classes of the bootstrap loader, so it is
		// checked before getLocation is called.
		URL location = clazz.getProtectionDomain().getCodeSource() == null ? null
				: clazz.getProtectionDomain().getCodeSource().getLocation();
		// A class loaded from a directory has a location that does not end in .jar, so it goes
		// straight to the fallback.
		if (location != null && location.getPath().endsWith(".jar")) {
			JarFile jarFile = null;
			try {
				// toURI turns escapes such as %20 in the URL path back into a usable file path.
				jarFile = new JarFile(new File(location.toURI()));
				return getManifestMainAttribute(jarFile, attribute);
			} catch (Exception e) {
				// Any failure while opening or reading the jar, including a bad URI, gives the
				// fallback instead of throwing.
				return UNKNOWN;
			} finally {
				// The finally block closes the jar even after the early return, which releases its
				// file handle; a close failure is ignored because the result is already chosen.
				if (jarFile != null) try { jarFile.close(); } catch (IOException e) { }
			}
		}
		return UNKNOWN;
	}

	/**
	 * The main attribute of the jar's manifest, or "unknown" when it has none.
	 */
	public static String getManifestMainAttribute(JarFile jarFile, String attribute) throws IOException {
		Manifest manifest = jarFile.getManifest();
		// A jar without a manifest gives null from getManifest, and a manifest without the
		// attribute gives null from getValue; both become the fallback.
		String value = manifest == null ? null : manifest.getMainAttributes().getValue(attribute);
		return value == null ? UNKNOWN : value;
	}
}
