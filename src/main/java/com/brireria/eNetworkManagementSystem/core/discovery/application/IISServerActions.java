/*
 * Runs a WMI query against an IIS host's ROOT\\MicrosoftIISV2 namespace and calls a named method
 * on every object it returns. performAction reads host, user, password and domain from the managed
 * object's stored properties, opens a DCOM session and WBEM service, and hands the service to
 * executeMethod. Any opened session is destroyed in a finally block. Connection and method
 * failures are printed or logged rather than thrown, and performAction returns an empty string.
 */
package com.brireria.eNetworkManagementSystem.core.discovery.application;

import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.brireria.eNetworkManagementSystem.core.service.ModuleService;
import com.brireria.eNetworkManagementSystem.core.utils.WMIUtils;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JISession;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.JIObjectFactory;
import org.jinterop.dcom.impls.automation.IJIDispatch;
import org.jinterop.dcom.impls.automation.IJIEnumVariant;

/**
 * This class is designed to perform all kinds of actions on IIS Web Server.
 * 
 */
public class IISServerActions {

	private static final Logger logger = Logger
			.getLogger(IISServerActions.class);

	private ModuleService moduleService;

	public IISServerActions(ModuleService moduleService) {
		this.moduleService = moduleService;
	}

	public String performAction(String query, String method, ManagedObjectDTO mo) {

		// Each entry is an Object[] of type, name and value, and all four connection settings are
		// looked up under the type "wmi".
		Collection<Object> properties = moduleService
				.loadManagedObjectPropertiesData(mo.getDeviceSubtype(), mo);
		String iisHostname = getPropertyValue(properties,
				"wmi", "host");
		String wmiUsername = getPropertyValue(properties,
				"wmi", "user");
		String wmiPassword = getPropertyValue(properties,
				"wmi", "pass");
		String domain = getPropertyValue(properties, "wmi",
				"domain");

		JISession dcomSession = null;
		IJIDispatch wbemServices = null;

		// If connecting fails, the exception is only printed and wbemServices stays null, so the
		// call in executeMethod fails inside its own catch and is just logged.
		try {
			dcomSession = WMIUtils.init(domain, wmiUsername, wmiPassword);
			wbemServices = WMIUtils.getWbemServices(dcomSession, domain,
					iisHostname, "ROOT\\MicrosoftIISV2");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			executeMethod(wbemServices, query, method);
		} finally {
			if (dcomSession != null) {
				try {
					JISession.destroySession(dcomSession);
				} catch (JIException e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}

	public static void executeMethod(IJIDispatch wbemServices, String query,
			String method) {

		// The two flags add up to 0x30, which is passed as the third ExecQuery argument, while the
		// second argument is left optional.
		int RETURN_IMMEDIATE = 0x10;
		int FORWARD_ONLY = 0x20;

		try {
			Object[] params = { new JIString(query), JIVariant.OPTIONAL_PARAM(),
					new JIVariant(new Integer(RETURN_IMMEDIATE + FORWARD_ONLY)) };

			// Run the query; results are returned immediately, forward-only.
			JIVariant[] resultSet = (wbemServices.callMethodA("ExecQuery",
					params));
			IJIDispatch wbemObjectSet = (IJIDispatch) JIObjectFactory
					.narrowObject(resultSet[0].getObjectAsComObject());

			JIVariant newEnumvariant = wbemObjectSet.get("_NewEnum");
			IJIComObject enumComObject = newEnumvariant.getObjectAsComObject();
			IJIEnumVariant enumVariant = (IJIEnumVariant) JIObjectFactory
					.narrowObject(enumComObject
							.queryInterface("00020404-0000-0000-C000-000000000046"));
			// next(1) fetches one element at a time, and the loop ends on error code 1 or when the
			// count in elements[1] is 0. Any other JIException goes to the outer catch.
			while (true) {
				Object[] elements;
				try {
					elements = enumVariant.next(1);
				} catch (JIException e) {
					// S_FALSE (0x1) marks the end of the enumeration.
					if (e.getErrorCode() == 1) {
						break;
					}
					throw e;
				}
				if (((Integer) elements[1]).intValue() == 0) {
					break;
				}
				JIArray comArray = (JIArray) elements[0];
				JIVariant[] array = (JIVariant[]) comArray.getArrayInstance();
				// Each variant is a WBEM object, and the named method is called on it with no
				// arguments.
				for (JIVariant variant : array) {
					IJIDispatch wbemObjectDispatch = (IJIDispatch) JIObjectFactory
							.narrowObject(variant.getObjectAsComObject());
					wbemObjectDispatch.callMethodA(method);
				}
			}
		} catch (Throwable e) {
			// Only the method name is logged, and the caller sees no failure.
			logger.info("Could not perform action for IIS Server. Method execution that has failed: " + method);
		}

	}

	/**
	 * Returns the value of the first entry matching both type and name, or null if none matches.
	 */
	private String getPropertyValue(Collection<Object> properties,
			String propType, String propName) {
		for (Object obj : properties) {
			Object[] objTab = (Object[]) obj;
			String type = (String) objTab[0];
			String name = (String) objTab[1];
			String value = (String) objTab[2];

			if (type.equals(propType) && name.equals(propName)) {
				return value;
			}
		}

		return null;
	}

	/**
	 * Returns "name value" for the first entry of the given type, whatever its name, or null if
	 * none matches.
	 */
	private String getPropertyNameAndValue(Collection<Object> properties,
			String propType) {
		for (Object obj : properties) {
			Object[] objTab = (Object[]) obj;
			String type = (String) objTab[0];
			String name = (String) objTab[1];
			String value = (String) objTab[2];

			if (type.equals(propType)) {
				return name + " " + value;
			}
		}

		return null;
	}

}
