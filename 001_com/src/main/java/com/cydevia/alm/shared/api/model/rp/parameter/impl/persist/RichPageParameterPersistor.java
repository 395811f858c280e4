/*
 * Writes one parameter's value through the call that matches its kind, or opens a nested group or
 * list persistor for compound values.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.persist;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RichPageParameterPersistor {
    void inherited(@NotNull String name);
    void string(@Nullable String value);
    void formattedString(@Nullable String value);
    void bool(@Nullable Boolean value);
    void integer(@Nullable Integer value);
    void dateOnly(@Nullable Date value);
    /**
     * The returned RichPageParametersPersistor adds child parameters the same way as top-level
     * ones.
     */
    @NotNull RichPageParametersPersistor childParameters();
    @NotNull RichPageParameterListPersistor list();
}
