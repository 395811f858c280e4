/*
 * Writes an enum parameter's selected values into HTML as a comma-separated list of rendered
 * options. Each stored id becomes an `EnumOptionReference` against the parameter's effective
 * enumeration and is resolved in the rendering context's transaction. Resolution runs through
 * `GwtIncompatibleHelper` so the server-side persistence types stay in `@GwtIncompatible` code. An
 * id that cannot be resolved is replaced by a phantom option built from the enum id and option id,
 * so one stale value does not abort the rendering.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.server.api.model.eo.ProxyEnumOption;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.eo.EnumOptionReference;
import com.cydevia.alm.shared.api.model.eo.EnumerationReference;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.util.GwtIncompatibleHelper;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.UnresolvableObjectException;
import com.cydevia.platform.persistence.spi.AbstractObjectEnumeration;

import org.jetbrains.annotations.NotNull;

public class EnumParameterRenderer {

    @NotNull
    private final EnumParameterImpl parameter;

    public EnumParameterRenderer(EnumParameterImpl parameter) {
        this.parameter = parameter;
    }

    public void renderValue(@NotNull RichPageWidgetRenderingContext context, @NotNull HtmlContentBuilder parentBuilder) {
        // An empty value writes nothing, not even a separator.
        if (parameter.isEmptyValue()) {
            return;
        }

        boolean isFirst = true;
        // For example, values ["a", "b"] produce a's HTML, then ", ", then b's HTML; the separator
        // goes only before the second and later items.
        for (String currentValue : parameter.values) {
            if (!isFirst) {
                parentBuilder.text(", ");
            }
            // `getEnumerationReference` is used so that an inherited parameter's enumeration
            // applies.
            final EnumOptionReference reference = new EnumOptionReference(currentValue, parameter.getEnumerationReference());
            EnumOption option = null;
            option = getEnumOption(reference, context);

            option.render().htmlTo(parentBuilder);
            isFirst = false;
        }
    }

    @NotNull
    private EnumOption getEnumOption(@NotNull final EnumOptionReference reference, @NotNull RichPageWidgetRenderingContext context) {
        GwtIncompatibleHelper<Void, EnumOption> helper = new GwtIncompatibleHelper<Void, EnumOption>() {

            @Override
            @GwtIncompatible
            @NotNull
            public EnumOption runWithReturnNN() {
                try {
                    return getEnumOptionImpl(reference, context);
                } catch (UnresolvableObjectException e) {
                    // `UnresolvableObjectException` is the only exception mapped to a phantom
                    // option; any other exception propagates.
                    return getPhantomEnumOption(reference, context);
                }
            }
        };
        return helper.runWithReturnNN();
    }

    @NotNull
    protected EnumOption getEnumOptionImpl(@NotNull final EnumOptionReference reference, @NotNull final RichPageWidgetRenderingContext context) {
        return reference.get(context.transaction());
    }

    @NotNull
    private EnumOption getPhantomEnumOption(@NotNull final EnumOptionReference reference, @NotNull final RichPageWidgetRenderingContext context) {
        GwtIncompatibleHelper<Void, EnumOption> helper = new GwtIncompatibleHelper<Void, EnumOption>() {

            @Override
            @GwtIncompatible
            @NotNull
            public EnumOption runWithReturnNN() {
                final EnumerationReference enumReference = reference.enumerationReference();
                final IEnumOption phantomOption = AbstractObjectEnumeration.createPhantomOption(enumReference.id(), reference.id());
                // The phantom is wrapped in a `ProxyEnumOption` so it renders like a resolved
                // option. This requires the context's transaction to be an
                // `InternalReadOnlyTransaction`.
                return new ProxyEnumOption(phantomOption, enumReference, (InternalReadOnlyTransaction) context.transaction());
            }
        };
        return helper.runWithReturnNN();
    }
}
