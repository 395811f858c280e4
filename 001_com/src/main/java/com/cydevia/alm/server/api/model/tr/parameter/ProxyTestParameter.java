/*
 * Holds one test parameter as a fixed name/value pair plus the transaction used for rendering.
 * Both values are captured at construction, either from a tracker parameter struct or passed in
 * already resolved, and render writes the pair as plain text.
 */
package com.cydevia.alm.server.api.model.tr.parameter;

import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.model.parameter.Parameter;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.tracker.model.parameters.IParameterStruct;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyTestParameter implements Parameter {

    @NotNull
    private final String name;
    @Nullable
    private final Object value;
    @NotNull
    private final InternalReadOnlyTransaction transaction;

    /**
     * Reads the name and value from the struct once, here, not on each access.
     */
    public ProxyTestParameter(@NotNull IParameterStruct oldTestParameter, @NotNull InternalReadOnlyTransaction transaction) {
        this.name = oldTestParameter.getName();
        this.value = oldTestParameter.getValue();
        this.transaction = transaction;
    }

    /**
     * Used when the name and value have already been resolved, as the test run parameters field
     * does.
     */
    public ProxyTestParameter(@NotNull String name, @Nullable Object value, @NotNull InternalReadOnlyTransaction transaction) {
        this.name = name;
        this.value = value;
        this.transaction = transaction;
    }

    @NotNull
    @Override
    public String name() {
        return this.name;
    }

    @Nullable
    @Override
    public Object value() {
        return this.value;
    }

    @NotNull
    @Override
    public Renderer<? extends Renderer> render() {
        return new EmptyRenderer<Renderer>(this.transaction.context()) {

            @Override
            public void htmlTo(@NotNull HtmlContentBuilder builder) {
                Object value = ProxyTestParameter.this.value();
                // A null value renders as the name with nothing after it, e.g. "browser" with null
                // gives "browser: ", and with "firefox" gives "browser: firefox".
                String stringValue = ProxyTestParameter.this.name() + ": " + (value != null ? value.toString() : "");
                builder.text(stringValue);
            }
        };
    }
}
