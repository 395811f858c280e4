/*
 * Resolves a plan parameter, given as a project and plan id pair, at the revision chosen by the
 * base class. Outside the plans space, a missing value yields null. Inside it, the splitter is
 * handed the context project and, if enabled, the current document name as defaults. A plan is
 * looked up only when both a project and a non-blank id are known, and a failed lookup is returned
 * as a null value, not an error.
 */
package com.cydevia.alm.ui.server.wiki.macro.parameters.converters;

import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;
import com.cydevia.core.util.SingleSlashSplitter;

import org.jetbrains.annotations.NotNull;

public class PlanConverter extends AbstractConverter<IPlan> {
    public static final String PLAN_SPACE = "_plans";
    
    private final boolean useCurrentAsDefault;

    public PlanConverter(@NotNull MacroContext context, boolean useCurrentAsDefault) {
        super(context, null);
        this.useCurrentAsDefault = useCurrentAsDefault;
    }

    /* (non-Javadoc)
     * @see com.cydevia.alm.ui.server.wiki.macro.MacroParameterValueConverter#convert(com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter)
     */
    @Override
    @NotNull
    public Result<IPlan> convert(@NotNull PlainMacroParameter value) {
        String projectAndId = value.getValue();
        
        // "@current" and blank input are treated the same as no value.
        if ("@current".equals(projectAndId) || StringUtils.isEmptyTrimmed(projectAndId)) {
            projectAndId = null;
        }

        boolean inTargetSpace = PLAN_SPACE.equals(context.getSpaceName());
        if (projectAndId == null && !inTargetSpace) {
            return Result.value(null);
        }
        
        String defaultId = useCurrentAsDefault && inTargetSpace ? context.getDocumentName() : null;
        SingleSlashSplitter info = new SingleSlashSplitter(projectAndId, context.getProjectId(), defaultId);
        String projectId = info.getValue1();
        String id = info.getValue2();

        IPlan value2 = null;

        if (projectId != null && id != null && !StringUtils.isEmptyTrimmed(id)) {
            String revision = getRevision();
            value2 = context.getObjectResolver().getPlan(projectId, id, revision);
        }

        return Result.value(value2);
    }
}
