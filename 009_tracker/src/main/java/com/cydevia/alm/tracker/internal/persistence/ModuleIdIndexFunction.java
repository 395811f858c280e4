/*
 * Indexes the module an object belongs to as a single name. The "module" URI is resolved through
 * the constructor's resolver, and its local id is formatted by ModuleUtils.getModuleNameWithSpace.
 * An object without a module yields an empty array.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.alm.tracker.ModuleUtils;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import org.jetbrains.annotations.NotNull;

public class ModuleIdIndexFunction implements IIndexingFunction {
    private final IObjectResolver resolver;

    public ModuleIdIndexFunction(IObjectResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    @NotNull
    public String[] getIndexingData(@NotNull IDataObject dao, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {
        SubterraURI moduleUri = (SubterraURI)dao.getValue("module");
        if (moduleUri == null) {
            return new String[0];
        }
        // Only the local id, not the project context of the resolved id, is passed on to
        // ModuleUtils.
        String result = ModuleUtils.getModuleNameWithSpace(resolver.getObjectIdForSubterraURI(moduleUri).getLocalId());
        return new String[] {result};
    }

    
}
