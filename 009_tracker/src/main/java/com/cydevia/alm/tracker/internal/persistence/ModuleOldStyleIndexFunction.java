/*
 * Indexes a single "true" or "false" flag telling whether an object is an old-style module.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import org.jetbrains.annotations.NotNull;

public class ModuleOldStyleIndexFunction implements IIndexingFunction {

    @Override
    @NotNull
    public String[] getIndexingData(@NotNull final IDataObject object, @NotNull final String fieldName, @NotNull final IFieldAttributes attribs) {

        return new String[] { String.valueOf(isOldStyleModule(object)) };
    }

	/**
	 * True only when both "moduleFolder" and "homePageContent" are absent; either value being
	 * present makes it false.
	 */
	private boolean isOldStyleModule(IDataObject object) {
		if ((object.getValue("moduleFolder") == null) &&
				(object.getValue("homePageContent") == null)) {
			return true;
		}
		return false;
	}

}
