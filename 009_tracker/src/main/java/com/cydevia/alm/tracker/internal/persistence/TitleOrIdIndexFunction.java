/*
 * Produces a single index term from the title or id that DataObjectIndexUtils.getTitleOrId finds
 * for the feature, using the accessor given at construction. If nothing is found, no term is
 * emitted.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;
import com.cydevia.subterra.index.ext.DataObjectIndexUtils;

import org.jetbrains.annotations.NotNull;

public class TitleOrIdIndexFunction implements IIndexingFunction {
    
    @NotNull
    private IObjectAccessor accessor;

    public TitleOrIdIndexFunction(@NotNull IObjectAccessor accessor) {
	this.accessor = accessor;
    }

    @Override
    @NotNull
    public String[] getIndexingData(@NotNull IDataObject dao, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {

	// The attribute's feature name overrides the field name when present.
	String feature = attribs.getFeatureName() != null ? attribs.getFeatureName() : fieldName;
	
        Object title = DataObjectIndexUtils.getTitleOrId(feature, dao, accessor);
        
        if (title != null) {
            // The value is stored through toString, keeping its original case.
            return new String[] { title.toString() };
        }
        
	return new String[0];
    }

}
