/*
 * Produces index terms for a group-entity reference. When the indexed feature holds a SubterraURI,
 * the resolver turns it into an object id, and that id's context id is indexed as its normalized
 * string. An empty normalized string is replaced by a fixed marker, so the global context still
 * yields a non-empty term.
 */
package com.cydevia.alm.projects.internal;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import org.jetbrains.annotations.NotNull;

/**
 * To retrieve value of GroupEntity feature required by IProject feature group from the index
 *
 */
public class GroupEntityIndexFunction implements IIndexingFunction
{
	private final IObjectResolver resolver;
	
	private static final String GLOBAL_CONTEXT_VALUE="####GLOBAL";
	
	public GroupEntityIndexFunction(IObjectResolver resolver)
	{
		this.resolver = resolver;
	}
	
    @NotNull
    public String[] getIndexingData(@NotNull IDataObject object,
                                    @NotNull String fieldName, @NotNull IFieldAttributes attribs)
    {
    	Object value = object.getValue(attribs.getFeatureName());
    	if (value instanceof SubterraURI)
    	{
    		SubterraURI groupEntityURI = (SubterraURI) value;
    		IObjectId objId = resolver.getObjectIdForSubterraURI(groupEntityURI);
    		String ret = getStringValue(objId.getContextId());
    		return new String[]{ret};
    	}
    	// Any other value, including null, yields no index terms.
    	return new String[0];
    }
    
    public static String getStringValue(IContextId contextId)
    {
    	// For example, an empty normalized string becomes ####GLOBAL, while any non-empty string
    	// is returned unchanged.
    	String str = contextId.toNormalizedString();
    	if (str.length() == 0)
    	{
    		str = GLOBAL_CONTEXT_VALUE;
    	}
    	return str;
    }
}
