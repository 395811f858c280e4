/*
 * Indexing function that turns a build status field into one index term, the string form of the
 * status type. It yields no terms when the field holds anything else, including null.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.model.IBuildStatus;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import org.jetbrains.annotations.NotNull;

public class BuildStatusTypeIndexFunction implements IIndexingFunction {
    @NotNull
    @Override
    public String[] getIndexingData(@NotNull IDataObject dataObject, @NotNull String attName, @NotNull IFieldAttributes fieldDesc) {
        Object value = dataObject.getValue(fieldDesc.getFeatureName());
        if (value instanceof IBuildStatus) {
            IBuildStatus buildStatus = (IBuildStatus)value;
            return new String[] {buildStatus.getType().toString()};
        }
        return new String[0];
    }

}
