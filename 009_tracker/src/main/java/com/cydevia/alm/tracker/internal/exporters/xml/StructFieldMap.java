/*
 * Field map over a structure value: keys and types come from its struct type, and values are read
 * from the structure.
 */
package com.cydevia.alm.tracker.internal.exporters.xml;

import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;

import java.util.Collection;

public class StructFieldMap implements IFieldMap {

	private IStructure structure;
	private IStructType proto;

	public StructFieldMap(IStructure structure) {
		this.structure = structure;
		this.proto = structure.getPrototype();
	}

	@Override
	public IType getFieldType(String key) {
		return proto.getKeyType(key);
	}

	@Override
	public Collection<String> getKeys() {
		// Unlike the persistent-object map, this returns the prototype's own key collection
		// without copying it.
		return proto.getKeyNames();
	}

	@Override
	public String getTypeName() {
		return proto.getStructTypeId();
	}

	@Override
	public Object getValue(String key) {
		return structure.getValue(key);
	}
}
