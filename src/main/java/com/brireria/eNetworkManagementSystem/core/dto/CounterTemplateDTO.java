package com.brireria.eNetworkManagementSystem.core.dto;

import java.io.Serializable;

/**
 * A counter template a plug-in offers for its devices.
 */
public class CounterTemplateDTO implements Serializable {

	private static final long serialVersionUID = 1L;
}
