/*
 * Read-only view of a typed record: its field keys, each key's type and value, and the record's
 * type name.
 */
package com.cydevia.alm.tracker.internal.exporters.xml;

import com.cydevia.subterra.base.data.model.IType;

import java.util.Collection;

public interface IFieldMap {

	public Collection<String> getKeys();
	
	public IType getFieldType(String key);
	
	public Object getValue(String key);
	
	public String getTypeName();
}
