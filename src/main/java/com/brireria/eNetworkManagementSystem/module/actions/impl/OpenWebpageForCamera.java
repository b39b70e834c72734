package com.brireria.eNetworkManagementSystem.module.actions.impl;

import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.brireria.eNetworkManagementSystem.core.service.ModuleService;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;

import java.util.Set;

import org.apache.log4j.Logger;

public class OpenWebpageForCamera {
	private static final Logger logger = Logger.getLogger(OpenWebpageForCamera.class);
	
	private ModuleService moduleService;
	private ICoreModule	coreReference;
	
	public OpenWebpageForCamera(ModuleService moduleService) {
		this.moduleService = moduleService;
	}
	
	public String openWebpageForCamera(ManagedDeviceDTO md) {
		try {
			String port = null;
			String isSSLConnection = null;
			
			DeviceDTO device = md.getNmsDevice();
			String deviceAddress = device.getAddress();
			
			IPDeviceDTO ipDeviceDto = moduleService.getIpDeviceData(deviceAddress);
			
			Set<ManagedObjectSpecificDataDTO> specificData = ipDeviceDto.getSpecificData();
			
			// If both settings codes repeat, the last one iterated wins, and a missing entry stays
			// null and fails the checks below.
			for (ManagedObjectSpecificDataDTO mosdDTO : specificData) {
				if (mosdDTO.getCode().equals("cameraWebpagePort")) {
					port = mosdDTO.getValue();
				}
				else if (mosdDTO.getCode().equals("cameraWebpageSSLConnection")) {
					isSSLConnection = mosdDTO.getValue();
				}
			}
			
			if (isSSLConnection == null || isSSLConnection.isEmpty())
				throw new RuntimeException("Cannot obtain connection protocol (http or https).");
				
			String url;
			// Only the exact value "1" selects https; "0" or any other non-empty value gives http.
			if (isSSLConnection.equals("1")) {
				url = "https://";
			}
			else {
				url = "http://";
			}
			
			if (deviceAddress == null || deviceAddress.isEmpty())
				throw new RuntimeException("Cannot obtain Web page address.");
			
			url = url + deviceAddress;
			
			if (port == null || port.isEmpty())
				throw new RuntimeException("Cannot obtain Web page port.");
			
			url = url + ":" + port;			
			
			return url;
		}
		catch (java.lang.Throwable t) {
			throw new RuntimeException("Cannot execute action: " + t.getMessage());
		}			
	}
}
