/*
 * Builds a sort key from the value of the attribute's feature, or of the field itself when no
 * feature is named, passed through the injected string convertor.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IIndexStringConvertor;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import org.jetbrains.annotations.NotNull;

public class DueDateSortingFunction implements IIndexingFunction {

    private IIndexStringConvertor stringConvertor;

    /**
     * Must be called before indexing, because getIndexingData uses the convertor for every
     * non-null value that is not Iterable.
     */
    public void setStringConvertor(IIndexStringConvertor stringConvertor) {
        this.stringConvertor = stringConvertor;
    }

    @Override
    @NotNull
    public String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {
        String feature = attribs.getFeatureName() != null ? attribs.getFeatureName() : fieldName;
        Object value = object.getValue(feature);
        // Missing values and multi-valued Iterable values both get the fixed key "Z" instead of a
        // converted one.
        if (value == null || value instanceof Iterable) {
            return new String[] { "Z" };
        } else {
            return new String[] { stringConvertor.convertToSortString(value) };
        }
    }

}
