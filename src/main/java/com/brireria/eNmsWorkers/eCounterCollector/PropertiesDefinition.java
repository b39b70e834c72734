/*
 * Adds a counterCollector section to the core worker properties, with numWorkerThreads defaulting
 * to -1, and adjusts two values after the core definition has loaded.
 */
package com.brireria.eNmsWorkers.eCounterCollector;

import com.brireria.configuration.VxPropertyConfigurer;
import com.brireria.eNmsWorkers.core.common.CorePropertiesDefinition;
import com.brireria.eNmsWorkers.core.common.properties.Property;
import com.brireria.eNmsWorkers.core.common.properties.Section;

import java.io.File;

/**
 * Class containing information for generic properties configuration
 *
 */ 
public class PropertiesDefinition extends CorePropertiesDefinition {

	

	@Section
	public CounterCollector counterCollector;

	public class CounterCollector{
		@Property("-1")
		public Integer numWorkerThreads;
	};

 
	public PropertiesDefinition(VxPropertyConfigurer configurator)
			throws Exception {
		super(configurator);
		
		// -1 marks an unset value, which is replaced by the numWorkerThreads value inherited from
		// the core definition.
		if (counterCollector.numWorkerThreads == -1){
			counterCollector.numWorkerThreads = numWorkerThreads;
		}
		
	
		// rootPath gains a cc subfolder here; CounterCollectorRunner.init later appends
		// counterPath to it.
		file.rootPath= new java.io.File(file.rootPath,"cc");
	}

}
