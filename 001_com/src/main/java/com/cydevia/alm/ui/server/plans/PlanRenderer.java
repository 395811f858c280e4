/*
 * Renders a plan into the shared HTML builder for two outputs, email and activity stream, as the
 * plan implementation of IRenderer. The public constructor converts the plan to a JSPlan once and
 * hands the plan, that JSPlan and the same builder to a PObjectRenderer. Field differences and
 * email labels are passed to that renderer, while activity labels are built here from the
 * read-only plan API. Record summaries write localized text and a record count linked to a table
 * view from PlansUtil. Every method appends to the one builder, so output appears in the order the
 * caller invokes them.
 */
package com.cydevia.alm.ui.server.plans;

import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.model.plan.internal.InternalPlan;
import com.cydevia.alm.shared.api.model.plan.internal.SharedPlanItem;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.IPlanRecord;
import com.cydevia.alm.tracker.web.internal.shared.JSPlan;
import com.cydevia.alm.ui.server.IRenderer;
import com.cydevia.alm.ui.server.PObjectRenderer;
import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.portal.shared.navigation.FontIcon;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PlanRenderer implements IRenderer<IPlanRecord> {
    /**
     * Only renderLabel reads this value; the summary and difference methods write the same output
     * for both kinds.
     */
    public enum Type {
        EMAIL,
        ACTIVITY
    }

    @NotNull
    private final Type type;
    @NotNull
    private final IPlan plan;
    @NotNull
    private final JSPlan jsPlan;
    @NotNull
    private final IHTMLBuilder builder;
    @NotNull
    private final PObjectRenderer objectRenderer;
    
    public PlanRenderer(@NotNull Type type, @NotNull IPlan plan, @NotNull IHTMLBuilder builder) {
        // Converts the plan here so that this class and objectRenderer share the same JSPlan
        // instance.
        this(type, plan, transformInstance(plan), builder);
    }
    
    private PlanRenderer(@NotNull Type type, @NotNull IPlan plan, @NotNull JSPlan jsPlan, @NotNull IHTMLBuilder builder) {
        this.type = type;
        this.plan = plan;
        this.jsPlan = jsPlan;
        this.builder = builder;
        // objectRenderer writes into the same builder, so its output interleaves with what this
        // class appends.
        this.objectRenderer = new PObjectRenderer(plan, jsPlan, builder);
    }
    
    @Override
    @NotNull
    public JSPlan transform(@NotNull IPObject plan) {
        return transformInstance(plan);
    }
    
    @NotNull
    public static JSPlan transformInstance(@NotNull IPObject plan) {
        // The cast throws ClassCastException if the data provider returns something other than a
        // JSPlan for the given object.
        return (JSPlan) PObjectDataProvider.transformInstance(plan, null, false, null, null, true, true, null);
    }
    
    @NotNull
    public JSPlan getJSObject() {
        return jsPlan;
    }

    @Override
    public void renderLabel(@Nullable String style, boolean withLink, @Nullable String verticalAlign) {
        // Opens a new read-only transaction on every call to look up the plan through the newer
        // API, which supplies the label, reference and icon rendering.
        InternalPlan canvasPlan = new ReadOnlyTransactionImpl().plans().getBy().oldApiObject(plan);
        SharedPlanItem sharedItem = canvasPlan.asSharedItem();
        
        switch (type) {
        case EMAIL:
            // Passing null instead of the revision-free URL makes objectRenderer write the label
            // without a link.
            objectRenderer.renderLabel(style, withLink ? jsPlan.getUrlWithoutRevision() : null, verticalAlign, sharedItem.getLabel());
            break;
        
        case ACTIVITY:
            // Builds a span carrying the caller's style, and puts the item inside an anchor that
            // opens in a new window only when withLink is set.
            HtmlFragmentBuilder content1 = builder.appendFragment();
            HtmlTagBuilder span = content1.tag().span();
            span.attributes().style(style);
            if (withLink) {
                HtmlTagBuilder a = span.append().tag().a();
                // The link targets the current version of the referenced plan and is built with
                // the builder's context.
                PortalLink link = sharedItem.getReference().getCurrent().createLink(builder.getContext());
                a.attributes().target("_blank").href(link);
                sharedItem.render(a.append(), FontIcon.Size.ActivityStream);
            } else {
                sharedItem.render(span.append(), FontIcon.Size.ActivityStream);
            }
            // Called only after all children are appended, so the fragment is complete when it is
            // finished.
            content1.finished();
            break;
        // Any other type writes nothing.
        default:
            break;
        }
    }

    @Override
    public void renderFieldDifference(@NotNull IFieldDiff fieldDiff, @NotNull IPObject planBefore, @NotNull JSUIObject jsPlanBefore) {
        objectRenderer.renderFieldDifference(fieldDiff, planBefore, jsPlanBefore);
    }
    
    @Override
    public void renderTotalRecordsSummary(boolean withLink) {
        // Output reads as the summary text, the total record count linked to the table view, then
        // the work-items text, e.g. "<summaryTotal> 12 <workItems>" for 12 records.
        builder.appendText(Localization.getString("activity.plan.summaryTotal") + " "); //$NON-NLS-1$
        renderRecordsLink(plan.getRecords().size(), new EasyURL(PlansUtil.getOpenInTableUrl(plan)));
        builder.appendText(" "); //$NON-NLS-1$
        builder.appendText(Localization.getString("activity.plan.workItems")); //$NON-NLS-1$
    }

    @Override
    public void renderAddedRecordsSummary(@NotNull Collection<IPlanRecord> records) {
        renderRecordsSummary(records, Localization.getString("activity.plan.workItemsAdded")); //$NON-NLS-1$
    }
    
    @Override
    public void renderRemovedRecordsSummary(@NotNull Collection<IPlanRecord> records) {
        renderRecordsSummary(records, Localization.getString("activity.plan.workItemsRemoved")); //$NON-NLS-1$
    }
    
    /**
     * Used for both added and removed records; the count links to a table view limited to the
     * given records.
     */
    public void renderRecordsSummary(@NotNull Collection<IPlanRecord> records, @NotNull String label) {
        builder.appendText(label);
        builder.appendText(" "); //$NON-NLS-1$
        renderRecordsLink(records.size(), new EasyURL(PlansUtil.getOpenInTableUrl(plan, records)));
        builder.appendText(Localization.getString("activity.plan.workItems")); //$NON-NLS-1$
    }

    /**
     * When link is non-null the count is wrapped in an anchor opening in a new window; otherwise
     * it is written as plain text.
     */
    private void renderRecordsLink(int recordsCount, EasyURL link) {
        if (link != null) {
            builder.appendHyperlinkStart(link, "_blank", null, null, null); //$NON-NLS-1$
        }
        builder.appendText(String.valueOf(recordsCount));
        if (link != null) {
            builder.appendElementEnd("a"); //$NON-NLS-1$
        }
    }
    
    /**
     * Writes nothing for plans.
     */
    @Override
    public void renderPlannedRecordsSummary(@NotNull Collection<IPlanRecord> plannedRecords) {
    }
}
