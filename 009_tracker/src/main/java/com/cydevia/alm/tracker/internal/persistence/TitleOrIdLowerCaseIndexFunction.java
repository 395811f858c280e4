/*
 * Uses the same title-or-id lookup with the accessor given at construction. The single term is
 * passed through DataObjectIndexUtils.transformToLowerCaseValue, so the index holds a lower-case
 * form. A null title or id produces an empty array.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;
import com.cydevia.subterra.index.ext.DataObjectIndexUtils;

import org.jetbrains.annotations.NotNull;

public class TitleOrIdLowerCaseIndexFunction implements IIndexingFunction {
    
    @NotNull
    private IObjectAccessor accessor;

    public TitleOrIdLowerCaseIndexFunction(@NotNull IObjectAccessor accessor)  {
	this.accessor = accessor;
    }

    @Override
    @NotNull
    public String[] getIndexingData(@NotNull IDataObject dao, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {
        // The feature name from the attributes is preferred over the index field name.
        String feature = attribs.getFeatureName() != null ? attribs.getFeatureName() : fieldName;
	Object title = DataObjectIndexUtils.getTitleOrId(feature, dao, accessor);

        if (title != null) {
            return new String[] { DataObjectIndexUtils.transformToLowerCaseValue(title) };
        }
        
	return new String[0];
    }

}
