/*
 * Turns a module reference into the module's unique id for indexing. The field read is the
 * attribute's feature name, or the field name when that is null. A field named "id" means the
 * indexed object's own URI; any other field is read as a module URI. The result is one
 * Module.getUniqueId value, or no value when the URI is null. setResolver must be called before
 * the first use.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.alm.tracker.internal.model.Module;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import org.jetbrains.annotations.NotNull;

public class ModuleUniqueIdIndexFunction implements IIndexingFunction {

    private IObjectResolver objectResolver;
    
    
    public void setResolver(IObjectResolver objectResolver) {
        this.objectResolver = objectResolver;
    }




    @Override
    @NotNull
    public String[] getIndexingData(@NotNull IDataObject object,
            @NotNull String fieldName,
            @NotNull IFieldAttributes attribs) {
        
        String field = attribs.getFeatureName() != null ? attribs.getFeatureName() : fieldName;
        SubterraURI moduleURI;
        if ("id".equals(field)) {
            moduleURI = object.getId();
        } else {
            moduleURI = (SubterraURI) object.getValue(field);
        }
        if (moduleURI != null) {
            IObjectId moduleObjectId = objectResolver.getObjectIdForSubterraURI(moduleURI);
            return new String[] { Module.getUniqueId(moduleObjectId) };
        } else { 
            // A null reference yields no index terms.
            return new String[0];
        }
    }

}
