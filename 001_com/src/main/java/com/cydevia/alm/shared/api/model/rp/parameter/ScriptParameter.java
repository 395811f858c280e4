/*
 * A parameter holding an optional script string, which JVM code can render to HTML or to a
 * ScriptRenderResult carrying success and error details.
 */
package com.cydevia.alm.shared.api.model.rp.parameter;

import com.google.gwt.core.shared.GwtIncompatible;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ScriptParameter extends RichPageParameter {

    @Nullable String value();

    @GwtIncompatible
    @NotNull String renderHtml();

    @GwtIncompatible
    @NotNull ScriptRenderResult render();

    @NotNull Setter set();

    interface Setter {
        @NotNull Setter value(@Nullable String nullableValue);
    }

    interface Builder extends Setter, RichPageParameter.Builder<ScriptParameter, Builder> {

        @Override
        @NotNull Builder value(@Nullable String nullableValue);

    }
}
