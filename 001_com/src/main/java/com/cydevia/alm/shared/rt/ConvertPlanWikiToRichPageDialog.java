/*
 * Specializes the conversion dialog for plans: it fills the messages with plan labels, builds a
 * plan conversion request, and publishes refresh_plan after a successful conversion.
 */
package com.cydevia.alm.shared.rt;

import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.plan.PlanReference;

import org.jetbrains.annotations.NotNull;

public class ConvertPlanWikiToRichPageDialog extends AbstractConvertWikiToRichPageDialog {

    public ConvertPlanWikiToRichPageDialog(@NotNull final UiContext context,
            @NotNull final String planId,
            @NotNull final String projectId,
            final boolean canUseReportFromTemplate) {
        super(context, planId, projectId, canUseReportFromTemplate);
    }

    @NotNull
    @Override
    protected CanBePersistedOnServer createRequest() {
        // The checkbox exists only when canUseReportFromTemplate is true, so the flag is tested
        // first; when the flag is false, the request carries false.
        return new ConvertPlanWikiToRichPageRequest(new PlanReference(projectId, objectId), canUseReportFromTemplate ? checkbox.getValue() : false);
    }

    @NotNull
    @Override
    protected String getCallbackMethod() {
        // Published by refreshWikiPage, with an empty payload, once the persist callback reports a
        // result.
        return "refresh_plan";
    }

    @NotNull
    @Override
    protected String getObjectType() {
        return PrototypeEnum.Plan.label(localization);
    }

    @NotNull
    @Override
    protected String getPluralObjectType() {
        return localization.getString("field.Plan._proto.plural.label");
    }

    @NotNull
    @Override
    protected String getAccessoryObjectType() {
        return localization.getString("field.Plan._proto.accessory.label");
    }
}
