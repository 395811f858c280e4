/*
 * A macro parameter whose text DocumentConverter turns into a document of the given project. It
 * exposes the resolved document's space and name.
 */
package com.cydevia.alm.ui.server.wiki.macro.parameters;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.MacroParameterValidator;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;
import com.cydevia.alm.ui.server.wiki.macro.parameters.converters.DocumentConverter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DocumentParameter extends PObjectMacroParameter<IModule> {
    DocumentParameter(@NotNull final PlainMacroParameter parameter, @NotNull final MacroContext context, @Nullable final String projectId,
            @NotNull final MacroParameterValidator<IModule>... validators) {
        super(parameter, context, new DocumentConverter(context, projectId), validators);
    }
    
    @Nullable
    public String getSpaceName() {
        // Both getters go through getValue, so they throw IllegalStateException when validation
        // failed and return null when no document was resolved. Location component 0 is read as
        // the space and component 1 as the name.
        IModule document = getValue();
        return document != null ? document.getModuleLocation().getComponent(0) : null;
    }
    
    @Nullable
    public String getDocumentName() {
        IModule document = getValue();
        return document != null ? document.getModuleLocation().getComponent(1) : null;
    }
}
