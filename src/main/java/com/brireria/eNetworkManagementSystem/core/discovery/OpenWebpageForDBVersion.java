/*
 * Builds a URL by putting a managed object's database version, cut to its first two dot-separated
 * parts, in place of a placeholder in a template. The object's properties come from ModuleService
 * as rows of three strings: type, name and value. When there is no dbParam/version row, it throws
 * instead, carrying the first pluginError row's name and value if one exists.
 */
package com.brireria.eNetworkManagementSystem.core.discovery;

import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.brireria.eNetworkManagementSystem.core.service.ModuleService;

import java.util.Collection;

import org.apache.log4j.Logger;

public class OpenWebpageForDBVersion {

    /**
     * Logger object
     */
    private static final Logger logger = Logger.getLogger(OpenWebpageForDBVersion.class);
    private ModuleService moduleService;

    public OpenWebpageForDBVersion(ModuleService moduleService) {
	this.moduleService = moduleService;
    }

    public String openWebpageForDBVersion(String url, String regExHandler, ManagedObjectDTO mo) {

	// Each element is later cast to Object[] with type, name and value at indexes 0 to 2.
	Collection<Object> properties = moduleService.loadManagedObjectPropertiesData(mo.getDeviceSubtype(), mo);

	String value = this.getPropertyValue(properties, "dbParam", "version");
	if (value != null) {
	    int index = 0;
	    // The first pass finds the first dot; the second pass moves index to just past the second
	    // dot. The substring then stops before that second dot; with fewer than two dots, the
	    // whole value is kept.
	    for (int i = 0; i < 2; i++) {
		index = value.indexOf(".", index) + 1;
	    }
	    // Example: "5.7.31" gives index 2, then 4, so the substring is "5.7"; "8" leaves index at
	    // 0 and stays whole.
	    if (index > 0) {
		value = value.substring(0, index - 1);
	    }

	    // String.replace substitutes every literal occurrence; regExHandler is not used as a
	    // pattern.
	    String result = url.replace(regExHandler, value);

	    logger.debug("Opening webpage: " + result);

	    return result;
	} else {
	    // Returns "name value" from the first row of type pluginError, or null if there is none.
	    String errorMessage = getPropertyNameAndValue(properties, "pluginError");
	    if (errorMessage != null && !errorMessage.isEmpty()) {
	        throw new RuntimeException(errorMessage);
	    } else {
		throw new RuntimeException("Cannot obtain DB version.");
	    }
	}
    }

    private String getPropertyValue(Collection<Object> properties, String propType, String propName) {
	for (Object obj : properties) {
	    Object[] objTab = (Object[]) obj;
	    String type = (String) objTab[0];
	    String name = (String) objTab[1];
	    String value = (String) objTab[2];
	    // The first row matching both type and name wins.
	    if (type.equals(propType) && name.equals(propName)) {
		return value;
	    }
	}
	return null;
    }

    private String getPropertyNameAndValue(Collection<Object> properties, String propType) {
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
