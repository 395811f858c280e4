/*
 * Maps a field to the Text primitive type while passing its values through unchanged, with an
 * empty name rule and no reverse direction.
 */
package com.cydevia.alm.ws.mapping.internal;

import com.cydevia.alm.ws.mapping.FieldMapping;
import com.cydevia.alm.ws.mapping.MappingException;
import com.cydevia.alm.ws.mapping.NameMappingRule;
import com.cydevia.core.util.types.Text;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

public class TextMapping implements FieldMapping {
	
	/**
	 * Resolved once when the class loads and shared by every instance; mapIType ignores its
	 * argument and always returns it.
	 */
	private static final IType resultType=TypeFactory.getInstance().getPrimitiveType(Text.class);

	@Override
	public NameMappingRule getNameMappingRule() {
		return NameMappingRule.EMPTY;
	}

	@Override
	public IType mapIType(IType type) throws MappingException {
		return resultType;
	}

	@Override
	public Object mapValue(Object newValue) throws MappingException {
		return newValue;//old and new values are the same
	}

	@Override
	public Object reverseMapping(Object newValue, Object oldValue) throws MappingException {
		// Writing back is refused, so this mapping is one-way.
		throw new UnsupportedOperationException();
	}

}
