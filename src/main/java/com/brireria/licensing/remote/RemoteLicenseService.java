package com.brireria.licensing.remote;

import com.brireria.licensing.client.dto.LicenseHelperDTO;

import java.util.Collection;
import java.util.Map;

/**
 * Interface for retrieving remote license informations
 */
public interface RemoteLicenseService {

    /**
     * Method that retrieves license information for given client count per license key.
     * 
     * @param installedLicences
     *            list of all installed license
     * @return validity information of license key
     */
    Map<String, String> consumeInstalledLicences(Map<String, Integer> installedLicences);

    /**
     * Method that retrieves list of licensed information for given client count per license key.
     * 
     * @param installedLicences
     *            list of all installed license
     * @return list of licensed informations
     */
    Collection<LicenseHelperDTO> consumeInstalledLicencesForLicenseHelper(Map<String, Integer> installedLicences);

    /**
     * Getter for maximum number of client that can be used per node license.
     * 
     * @return maximum number of client that can be used per node license
     */
    long getMaxDeviceNumberPerLicense();
}
