/*
 * Resolves a project group parameter by id. An absent id gives a null value, an id the resolver
 * does not know gives a localized error naming that id, and otherwise the result is the group
 * itself.
 */
package com.cydevia.alm.ui.server.wiki.macro.parameters.converters;

import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;

import org.jetbrains.annotations.NotNull;

public class ProjectGroupConverter extends AbstractConverter<IProjectGroup> {
    public ProjectGroupConverter(@NotNull MacroContext context) {
        super(context, null);
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.ui.server.wiki.macro.MacroParameterValueConverter#convert(com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter)
     */
    @Override
    @NotNull
    public Result<IProjectGroup> convert(@NotNull PlainMacroParameter value) {
        String groupId = value.getValue();
        // There is no default to fall back on, since the base default is fixed to null here.
        if (groupId == null) {
            return Result.value(null);
        }
        IProjectGroup group = context.getObjectResolver().getProjectGroup(groupId);
        if (group == null) {
            return Result.error(localization().getString("macro.general.projectGroupDoesNotExist", new String[]{groupId}));
        }
        return Result.value(group);
    }
}
