/*
 * Indexes a feature holding a list of project URIs. Each URI is resolved through the injected
 * resolver and its object name is emitted, one term per URI in list order. A missing feature value
 * yields an empty array.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ProjectSpanIndexFunction implements IIndexingFunction {

    private IObjectResolver resolver;

    public ProjectSpanIndexFunction(IObjectResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    @NotNull
    public String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {
        // The attribute's feature name overrides the field name when present.
        String feature = attribs.getFeatureName() != null ? attribs.getFeatureName() : fieldName;
        List<SubterraURI> projects = (List<SubterraURI>) object.getValue(feature);
        if (projects == null) {
            return new String[0];
        } else {
            int size = projects.size();
            // The array is sized to the list, and i advances once per URI, so for two URIs the
            // names land at positions 0 and 1.
            String[] result = new String[size];
            int i = 0;
            for (SubterraURI projectUri : projects) {
                IObjectId objectId = resolver.getObjectIdForSubterraURI(projectUri);
                String id = objectId.getLocalId().getObjectName();
                result[i] = id;
                i++;
            }
            return result;
        }
    }

}
