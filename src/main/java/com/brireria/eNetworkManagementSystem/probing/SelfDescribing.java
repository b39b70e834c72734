/*
 * Supplies a module's definition for a managed object and address in one language, filling in its
 * parameters only when asked.
 */
package com.brireria.eNetworkManagementSystem.probing;

import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;

/**
 * A sensor or counter module that describes itself and its parameters to the NMS.
 */
public interface SelfDescribing {

	ProbingObjectDefinitionDTO getDefinition(String lang, Long managedObjectId, String address,
			boolean populateParameters);
}
