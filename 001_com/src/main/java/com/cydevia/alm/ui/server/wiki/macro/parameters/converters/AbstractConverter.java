/*
 * Shared base for the typed macro parameter converters below. It keeps the macro context and a
 * per-instance default, and gives subclasses localized message lookup and the revision at which to
 * resolve objects. Each subclass's convert turns one raw parameter into either a Result value or a
 * localized error.
 */
package com.cydevia.alm.ui.server.wiki.macro.parameters.converters;

import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.MacroParameterValueConverter;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class AbstractConverter<V> implements MacroParameterValueConverter<V> {
    @NotNull
    protected final MacroContext context;
    @Nullable
    protected final V defaultValue;

    public AbstractConverter(@NotNull MacroContext context, @Nullable V defaultValue) {
        super();
        this.context = context;
        this.defaultValue = defaultValue;
    }

    @NotNull
    protected final SharedLocalization localization() {
        return context.getUiContext().localization();
    }

    /**
     * In compare mode, objects are read at the document's revision rather than at the context
     * revision.
     */
    @Nullable
    protected String getRevision() {
        return context.isInCompareMode()
             ? context.getDocumentRevision()
             : context.getRevision();
    }

    @Override
    @NotNull
    public abstract Result convert(@NotNull PlainMacroParameter value);
}
