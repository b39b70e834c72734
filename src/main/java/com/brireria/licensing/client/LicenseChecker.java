/*
 * Collects the licenses required by every LicenseProtectedBean in the Spring context, sends them
 * to a remote license service, and reports what it returns. Both check methods first merge each
 * bean's required-license map into one map, so a license name declared by several beans keeps the
 * value from whichever bean is merged last. The context and the remote service must both be
 * injected before any check method is called.
 */
package com.brireria.licensing.client;

import com.brireria.licensing.client.dto.LicenseHelperDTO;
import com.brireria.licensing.remote.RemoteLicenseService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class LicenseChecker implements
		ApplicationContextAware, ILicenseChecker {

	/**
	 * Status text that replaces any empty status string returned by the remote call.
	 */
	private String LICENSE_NOT_LOADED_OR_NOT_EXISTS = "LICENSE_NOT_LOADED_OR_NOT_EXISTS";

	private ApplicationContext ctx;

	public void setApplicationContext(ApplicationContext ctx)
			throws BeansException {
		this.ctx = ctx;
	}

	/**
	 * Builds one string of "name=status;" pairs in the returned map's iteration order, e.g. {A="",
	 * B="ok"} gives "A=LICENSE_NOT_LOADED_OR_NOT_EXISTS;B=ok;" and an empty map gives "".
	 */
	public String checkLicenses() {
		logger.debug("start");
		String result = "";
		Map<String, Integer> required = new HashMap<String, Integer>();
		@SuppressWarnings("unchecked")
		Map<String, LicenseProtectedBean> requestors = ctx
				.getBeansOfType(LicenseProtectedBean.class);

		logger.debug("beans extracted");
		for (LicenseProtectedBean bean : requestors.values()) {
			logger.debug("processing " + bean.toString());
			// putAll overwrites any earlier entry with the same license name.
			required.putAll(bean.getRequiredLicenses());
		}
		logger.debug("starting remote call");
		Map<String, String> licenses = remoteLicenseService
				.consumeInstalledLicences(required);
		logger.debug("remote call ok");
		Iterator<String> iter = licenses.keySet().iterator();
		while (iter.hasNext()) {
			String license = iter.next();
			String value = licenses.get(license);
			// an empty value means the license is missing or was not loaded
			if (value.equals("")) {
				value = LICENSE_NOT_LOADED_OR_NOT_EXISTS;
			}
			result = result.concat(license + "=" + value + ";");
		}
		logger.debug("returning " + result);
		return result;
	}

	/**
	 * Gathers licenses the same way as checkLicenses, but returns the remote service's DTO
	 * collection unchanged.
	 */
	public Collection<LicenseHelperDTO> checkLicensesForLicenseHelper() {
		logger.debug("start");
		
		Map<String, Integer> required = new HashMap<String, Integer>();
		@SuppressWarnings("unchecked")
		Map<String, LicenseProtectedBean> requestors = ctx
				.getBeansOfType(LicenseProtectedBean.class);

		logger.debug("beans extracted");
		for (LicenseProtectedBean bean : requestors.values()) {
			logger.debug("processing " + bean.toString());
			required.putAll(bean.getRequiredLicenses());
		}
		logger.debug("starting remote call");
		Collection<LicenseHelperDTO> licenses = remoteLicenseService
				.consumeInstalledLicencesForLicenseHelper(required);
		logger.debug("remote call ok");
		
		return licenses;
	}

	private RemoteLicenseService remoteLicenseService;

	protected Logger logger = Logger.getLogger(this.getClass());

	public void setRemoteLicenseService(
			RemoteLicenseService remoteLicenseService) {
		this.remoteLicenseService = remoteLicenseService;
	}

	/**
	 * Delegates directly to the injected remote service.
	 */
	public long getMaxDeviceNumberPerLicense() {
		return remoteLicenseService.getMaxDeviceNumberPerLicense();
	}

}
