package com.brireria.eNetworkManagementSystem.core.discovery.application.iis.wmi;

import com.brireria.eNetworkManagementSystem.core.utils.wmi.WmiClass;
import com.brireria.eNetworkManagementSystem.core.utils.wmi.cimv2.CimLogicalElement;

import org.jinterop.dcom.impls.automation.IJIDispatch;

/**
 * This class is designed to use the WMI IIsWebInfo class using the
 * Extended-Wmi library.
 */
@WmiClass(name = "IIsWebInfo")
public class IIsWebInfo extends CimLogicalElement {

	/**
	 * Both dispatches are passed unchanged to CimLogicalElement; the WmiClass annotation ties this
	 * type to the WMI class IIsWebInfo.
	 */
	public IIsWebInfo(IJIDispatch dispatch, IJIDispatch serviceDispatch) {
		super(dispatch, serviceDispatch);
	}
	

}
