/*
 * Renders the activity stream of one plan by delegating to ActivityStreamWidgetRenderer.
 * generateQuery builds a query that matches the plan's own id or the id of any of its work items.
 * Both render and getFilteredContentHtml set the delegate's project to the plan's project before
 * handing it that query. The filter is stored in the delegate, so filter must be called before
 * rendering for it to shape the query.
 */
package com.cydevia.alm.server.api.model.rp.widget.plan;

import com.cydevia.alm.server.api.model.rp.widget.activities.ActivityStreamWidgetRenderer;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.util.StringUtils;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public class PlanActivityStreamWidgetRenderer extends AbstractPlanWidgetRenderer {

    private final ActivityStreamWidgetRenderer delegate;

    public PlanActivityStreamWidgetRenderer(@NotNull final RichPageWidgetCommonContext context, int showMoreCount) {
        this(context, showMoreCount, context.generateUniqueElementId());
    }

    public PlanActivityStreamWidgetRenderer(@NotNull final RichPageWidgetCommonContext context, int showMoreCount, @NotNull String mainDivId) {
        super(context);
        this.delegate = new ActivityStreamWidgetRenderer(context, showMoreCount, mainDivId);

        // When isHistory holds for the resolved plan, a localized warning naming the plan is
        // reported instead of failing, and rendering still goes ahead.
        if (isHistory(plan)) {
            reportWarning(localization.getString("richpages.widget.plan.activityStream.historyError", plan.label()));
        }

    }

    @NotNull
    public PlanActivityStreamWidgetRenderer filter(@NotNull String filter){
        delegate.filter(filter);
        return this;
    }

    protected void render(@NotNull final HtmlFragmentBuilder builder) {
        delegate
            .projectId(plan.getReferenceToCurrent().projectId())
            .renderActivities(builder, generateQuery());
    }

    @NotNull
    public String getFilteredContentHtml(@NotNull String filter) {
        return delegate
            .filter(filter)
            .projectId(plan.getReferenceToCurrent().projectId())
            .getFilteredContentHtml(generateQuery());
    }

    /**
     * Example: plan P with items W1 and W2 and filter "x" gives "((plan.id:P) OR (workitem.id:W1)
     * OR (workitem.id:W2))", which appendFilteredPart then extends. The outer parentheses group
     * the OR chain as one term ahead of whatever appendFilteredPart adds. With an empty or blank
     * filter they are left out, and a plan with no items yields just "(plan.id:P)".
     */
    @NotNull
    private String generateQuery(){
        StringBuilder builder = new StringBuilder();
        final String template="(workitem.id:%s)";

        final Iterator<WorkItem> workItems=plan.items().iterator();
        final String filter=delegate.getFilter();
        if (!StringUtils.isEmptyTrimmed(filter)){
            builder.append('(');
        }
        final PlanReference planReference = plan.getReferenceToCurrent();
        builder.append(String.format("(plan.id:%s)", planReference.id()));

        while (workItems.hasNext()) {
            builder.append(" OR ");
            final WorkItemReference wiReference = workItems.next().getReferenceToCurrent();
            builder.append(String.format(template, wiReference.id()));
        }
        if (!StringUtils.isEmptyTrimmed(filter)){
            builder.append(')');
        }
        builder=delegate.appendFilteredPart(builder);
        return builder.toString();
    }
}
