/*
 * Lets callers pick a hyperlink field by enum constant rather than by method. Each constant's get
 * reads the matching accessor from a HyperlinkFields, so role and uri can be looked up by name.
 */
package com.cydevia.alm.shared.api.model.hyperlink;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;

import org.jetbrains.annotations.NotNull;

public enum HyperlinkFieldsEnum implements FieldAccessor<HyperlinkFields> {
    role {
        @NotNull
        @Override
        public Field get(@NotNull final HyperlinkFields fields) {
            return fields.role();
        }
    },
    uri {
        @NotNull
        @Override
        public Field get(@NotNull final HyperlinkFields fields) {
            return fields.uri();
        }
    };
}
