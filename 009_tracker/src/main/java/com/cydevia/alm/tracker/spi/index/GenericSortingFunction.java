/*
 * Turns any field value into a single sort key through the injected string convertor, taking the
 * feature name from the attributes or falling back to the field name.
 */
package com.cydevia.alm.tracker.spi.index;

import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IIndexStringConvertor;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import org.jetbrains.annotations.NotNull;

public class GenericSortingFunction implements IIndexingFunction {

    private IIndexStringConvertor stringConvertor;

    public void setStringConvertor(IIndexStringConvertor stringConvertor) {
        this.stringConvertor = stringConvertor;
    }

    @NotNull
    public String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {

        final String feature = attribs.getFeatureName() != null ? attribs.getFeatureName() : fieldName;
        final Object value = object.getValue(feature);
        // Exactly one element is returned even for a null value; how null converts is left to the
        // convertor.
        return new String[]{this.stringConvertor.convertToSortString(value)};
    }
}
