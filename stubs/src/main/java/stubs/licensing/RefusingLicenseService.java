package stubs.licensing;

import com.brireria.licensing.client.dto.LicenseHelperDTO;
import com.brireria.licensing.remote.RemoteLicenseService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Stand-in for the licence server, which always refuses: no licence is installed, so every key
 * asked for answers empty, the helper list is empty and no device is allowed.
 */
public class RefusingLicenseService implements RemoteLicenseService {

	private static final Logger logger = Logger.getLogger(RefusingLicenseService.class);

	public Map<String, String> consumeInstalledLicences(Map<String, Integer> installedLicences) {
		logger.info("Refusing licences " + installedLicences);
		Map<String, String> result = new HashMap<String, String>();
		for (String key : installedLicences.keySet()) {
			result.put(key, "");
		}
		return result;
	}

	public Collection<LicenseHelperDTO> consumeInstalledLicencesForLicenseHelper(Map<String, Integer> installedLicences) {
		logger.info("Refusing licences " + installedLicences);
		return new ArrayList<LicenseHelperDTO>();
	}

	public long getMaxDeviceNumberPerLicense() {
		return 0;
	}
}
