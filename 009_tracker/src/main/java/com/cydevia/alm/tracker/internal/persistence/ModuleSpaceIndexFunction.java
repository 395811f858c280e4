/*
 * Indexes the module space of a data object. It resolves the object's URI to an object id, passes
 * the local id to ModuleUtils.getModuleSpace, and returns that single value, or no value when the
 * space is null.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.alm.tracker.ModuleUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import org.jetbrains.annotations.NotNull;

public class ModuleSpaceIndexFunction implements IIndexingFunction {

    private IObjectResolver resolver;

    public ModuleSpaceIndexFunction(IObjectResolver objectResolver) {
        this.resolver = objectResolver;
    }

    @Override
    @NotNull
    public String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {

        String result = ModuleUtils.getModuleSpace(resolver.getObjectIdForSubterraURI(object.getId()).getLocalId());
        if (result == null) {
            return StringUtils.EMPTY_STRING_ARRAY;
        }

        return new String[] { result };
    }

}
