/*
 * Publishes an IPObjectList as its list of SubterraURIs, with the type fixed as a list of URI
 * primitives and the name ending in "URIs". It is one-way: reverseMapping always throws.
 */
package com.cydevia.alm.ws.mapping.internal;

import com.cydevia.alm.ws.mapping.FieldMapping;
import com.cydevia.alm.ws.mapping.MappingException;
import com.cydevia.alm.ws.mapping.NameMappingRule;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import org.jetbrains.annotations.NotNull;

/**
 * A field mapping for uri list
 * 
 */
public class SubterraURIListMapping implements FieldMapping {
	
	@NotNull
	private static final String URIS_SUFFIX = "URIs";
	private static final IType resultType;

	/**
	 * The list type is built once when the class loads and shared by every instance.
	 */
	static
	{
		TypeFactory factory = TypeFactory.getInstance();
		resultType = factory.getListType("", factory.getPrimitiveType(SubterraURI.class));
	}
	
	/**
	 * Returns a new rule object on each call; ObjectMapping only calls it once, when the field is
	 * registered.
	 */
	@Override
	public NameMappingRule getNameMappingRule()
	{
		return new NameMappingRule()
		{
			@Override
			public String mapName(@NotNull String originalName)
			{
				// A trailing "s" is replaced: "childComments" becomes "childCommentURIs", while
				// "projectSpan" becomes "projectSpanURIs"; the name must not be empty.
				int lastCharacterIndex = originalName.length() - 1;
				if (originalName.charAt(lastCharacterIndex) == 's')
				{
					return originalName.substring(0, lastCharacterIndex) + URIS_SUFFIX;
				}
				else
				{
					return originalName + URIS_SUFFIX;
				}
			}
		};
	}

	@Override
	public IType mapIType(IType subterraType) throws MappingException
	{
		return resultType;
	}

	@Override
	public Object mapValue(Object value) throws MappingException
	{
		// Requires an IPObjectList; the URIs come straight from its getUrisList.
		IPObjectList list = (IPObjectList) value;
		return (list).getUrisList();
	}

	@Override
	public Object reverseMapping(Object newValue, Object oldValue) throws MappingException
	{
		//not implemented
		throw new UnsupportedOperationException();
	}

}
