/*
 * Field map over a persistent object: keys, types and the type name come from the object's
 * prototype, and values come from the object itself.
 */
package com.cydevia.alm.tracker.internal.exporters.xml;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.data.model.IType;

import java.util.ArrayList;
import java.util.Collection;

public class PObjectFieldMap implements IFieldMap {

	private IPObject pobject;
	private IPrototype proto;

	public PObjectFieldMap(IPObject pobject) {
		this.pobject = pobject;
		this.proto = pobject.getPrototype();
	}

	@Override
	public Collection<String> getKeys() {
		// Keys are copied into a new list, so callers can change the result without touching the
		// prototype.
		return new ArrayList<String>(proto.getKeyNames());
	}

	@Override
	public Object getValue(String key) {
		return pobject.getValue(key);
	}

	@Override
	public IType getFieldType(String key) {
		return proto.getKeyType(key);
	}

	@Override
	public String getTypeName() {
		return proto.getName();
	}
}
