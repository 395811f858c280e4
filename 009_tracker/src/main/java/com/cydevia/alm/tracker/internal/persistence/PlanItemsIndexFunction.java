/*
 * Turns a data object's list-of-maps feature into index terms. Each record's "item" URI is
 * resolved to an object id through the resolver given at construction. Each record then adds two
 * strings: the bare object name, and the context name joined to it with a slash. A missing feature
 * value yields an empty array.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PlanItemsIndexFunction implements IIndexingFunction {

    private IObjectResolver resolver;

    public PlanItemsIndexFunction(IObjectResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    @NotNull
    public String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {
        // The feature name from the attributes wins, and the index field name is the fallback, so
        // one function can serve a field whose stored feature is named differently.
        String feature = attribs.getFeatureName() != null ? attribs.getFeatureName() : fieldName;
        List<Map<String, Object>> records = (List<Map<String, Object>>) object.getValue(feature);
        if (records == null) {
            return new String[0];
        } else {
            int size = records.size();
            // Two slots per record: for 3 records the array has 6 entries, and records at i = 0,
            // 1, 2 fill positions 0–1, 2–3 and 4–5.
            String[] result = new String[size*2];
            for (int i = 0; i < size; i++) {
                Map<String, Object> record = records.get(i);
                SubterraURI uri = (SubterraURI) record.get("item");
                IObjectId objectId = resolver.getObjectIdForSubterraURI(uri);
                String id = objectId.getLocalId().getObjectName();
                int index = i*2;
                result[index] = id;
                result[index+1] = objectId.getContextId().getContextName() + '/' + id;
            }
            return result;
        }
    }

}
