/*
 * Resolves a project parameter to a tracker project, and uses the context project when the
 * parameter is absent.
 */
package com.cydevia.alm.ui.server.wiki.macro.parameters.converters;

import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;
import com.cydevia.core.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

public class ProjectConverter extends AbstractConverter<ITrackerProject> {
    public ProjectConverter(@NotNull MacroContext context) {
        super(context, null);
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.ui.server.wiki.macro.MacroParameterValueConverter#convert(com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter)
     */
    @Override
    @NotNull
    public Result<ITrackerProject> convert(@NotNull PlainMacroParameter value) {
        String proj = value.getValue();
        // Only an absent value falls back; a present value, even an empty one, is passed to the
        // resolver as given. With no usable context project, the result is a null value.
        if (proj == null) {
            proj = context.getProjectId();
            if (proj == null || ObjectUtils.emptyString(proj)) {
                return Result.value(null);
            }
        }
        ITrackerProject value2 = context.getObjectResolver().getTrackerProject(proj);
        return Result.value(value2);
    }
}
