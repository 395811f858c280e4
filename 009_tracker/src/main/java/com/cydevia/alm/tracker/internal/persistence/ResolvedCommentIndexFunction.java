/*
 * Indexes whether the top-level comments referenced by a feature are resolved. The feature's URIs
 * are loaded through the object accessor, comments that have a parent comment are skipped, and
 * each remaining comment contributes "true" or "false". The accessor must be supplied through
 * setObjectAccesor before indexing, because getIndexingData uses it both to read the feature and
 * to load the objects.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.ext.DataObjectIndexUtils;
import com.cydevia.subterra.index.functions.IBooleanIndexingFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ResolvedCommentIndexFunction implements IBooleanIndexingFunction {

    /**
     * Assigned in setObjectAccesor and null until that is called.
     */
    private IObjectAccessor accessor;

    @Override
    public void setObjectAccesor(@NotNull IObjectAccessor accessor) {
        this.accessor = accessor;
    }

    @Override
    @NotNull
    public String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {
        String feature = attribs.getFeatureName();
        if (feature == null) {
            feature = fieldName;
        }
        List<String> result = new ArrayList<String>();
        @SuppressWarnings("unchecked")
        Collection<SubterraURI> uris = (Collection<SubterraURI>) DataObjectIndexUtils.getFeatureValueAsObject(object, feature, false, accessor);
        // The URIs are copied into a new list for getObjects; null entries in the returned list
        // are skipped below.
        List<IDataObject> daos = accessor.getObjects(new ArrayList<SubterraURI>(uris));
        for (IDataObject dao : daos) {
            if (dao != null) {
                // Only comments without a parentComment value count, so replies add no term and
                // the result can be shorter than the URI list.
                if (dao.getValue("parentComment") == null) {
                    result.add(getIndexValue(dao, "resolved"));
                }
            }
        }

        return result.toArray(new String[result.size()]);
    }

    @NotNull
    private String getIndexValue(@NotNull IDataObject dao, @NotNull String field) {
        Object value = dao.getValue(field);
        return toString(value);
    }

    @NotNull
    private String toString(@Nullable Object booleanValue) {

        boolean value = false;

        // Anything that is not a Boolean, including null, is indexed as "false".
        if (booleanValue instanceof Boolean) {
            value = ((Boolean) booleanValue).booleanValue();
        }

        return String.valueOf(value);
    }

}
