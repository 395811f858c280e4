/*
 * Maps each constant to one typed getter of FeatureSelectionItemFields, so code can reach every
 * field generically, for example by looping over values() and calling get. Adding a getter to the
 * fields interface needs a matching constant here for that loop to see it.
 */
package com.cydevia.alm.shared.api.model.features;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("rawtypes")
public enum FeatureSelectionItemFieldsEnum implements FieldAccessor<FeatureSelectionItemFields> {

    workItem {
        @Override
        @NotNull
        public Field get(@NotNull FeatureSelectionItemFields fields) {
            return fields.workItem();
        }
    },

    link {
        @Override
        @NotNull
        public Field get(@NotNull FeatureSelectionItemFields fields) {
            return fields.link();
        }
    },
    
}
