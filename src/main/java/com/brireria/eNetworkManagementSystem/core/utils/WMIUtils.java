/*
 * Reads WMI data from a remote Windows host over DCOM. init builds the authenticated session,
 * getWbemServices activates the locator on the host and connects it to a namespace, and
 * queryObjects runs WQL and pulls every result object into a list through the collection's
 * enumerator. executeQuery and getWmiObjectsCountByquery read properties through Properties_ and
 * flatten variants, arrays and unsigned numbers to text. getWmiObjectsCountByquery owns its whole
 * session, while the other public methods leave the session's lifetime to the caller;
 * isConnectionFailure tells query errors from broken connections.
 */
package com.brireria.eNetworkManagementSystem.core.utils;

import java.io.IOException;
import java.lang.reflect.Array;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.IJIUnsigned;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JIComServer;
import org.jinterop.dcom.core.JIProgId;
import org.jinterop.dcom.core.JISession;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.JIObjectFactory;
import org.jinterop.dcom.impls.automation.IJIDispatch;
import org.jinterop.dcom.impls.automation.IJIEnumVariant;

/**
 * WMI access over DCOM with j-interop: a session to the host, the scripting locator
 * ("WbemScripting.SWbemLocator") instantiated on the host, ConnectServer to a namespace, and WQL
 * queries whose result objects are read through their Properties_ collection.
 */
public final class WMIUtils {

	private static final Logger logger = Logger.getLogger(WMIUtils.class);

	/** ProgId of the WMI scripting locator created on the remote host. */
	private static final String WBEM_LOCATOR_PROGID = "WbemScripting.SWbemLocator";

	/** Namespace used when none is given. */
	public static final String DEFAULT_NAMESPACE = "ROOT\\CIMV2";

	/** First element (type) of every row getWmiObjectsCountByquery adds. */
	private static final String ROW_TYPE = "wmi";

	/** Socket read timeout of the DCOM session, in milliseconds. */
	private static final int SOCKET_TIMEOUT_MS = 60000;

	/** wbemFlagReturnImmediately | wbemFlagForwardOnly. */
	private static final int EXEC_QUERY_FLAGS = 0x10 | 0x20;

	/** wbemConnectFlagUseMaxWait: ConnectServer gives up after 2 minutes instead of hanging. */
	private static final int CONNECT_FLAGS = 0x80;

	/** wbemAuthenticationLevelPktPrivacy; required by ROOT\MicrosoftIISV2. */
	private static final int AUTHENTICATION_LEVEL_PKT_PRIVACY = 6;

	/** wbemImpersonationLevelImpersonate. */
	private static final int IMPERSONATION_LEVEL_IMPERSONATE = 3;

	/** wbemCimtypeUint32: automation returns it as a signed VT_I4. */
	private static final int CIM_TYPE_UINT32 = 19;

	/** HRESULT S_FALSE, returned by IEnumVARIANT::Next at the end of the collection. */
	private static final int S_FALSE = 1;

	/** HRESULTs meaning the DCOM connection itself is gone. */
	private static final int[] CONNECTION_HRESULTS = { 0x80010108 /* RPC_E_DISCONNECTED */,
			0x800706BA /* RPC_S_SERVER_UNAVAILABLE */, 0x800706BE /* RPC_S_CALL_FAILED */,
			0x800706BF /* RPC_S_CALL_FAILED_DNE */ };

	/**
	 * Captures the text between SELECT and the first FROM after whitespace; for "SELECT Name, Size
	 * FROM Win32_LogicalDisk" group 1 is "Name, Size". Queries not starting with SELECT do not
	 * match.
	 */
	private static final Pattern SELECT_LIST = Pattern.compile(
			"^\\s*SELECT\\s+(.+?)\\s+FROM\\s", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * j-interop logs through java.util.logging ("org.jinterop"), at INFO every session and, once,
	 * all system properties. Unless a level is configured, only warnings are kept. The reference is
	 * held here because java.util.logging keeps its loggers weakly.
	 */
	private static final java.util.logging.Logger JINTEROP_LOGGER = java.util.logging.Logger
			.getLogger("org.jinterop");

	static {
		// A level configured before this class loads is left as it is.
		if (JINTEROP_LOGGER.getLevel() == null) {
			JINTEROP_LOGGER.setLevel(java.util.logging.Level.WARNING);
		}
	}

	private WMIUtils() {
	}

	/**
	 * Creates the DCOM session (NTLM) for the given credentials. Session security (packet
	 * integrity/privacy) is switched on, as current Windows DCOM servers require it. The caller
	 * must release the session with JISession.destroySession.
	 */
	public static JISession init(String domain, String user, String password) {
		if (domain == null || user == null || password == null) {
			throw new IllegalArgumentException("WMI domain, user and password must not be null");
		}
		JISession session = JISession.createSession(domain, user, password);
		session.useSessionSecurity(true);
		// A host that stops answering makes a read of this session fail after 60 seconds instead
		// of blocking.
		session.setGlobalSocketTimeout(SOCKET_TIMEOUT_MS);
		return session;
	}

	/**
	 * Instantiates SWbemLocator on host within the session and connects it to namespace
	 * (ROOT\CIMV2 when null or empty). Returns the SWbemServices dispatch; failures are thrown.
	 * domain is the session's domain: the DCOM session already carries the credentials, so the
	 * (host-local) ConnectServer call gets no user, password or authority.
	 */
	public static IJIDispatch getWbemServices(JISession session, String domain, String host,
			String namespace) throws JIException, UnknownHostException {
		if (session == null) {
			throw new IllegalArgumentException("No DCOM session");
		}
		if (host == null || host.trim().length() == 0) {
			throw new IllegalArgumentException("No WMI host");
		}
		// A blank namespace counts as none, so "  " also connects to ROOT\CIMV2.
		String ns = (namespace == null || namespace.trim().length() == 0) ? DEFAULT_NAMESPACE
				: namespace;
		logger.debug("WMI connect to " + host + " namespace " + ns + " as " + domain + "\\"
				+ session.getUserName());

		JIProgId progId = JIProgId.valueOf(WBEM_LOCATOR_PROGID);
		// wbemdisp.dll is an in-process server; auto registration lets it run in a DLL surrogate
		// on the host so it can be activated remotely.
		progId.setAutoRegistration(true);
		JIComServer comServer = new JIComServer(progId, host, session);
		// createInstance activates the locator on the host; IDispatch is then requested so methods
		// can be called by name through callMethodA.
		IJIComObject unknown = comServer.createInstance();
		IJIDispatch locator = (IJIDispatch) JIObjectFactory.narrowObject(unknown
				.queryInterface(IJIDispatch.IID));

		// Security is set on the locator before ConnectServer and again on the services object it
		// returns.
		setSecurity(locator);

		// Positional arguments in ConnectServer's order: the host as server name, the namespace,
		// the flags, and defaults for the rest.
		Object[] params = new Object[] { new JIString(host), new JIString(ns),
				JIVariant.OPTIONAL_PARAM(), // strUser
				JIVariant.OPTIONAL_PARAM(), // strPassword
				JIVariant.OPTIONAL_PARAM(), // strLocale
				JIVariant.OPTIONAL_PARAM(), // strAuthority
				Integer.valueOf(CONNECT_FLAGS), // iSecurityFlags
				JIVariant.OPTIONAL_PARAM() // objWbemNamedValueSet
		};
		JIVariant[] result = locator.callMethodA("ConnectServer", params);
		IJIDispatch services = (IJIDispatch) JIObjectFactory.narrowObject(result[0]
				.getObjectAsComObject());
		setSecurity(services);
		return services;
	}

	/**
	 * Runs a WQL query and returns the values of its selected properties as strings: for every
	 * result object in turn, the properties named in the SELECT list, in that order (for "SELECT *"
	 * or ASSOCIATORS/REFERENCES queries, all properties of the object). So for
	 * "SELECT X FROM C", element i is X of the i-th object. A null value becomes "".
	 */
	public static String[] executeQuery(IJIDispatch wbemServices, String wql) throws JIException {
		// Parsed once per call; null means every property of each object is read, in the order
		// Properties_ enumerates them.
		List<String> selected = getSelectedProperties(wql);
		List<String> values = new ArrayList<String>();
		// All result objects are fetched before any property is read.
		for (IJIDispatch object : queryObjects(wbemServices, wql)) {
			IJIDispatch properties = getPropertySet(object);
			if (selected == null) {
				for (IJIDispatch property : enumerate(properties)) {
					values.add(propertyToString(property));
				}
			} else {
				for (String name : selected) {
					// A name the object lacks makes Item throw, and that JIException leaves
					// executeQuery with no result.
					values.add(propertyToString(getProperty(properties, name)));
				}
			}
		}
		// For "SELECT Name, State FROM Win32_Service" over two services the array is {name1,
		// state1, name2, state2}.
		return values.toArray(new String[values.size()]);
	}

	/**
	 * Copies the list into a new array and clears the list, so the caller can fill it again for
	 * the next query.
	 */
	public static String[] getParams(ArrayList<String> paramsList) {
		String[] result = paramsList.toArray(new String[paramsList.size()]);
		paramsList.clear();
		return result;
	}

	/**
	 * Connects to namespace on host and runs every query of queries. params.get(i) belongs to
	 * queries.get(i): a label followed by property names. For every object a query returns, one
	 * String[] row { "wmi", label, value of the 1st property, value of the 2nd, ... } is added to
	 * out (missing or null values are ""). A query that fails (e.g. its class does not exist in
	 * this namespace) adds nothing. Returns the number of rows added, or -1 when the connection
	 * cannot be made or breaks. The session is destroyed before returning.
	 */
	public static int getWmiObjectsCountByquery(ArrayList<String> queries,
			ArrayList<String[]> params, String domain, String host, String namespace,
			String user, String password, ArrayList<Object> out) {
		// Declared outside the try so the finally block can destroy whatever session was created,
		// even when connecting fails.
		JISession session = null;
		int count = 0;
		try {
			session = init(domain, user, password);
			IJIDispatch services = getWbemServices(session, domain, host, namespace);
			if (services == null) {
				return -1;
			}

			for (int i = 0; i < queries.size(); i++) {
				String query = queries.get(i);
				// A query without a matching params entry, or with an empty one, is skipped rather
				// than failing.
				String[] queryParams = i < params.size() ? params.get(i) : null;
				if (query == null || queryParams == null || queryParams.length == 0) {
					continue;
				}

				List<IJIDispatch> objects;
				try {
					objects = queryObjects(services, query);
				} catch (JIException e) {
					// A broken connection is rethrown to the outer catch, which ends the whole run
					// with -1; any other query error only skips this query.
					if (isConnectionFailure(e)) {
						throw e;
					}
					logger.debug("WMI query skipped in " + namespace + " (" + query + "): "
							+ e.getMessage());
					continue;
				}

				for (IJIDispatch object : objects) {
					// One slot for the type, one for the label, one per property name: params
					// {"disk", "Name", "Size"} give rows {"wmi", "disk", Name value, Size value}.
					String[] row = new String[queryParams.length + 1];
					row[0] = ROW_TYPE;
					row[1] = queryParams[0];
					IJIDispatch properties = null;
					try {
						properties = getPropertySet(object);
					} catch (JIException e) {
						if (isConnectionFailure(e)) {
							throw e;
						}
					}
					for (int j = 1; j < queryParams.length; j++) {
						String value = "";
						if (properties != null) {
							try {
								// Each property is read on its own, so one unreadable name costs
								// only its cell.
								value = propertyToString(getProperty(properties, queryParams[j]));
							} catch (JIException e) {
								if (isConnectionFailure(e)) {
									throw e;
								}
								logger.debug("WMI property " + queryParams[j] + " not read: "
										+ e.getMessage());
							}
						}
						row[j + 1] = value;
					}
					out.add(row);
					count++;
				}
			}
			return count;
		} catch (Exception e) {
			// Catches every exception, including connection failures rethrown above; rows already
			// added to out stay there, though the count is lost.
			logger.error("WMI connection to " + host + " (" + namespace + ") failed: "
					+ e.getMessage());
			return -1;
		} finally {
			// Runs on every path, including the early return of -1.
			destroyQuietly(session);
		}
	}

	/**
	 * Runs a WQL query (return-immediately, forward-only) and returns the result objects
	 * (SWbemObject dispatches) in enumeration order.
	 */
	public static List<IJIDispatch> queryObjects(IJIDispatch wbemServices, String wql)
			throws JIException {
		if (wbemServices == null) {
			throw new IllegalArgumentException("Not connected to WMI");
		}
		// The query, an optional query language and the flags; the forward-only set is read in
		// full by enumerate right away.
		Object[] params = new Object[] { new JIString(wql), JIVariant.OPTIONAL_PARAM(),
				new JIVariant(EXEC_QUERY_FLAGS) };
		JIVariant[] result = wbemServices.callMethodA("ExecQuery", params);
		IJIDispatch objectSet = (IJIDispatch) JIObjectFactory.narrowObject(result[0]
				.getObjectAsComObject());
		return enumerate(objectSet);
	}

	// ------------------------------------------------------------------------------------------

	private static IJIDispatch getPropertySet(IJIDispatch wbemObject) throws JIException {
		return toDispatch(wbemObject.get("Properties_"));
	}

	private static IJIDispatch getProperty(IJIDispatch propertySet, String name)
			throws JIException {
		// Item(name, 0) looks the property up by name; an unknown name makes the call throw.
		JIVariant[] result = propertySet.callMethodA("Item", new Object[] { new JIString(name),
				Integer.valueOf(0) });
		return toDispatch(result[0]);
	}

	/** Value of an SWbemProperty as a string; uint32 values are made unsigned again. */
	private static String propertyToString(IJIDispatch property) throws JIException {
		JIVariant value = property.get("Value");
		if (isEmpty(value)) {
			return "";
		}
		if (!value.isArray()) {
			Object o = value.getObject();
			// Only a negative Integer can be a reinterpreted uint32. Example: a uint32 of
			// 4294967295 arrives as -1, and -1 & 0xFFFFFFFF gives 4294967295 again.
			if (o instanceof Integer && ((Integer) o).intValue() < 0) {
				// -1 is never CIM_TYPE_UINT32, so a failed CIMType read keeps the signed value.
				int cimType = -1;
				try {
					cimType = property.get("CIMType").getObjectAsInt();
				} catch (JIException e) {
					// keep the signed value
				}
				if (cimType == CIM_TYPE_UINT32) {
					return Long.toString(((Integer) o).intValue() & 0xFFFFFFFFL);
				}
			}
		}
		return variantToString(value);
	}

	private static boolean isEmpty(JIVariant variant) throws JIException {
		// A missing variant, a null one and the EMPTY and NULL variant types all count as empty,
		// so they print as "".
		if (variant == null || variant.isNull()) {
			return true;
		}
		int type = variant.getType();
		return type == JIVariant.VT_EMPTY || type == JIVariant.VT_NULL;
	}

	/** Scalars as their text, arrays as their elements joined by ",". */
	private static String variantToString(JIVariant variant) throws JIException {
		if (isEmpty(variant)) {
			return "";
		}
		if (variant.isArray()) {
			// An array variant is unwrapped to its JIArray and then to the Java array inside it,
			// which valueToString joins.
			return valueToString(variant.getObjectAsArray());
		}
		return valueToString(variant.getObject());
	}

	private static String valueToString(Object value) throws JIException {
		if (value == null) {
			return "";
		}
		if (value instanceof JIString) {
			String s = ((JIString) value).getString();
			return s == null ? "" : s;
		}
		if (value instanceof JIVariant) {
			return variantToString((JIVariant) value);
		}
		// Unsigned wrappers print their numeric value, so unsigned types are not shown negative.
		if (value instanceof IJIUnsigned) {
			Number n = ((IJIUnsigned) value).getValue();
			return n == null ? "" : n.toString();
		}
		if (value instanceof JIArray) {
			return valueToString(((JIArray) value).getArrayInstance());
		}
		if (value instanceof IJIComObject) {
			// embedded object: not representable as a single value
			return "";
		}
		// Elements are converted recursively and joined with ",": {"a", "b"} becomes "a,b", and an
		// empty array becomes "". Nested arrays merge into the same text without brackets.
		if (value.getClass().isArray()) {
			StringBuilder sb = new StringBuilder();
			int length = Array.getLength(value);
			for (int i = 0; i < length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append(valueToString(Array.get(value, i)));
			}
			return sb.toString();
		}
		return String.valueOf(value);
	}

	private static IJIDispatch toDispatch(JIVariant variant) throws JIException {
		return (IJIDispatch) JIObjectFactory.narrowObject(variant.getObjectAsComObject());
	}

	/** Enumerates an automation collection through _NewEnum, one element per Next call. */
	private static List<IJIDispatch> enumerate(IJIDispatch collection) throws JIException {
		List<IJIDispatch> result = new ArrayList<IJIDispatch>();
		// _NewEnum yields the collection's enumerator, which is then walked through IEnumVARIANT.
		IJIComObject enumObject = collection.get("_NewEnum").getObjectAsComObject();
		IJIEnumVariant enumVariant = (IJIEnumVariant) JIObjectFactory.narrowObject(enumObject
				.queryInterface(IJIEnumVariant.IID));
		while (true) {
			Object[] batch;
			try {
				batch = enumVariant.next(1);
			} catch (JIException e) {
				// S_FALSE ends the loop normally; any other error code is thrown to the caller.
				if (e.getErrorCode() == S_FALSE) {
					break; // end of the collection
				}
				throw e;
			}
			// next is expected to answer {JIArray of variants, fetched count}; any other shape is
			// taken as the end.
			if (batch == null || batch.length == 0 || !(batch[0] instanceof JIArray)) {
				break;
			}
			// fetched is -1 when the count is absent, meaning the whole returned array is used; 0
			// ends the enumeration.
			int fetched = (batch.length > 1 && batch[1] instanceof Integer) ? ((Integer) batch[1])
					.intValue() : -1;
			Object instance = ((JIArray) batch[0]).getArrayInstance();
			if (fetched == 0 || !(instance instanceof JIVariant[])) {
				break;
			}
			JIVariant[] elements = (JIVariant[]) instance;
			if (elements.length == 0) {
				break;
			}
			// At most fetched elements are taken, so entries past the count are ignored.
			for (int i = 0; i < elements.length && (fetched < 0 || i < fetched); i++) {
				result.add(toDispatch(elements[i]));
			}
		}
		return result;
	}

	/**
	 * The property names of the SELECT list, or null when all properties are wanted ("*", or not
	 * a SELECT query).
	 */
	private static List<String> getSelectedProperties(String wql) {
		if (wql == null) {
			return null;
		}
		Matcher m = SELECT_LIST.matcher(wql);
		if (!m.find()) {
			return null;
		}
		List<String> names = new ArrayList<String>();
		// Example: "SELECT Name , Size FROM X" gives [Name, Size], while "SELECT Name, * FROM X"
		// gives null because of the "*". Empty parts between commas are dropped.
		for (String part : m.group(1).split(",")) {
			String name = part.trim();
			if (name.equals("*")) {
				return null;
			}
			if (name.length() > 0) {
				names.add(name);
			}
		}
		return names.isEmpty() ? null : Collections.unmodifiableList(names);
	}

	/** Best effort: packet privacy and impersonation on a locator or services object. */
	private static void setSecurity(IJIDispatch dispatch) {
		// Any failure is only logged, and the caller continues with the dispatch as it was.
		try {
			IJIDispatch security = toDispatch(dispatch.get("Security_"));
			security.put("AuthenticationLevel", new JIVariant(AUTHENTICATION_LEVEL_PKT_PRIVACY));
			security.put("ImpersonationLevel", new JIVariant(IMPERSONATION_LEVEL_IMPERSONATE));
		} catch (Exception e) {
			logger.debug("WMI security level not set: " + e.getMessage());
		}
	}

	/** True when the failure is the transport or the DCOM connection rather than the query. */
	private static boolean isConnectionFailure(Throwable e) {
		// Walks the cause chain: an IOException anywhere, or a JIException carrying one of
		// CONNECTION_HRESULTS, counts as a lost connection.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof IOException) {
				return true;
			}
			if (t instanceof JIException) {
				int code = ((JIException) t).getErrorCode();
				for (int c : CONNECTION_HRESULTS) {
					if (c == code) {
						return true;
					}
				}
			}
			// Stops at a cause that points to itself, which would otherwise loop forever.
			if (t.getCause() == t) {
				break;
			}
		}
		return false;
	}

	private static void destroyQuietly(JISession session) {
		if (session != null) {
			try {
				// Failures are only logged so they cannot replace the caller's result or
				// exception.
				JISession.destroySession(session);
			} catch (Exception e) {
				logger.debug("WMI session not destroyed cleanly: " + e.getMessage());
			}
		}
	}
}
