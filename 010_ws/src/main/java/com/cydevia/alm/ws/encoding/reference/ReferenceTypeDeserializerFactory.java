/*
 * An Axis deserializer factory that keeps a prototype, an accessor and a mapping, and builds
 * deserializers from them.
 */
package com.cydevia.alm.ws.encoding.reference;

import com.cydevia.alm.ws.encoding.EncodingConstants;
import com.cydevia.alm.ws.encoding.IObjectAccessor;
import com.cydevia.alm.ws.mapping.ObjectMapping;
import com.cydevia.platform.persistence.model.IPrototype;

import java.util.Iterator;

import javax.xml.rpc.encoding.Deserializer;

import org.apache.axis.encoding.DeserializerFactory;

public class ReferenceTypeDeserializerFactory implements DeserializerFactory {

	private static final long serialVersionUID = 1L;
	private IPrototype prototype;
	private ObjectMapping mapping;
	private IObjectAccessor accessor;

	public ReferenceTypeDeserializerFactory(IPrototype prototype, IObjectAccessor accessor, ObjectMapping mapping) {
		this.prototype = prototype;
		this.accessor = accessor;
		this.mapping = mapping;
	}

	@Override
	public Deserializer getDeserializerAs(String mechanismType) {
		return new ReferenceTypeDeserializer(prototype, accessor, mapping);
	}

	public Iterator getSupportedMechanismTypes() {
		return EncodingConstants.getSupportedMechanismTypes();
	}
}
