/*
 * Builds client proxies for remote modules and keeps them by module key. The interface class name
 * is first fetched over plain HTTP, then an encrypted invoker proxy for that interface is built
 * against the module's URL. The concurrent map is shared by all callers, and a refresh call
 * rebuilds the entry and replaces it.
 */
package com.brireria.commons.communication.core.utils;

import com.brireria.eNetworkManagementSystem.core.utils.EncryptedHttpInvokerProxyFactoryBean;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reaches the communication modules of the administrator console. The console names the
 * interface of a module at {@code <console>/communicationInterface?module=<key>} and serves the
 * module at {@code <console>/remoting/encrypted/communication/<key>} through the encrypted HTTP
 * invoker. A module's proxy is kept until a refresh is asked for.
 */
public class CommunicationServiceManager {

	private final String consoleUrl;
	private final String encryptionKey;
	private final Map<String, Object> services = new ConcurrentHashMap<String, Object>();

	public CommunicationServiceManager(String consoleUrl, String encryptionKey) {
		this.consoleUrl = consoleUrl.endsWith("/") ? consoleUrl.substring(0, consoleUrl.length() - 1) : consoleUrl;
		this.encryptionKey = encryptionKey;
	}

	/**
	 * @return Proxy of the module's communication service interface.
	 * @throws IllegalStateException When the console cannot be asked or does not know the module.
	 */
	public Object getRemoteCommunicationService(String moduleKey, boolean refresh) {
		// With refresh true the map is skipped on reading but still overwritten below; two threads
		// that miss at once each build a proxy, and the last put stays.
		Object service = refresh ? null : services.get(moduleKey);
		if (service == null) {
			try {
				EncryptedHttpInvokerProxyFactoryBean factory = new EncryptedHttpInvokerProxyFactoryBean();
				// The class named by the console must be on the local classpath; otherwise
				// ClassNotFoundException is wrapped below.
				factory.setServiceInterface(Class.forName(getInterfaceName(moduleKey)));
				factory.setServiceUrl(consoleUrl + "/remoting/encrypted/communication/" + moduleKey);
				factory.setEncryptionKey(encryptionKey);
				factory.afterPropertiesSet();
				service = factory.getObject();
			} catch (Exception e) {
				throw new IllegalStateException("Communication module " + moduleKey + " not available at " + consoleUrl, e);
			}
			// Reached only on success, so a failure is never kept and the next call asks the
			// console again.
			services.put(moduleKey, service);
		}
		return service;
	}

	private String getInterfaceName(String moduleKey) throws Exception {
		URL url = new URL(consoleUrl + "/communicationInterface?module=" + URLEncoder.encode(moduleKey, "UTF-8"));
		BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
		try {
			// Only the first line of the response is used, trimmed; an empty body makes readLine
			// return null, and the resulting exception is wrapped by the caller.
			return reader.readLine().trim();
		} finally {
			reader.close();
		}
	}
}
