/*
 * Hessian serializer factory that takes part in the lookup but supplies nothing, so every type
 * keeps Hessian's built-in wire format in both directions.
 */
package com.brireria.lazyloading.core;

import com.brireria.lazyloading.core.service.CollectionExpanderService;

import com.caucho.hessian.io.AbstractSerializerFactory;
import com.caucho.hessian.io.Deserializer;
import com.caucho.hessian.io.Serializer;

/**
 * Hessian serializer factory for collections the NMS sends unexpanded. The workers receive no
 * such collections, so every class keeps Hessian's own serializers (null answers).
 */
public class RemoteCollectionSerializerFactory extends AbstractSerializerFactory {

	public RemoteCollectionSerializerFactory(CollectionExpanderService expanderService) {
	}

	@Override
	public Serializer getSerializer(@SuppressWarnings("rawtypes") Class type) {
		// A null answer tells Hessian's SerializerFactory to fall through to its own serializer
		// for the type.
		return null;
	}

	@Override
	public Deserializer getDeserializer(@SuppressWarnings("rawtypes") Class type) {
		// Likewise, null sends deserialization back to Hessian's default deserializer.
		return null;
	}
}
