/*
 * Macro parameter whose value is a tracker project, with a project-specific permission check and a
 * helper that returns the project id.
 */
package com.cydevia.alm.ui.server.wiki.macro.parameters;

import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.MacroParameterValidator;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;
import com.cydevia.alm.ui.server.wiki.macro.parameters.converters.ProjectConverter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectParameter extends PObjectMacroParameter<ITrackerProject> {

    ProjectParameter(@NotNull PlainMacroParameter parameter, @NotNull MacroContext context, @NotNull MacroParameterValidator<ITrackerProject>... validators) {
        super(parameter, context, new ProjectConverter(context), validators);
    }

    /**
     * Asks the resolver about the project's context id under the type name "Project" instead of
     * passing the object itself. As in the base class, an invalid parameter returns true and a
     * null project counts as readable.
     */
    @Override
    public boolean hasPermissions() {
        ITrackerProject project = getValue();
        return validate().isOK() ? project == null || getContext().getObjectResolver().canRead("Project", project.getContextId()) : true;
    }

    @Nullable
    public String getProjectId() {
        ITrackerProject project = getValue();
        return project == null ? null : project.getId();
    }

}
