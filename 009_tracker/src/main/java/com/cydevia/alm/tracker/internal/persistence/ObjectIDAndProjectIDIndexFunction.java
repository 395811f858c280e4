/*
 * Indexes a reference field under two terms, the bare object name and "context/name". For example,
 * a reference to WI-3 in project P yields ["WI-3", "P/WI-3"], so a query can match either form.
 * The field read is the feature name, or the field name when that is null. A null reference yields
 * no terms.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import org.jetbrains.annotations.NotNull;

public class ObjectIDAndProjectIDIndexFunction implements IIndexingFunction {

    private IObjectResolver resolver;

    public ObjectIDAndProjectIDIndexFunction(IObjectResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    @NotNull
    public String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {

        String feature = attribs.getFeatureName() != null ? attribs.getFeatureName() : fieldName;
        SubterraURI value = (SubterraURI) object.getValue(feature);
        if (value == null) {
            return new String[0];
        }
        IObjectId objectId = resolver.getObjectIdForSubterraURI(value);
        String[] result = new String[2];
        String id = objectId.getLocalId().getObjectName();
        result[0] = id;
        result[1] = objectId.getContextId().getContextName() + "/" + id;
        return result;
    }
}
