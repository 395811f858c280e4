/*
 * Server-side request that turns a plan's wiki page into a rich page when it is persisted in a
 * write transaction.
 */
package com.cydevia.alm.shared.rt;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.plan.UpdatablePlan;
import com.cydevia.alm.shared.api.model.plan.internal.InternalPlan;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.ui.shared.tracker.RichPageTemplateReader;

import org.jetbrains.annotations.NotNull;

public class ConvertPlanWikiToRichPageRequest extends ConvertWikiToRichPageRequestBase {

    private PlanReference reference;
    private boolean useFromTemplate;

    @SuppressWarnings("unused")
    private ConvertPlanWikiToRichPageRequest() {
        super();
    }

    public ConvertPlanWikiToRichPageRequest(@NotNull final PlanReference reference,
            final boolean useFromTemplate) {
        super();
        this.reference = reference;
        this.useFromTemplate = useFromTemplate;
    }

    /**
     * GwtIncompatible keeps this method out of the GWT client build, so it runs only on the
     * server.
     */
    @Override
    @GwtIncompatible
    public void persist(@NotNull final InternalWriteTransaction transaction) {
        UpdatablePlan doc = reference.getUpdatable(transaction);
        // The cast assumes the updatable plan is an InternalPlan; any other implementation raises
        // ClassCastException here.
        InternalPlan internalPlan = (InternalPlan) (doc);
        if (useFromTemplate) {
            // In this branch only the template-report flag is set, and the wiki HTML is not copied
            // before removeWiki.
            doc.fields().useReportFromTemplate().set(true);
        } else {
            String wikiContent = internalPlan.getWikiContentHtml();
            // The new page content is the plan template text followed by the converted wiki HTML,
            // in that order.
            RichPageTemplateReader template = RichPageTemplateReader.forPlans();
            // @formatter:off
			String content = template.read()
                            + convertOldWikiContent(transaction, wikiContent);
            // @formatter:on
            doc.fields().homePageContent().setPersistedHtml(content);
        }
        // Runs after either branch, so the wiki is removed whether its content was copied or
        // replaced by the template flag, and the plan is then saved.
        internalPlan.removeWiki();
        doc.save();
    }
}
