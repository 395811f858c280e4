/*
 * Macro parameter whose value is a project group, resolved by a ProjectGroupConverter and using
 * the inherited read-permission check unchanged.
 */
package com.cydevia.alm.ui.server.wiki.macro.parameters;

import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.MacroParameterValidator;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;
import com.cydevia.alm.ui.server.wiki.macro.parameters.converters.ProjectGroupConverter;

import org.jetbrains.annotations.NotNull;

public class ProjectGroupParameter extends PObjectMacroParameter<IProjectGroup> {

    /**
     * Package-private, so it is built through the factory in this package; the converter is fixed
     * and only the validators vary.
     */
    ProjectGroupParameter(@NotNull PlainMacroParameter parameter, @NotNull MacroContext context, @NotNull MacroParameterValidator<IProjectGroup>... validators) {
        super(parameter, context, new ProjectGroupConverter(context), validators);
    }

}
