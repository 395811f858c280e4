/*
 * Indexes one term: "true" when the object has any incompatible custom keys, and "false" when that
 * set is empty. The field name and attributes are not consulted.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import org.jetbrains.annotations.NotNull;

public class WorkItemIncompatibleCFIndexFunction implements IIndexingFunction {

    @NotNull
    public String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {
        return new String[]{String.valueOf(!object.getIncompatibleCustomKeySet().isEmpty())};
    }
}
