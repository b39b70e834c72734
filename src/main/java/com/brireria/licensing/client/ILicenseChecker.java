package com.brireria.licensing.client;

import com.brireria.licensing.client.dto.LicenseHelperDTO;

import java.util.Collection;

/**
 * Interface for checking license informations.
 */
public interface ILicenseChecker {

    /**
     * Checking license for application and showing information in simple List format.
     * 
     * @return list of licensed informations
     */
    Collection<LicenseHelperDTO> checkLicensesForLicenseHelper();

    /**
     * Checking license for application and showing informations as text.
     * 
     * @return content with license information
     */
    String checkLicenses();

    /**
     * Getter for maximum number of client that can be used per node license.
     * 
     * @return maximum number of client that can be used per node license
     */
    long getMaxDeviceNumberPerLicense();
}
