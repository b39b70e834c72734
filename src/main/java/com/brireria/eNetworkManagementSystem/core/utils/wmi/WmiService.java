/*
 * Turns a credential's key/value data into the host, domain, user, password and namespace of one
 * WMI connection, then manages that connection's lifetime. connect opens the session and services
 * dispatch through WMIUtils and keeps them in two fields that are set or cleared together. getAll
 * needs that connection and builds one wrapper per instance of an annotated class. disconnect
 * releases the connection, and a new connect first releases an older one, so an instance holds at
 * most one session.
 */
package com.brireria.eNetworkManagementSystem.core.utils.wmi;

import com.brireria.eNetworkManagementSystem.core.dto.CredentialDTO;
import com.brireria.eNetworkManagementSystem.core.dto.CredentialDataDTO;
import com.brireria.eNetworkManagementSystem.core.utils.WMIUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JISession;
import org.jinterop.dcom.impls.automation.IJIDispatch;

/**
 * A WMI connection to one host, built from a WMI credential (keys wmiNamespace, wmiUsername,
 * wmiPassword). A user given as "DOMAIN\\user" authenticates in DOMAIN; otherwise the host name is
 * the domain. Subclasses may fix the namespace by overriding {@link #connect()}.
 */
public class WmiService {

	private static final Logger logger = Logger.getLogger(WmiService.class);

	private static final String KEY_NAMESPACE = "wmiNamespace";
	private static final String KEY_USERNAME = "wmiUsername";
	private static final String KEY_PASSWORD = "wmiPassword";

	private final String hostname;
	/** The user name as configured, possibly "DOMAIN\\user". */
	private final String username;
	private final String password;
	private final String namespace;
	/** The domain part of the user name, or the host name. */
	private final String domain;
	/** The user name without the domain part. */
	private final String user;

	private JISession session;
	private IJIDispatch serviceDispatch;

	/**
	 * Unknown keys are ignored and a repeated key overrides the earlier one; a blank namespace
	 * keeps ROOT\CIMV2, and a missing user or password becomes "". Example: user "DOM\admin" on
	 * host "srv1" gives domain "DOM" and user "admin"; user "admin" alone gives domain "srv1".
	 */
	public WmiService(String hostname, CredentialDTO credential) {
		String ns = WMIUtils.DEFAULT_NAMESPACE;
		String name = "";
		String pwd = "";
		if (credential != null && credential.getCredentialData() != null) {
			for (CredentialDataDTO data : credential.getCredentialData()) {
				String key = data.getKey();
				String value = data.getValue();
				if (KEY_NAMESPACE.equals(key)) {
					if (value != null && value.trim().length() > 0) {
						ns = value;
					}
				} else if (KEY_USERNAME.equals(key)) {
					name = value == null ? "" : value;
				} else if (KEY_PASSWORD.equals(key)) {
					pwd = value == null ? "" : value;
				}
			}
		}
		this.hostname = hostname;
		this.username = name;
		this.password = pwd;
		this.namespace = ns;
		// Only the first backslash splits: "A\B\c" gives domain "A" and user "B\c".
		int separator = name.indexOf('\\');
		if (separator >= 0) {
			this.domain = name.substring(0, separator);
			this.user = name.substring(separator + 1);
		} else {
			this.domain = hostname == null ? "" : hostname;
			this.user = name;
		}
	}

	/**
	 * Connects to the credential's namespace (ROOT\CIMV2 when it names none).
	 */
	public void connect() throws UnknownHostException, JIException {
		connect(namespace);
	}

	/**
	 * Opens the DCOM session and connects to the given WMI namespace. An earlier connection is
	 * closed first; on failure nothing stays open.
	 */
	public void connect(String namespace) throws UnknownHostException, JIException {
		// Releases any older session first, even when the new connect then fails.
		disconnectQuietly();
		JISession newSession = WMIUtils.init(domain, user, password);
		boolean connected = false;
		try {
			serviceDispatch = WMIUtils.getWbemServices(newSession, domain, hostname, namespace);
			// The session is stored only after ConnectServer succeeded, so a failure leaves both
			// fields null.
			session = newSession;
			connected = true;
		} finally {
			if (!connected) {
				serviceDispatch = null;
				try {
					// Cleanup errors are only logged so the original connect exception propagates.
					JISession.destroySession(newSession);
				} catch (Exception e) {
					logger.debug("WMI session not destroyed cleanly: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Closes the connection (destroys the DCOM session). Does nothing when not connected.
	 */
	public void disconnect() throws JIException {
		JISession current = session;
		// Fields are cleared before destroying, so the instance counts as disconnected even if
		// destroySession throws.
		session = null;
		serviceDispatch = null;
		if (current != null) {
			JISession.destroySession(current);
		}
	}

	/**
	 * Returns one instance of type for every WMI object of the class named by the type's
	 * {@link WmiClass} annotation, built through its (IJIDispatch object, IJIDispatch services)
	 * constructor. The objects read the host while this service stays connected.
	 */
	public <T> List<T> getAll(Class<T> type) throws JIException {
		WmiClass wmiClass = type.getAnnotation(WmiClass.class);
		if (wmiClass == null) {
			throw new IllegalArgumentException(type.getName() + " has no @"
					+ WmiClass.class.getSimpleName() + " annotation");
		}
		Constructor<T> constructor;
		try {
			// The annotation and constructor are checked before the connection, so a type lacking
			// either fails even when not connected.
			constructor = type.getConstructor(IJIDispatch.class, IJIDispatch.class);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(type.getName()
					+ " has no public (IJIDispatch, IJIDispatch) constructor", e);
		}

		List<T> result = new ArrayList<T>();
		if (serviceDispatch == null) {
			throw new IllegalStateException("Not connected to WMI on " + hostname);
		}
		// A JIException during the query or inside any constructor ends getAll with no partial
		// list.
		for (IJIDispatch object : WMIUtils.queryObjects(serviceDispatch, "SELECT * FROM " + wmiClass.name())) {
			try {
				result.add(constructor.newInstance(object, serviceDispatch));
			} catch (InvocationTargetException e) {
				// The constructor's own JIException or runtime exception is rethrown unwrapped;
				// other causes become IllegalStateException.
				Throwable cause = e.getCause();
				if (cause instanceof JIException) {
					throw (JIException) cause;
				}
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				}
				throw new IllegalStateException("Cannot create " + type.getName(), cause);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create " + type.getName(), e);
			}
		}
		return result;
	}

	/** The user name as configured in the credential (possibly "DOMAIN\\user"). */
	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	private void disconnectQuietly() {
		try {
			disconnect();
		} catch (Exception e) {
			logger.debug("WMI session not destroyed cleanly: " + e.getMessage());
		}
	}
}
