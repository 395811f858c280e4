/*
 * Presents a platform enum option as a read-only IHasValues keyed by field name: "id" and "name"
 * map to the option's getters, any other key to its property of that name, and every write throws
 * UnsupportedOperationException.
 */
package com.cydevia.alm.server.api.model.eo;

import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;

public class HasValuesAdapter implements IHasValues {
	@NotNull
	private final IEnumOption option;

	public HasValuesAdapter(@NotNull IEnumOption option) {
		this.option = option;
	}
	
	@Override
	public Object getValue(String fieldId) {
		switch (fieldId) {
		case "id":
			return option.getId();
		case "name":
			return option.getName();
		default:
			return option.getProperty(fieldId);
		}
	}

	@Override
	public void setValue(String fieldId, Object value) {
		throw new UnsupportedOperationException();
	}
}
