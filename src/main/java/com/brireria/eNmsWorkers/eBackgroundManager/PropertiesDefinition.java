/*
 * Gives the background manager its own properties type, passing the configurer straight to the
 * core definition with nothing added.
 */
package com.brireria.eNmsWorkers.eBackgroundManager;

import com.brireria.configuration.VxPropertyConfigurer;
import com.brireria.eNmsWorkers.core.common.CorePropertiesDefinition;

public class PropertiesDefinition extends CorePropertiesDefinition {
  public PropertiesDefinition(VxPropertyConfigurer configurator) throws Exception {
	  super(configurator);
  }
}
