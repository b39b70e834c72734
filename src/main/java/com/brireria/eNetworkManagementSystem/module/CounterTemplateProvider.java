/*
 * Gives two collections of counter templates, a common set and a device set, through the V2
 * methods.
 */
package com.brireria.eNetworkManagementSystem.module;

import com.brireria.eNetworkManagementSystem.core.dto.CounterTemplateDTO;

import java.util.Collection;

/**
 * A plug-in that offers the NMS counter templates for its devices.
 */
public interface CounterTemplateProvider {

	Collection<CounterTemplateDTO> getCommonCounterTemplatesV2();

	Collection<CounterTemplateDTO> getDeviceCounterTemplatesV2();
}
