/*
 * Indexes the value stored under the field name as one string via toString, or nothing when the
 * value is null. The attributes' feature name is not consulted.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import org.jetbrains.annotations.NotNull;

public class WorkItemOutlineNumberIndexFunction implements IIndexingFunction {

    @Override
    @NotNull
    public String[] getIndexingData(@NotNull IDataObject dao, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {
        Object value = dao.getValue(fieldName);
        if (value == null) {
            return new String[0];
        } else {
            return new String[] { value.toString() };
        }
    }

}
