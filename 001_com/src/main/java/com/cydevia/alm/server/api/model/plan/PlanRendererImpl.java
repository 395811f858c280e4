/*
 * Renders a plan as an HTML label. When the plan can be read, the label is a decorated label with
 * an optional link, an optional revision/baseline icon and colored chart icon, then the label text
 * and optionally the due date. Otherwise a not-accessible marker for the current plan reference is
 * rendered. The visible text and the tooltip are built in the same pass, so both carry the same
 * label and date text. withDueDate toggles the date part and returns this, so it can be chained
 * before htmlTo.
 */
package com.cydevia.alm.server.api.model.plan;

import com.cydevia.alm.server.api.model.ModelObjectRenderer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.fields.DateOnlyField;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.plan.PlanRenderer;
import com.cydevia.alm.shared.api.utils.html.HtmlAttributesBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class PlanRendererImpl extends ModelObjectRenderer<PlanRenderer> implements PlanRenderer {

    @NotNull
    private final Plan plan;
    /**
     * The due date is shown unless this is turned off, and the no-argument withDueDate() sets it
     * back to true.
     */
    private boolean withDueDate = true;

    public PlanRendererImpl(@NotNull UiContext context, @NotNull Plan plan) {
        super(context, plan.getReference().requestedRevision());
        this.plan = plan;
    }

    @Override
    public void htmlTo(@NotNull HtmlContentBuilder builder) {
        // An unreadable plan goes through appendNotAccessible with the reference to the current
        // plan, not the revision-specific reference used for links.
        if (((ModelObject) plan).can().read()) {
            HtmlDecoratedLabelBuilder labelBuilder = builder.decoratedLabel();

            if (withLinks) {
                labelBuilder.link(plan.getReference().createLink(context), inNewWindow);
            }

            if (withIcon) {
                appendRevisionAndBaselineIcon(labelBuilder);

                HtmlTagBuilder i = labelBuilder.append().tag().i();
                HtmlAttributesBuilder iconAttributes = i.attributes();
                iconAttributes.className("fa fa-bar-chart-o cydevia-font-icon-relative");
                // The icon color is taken from the plan's decoration color and inlined as a CSS
                // color style.
                iconAttributes.style("color: " + plan.decorationColor());
                i.finished();
            }

            // The tooltip is set only after the content is appended, because buildContent returns
            // the plain text it wrote.
            String tooltip = buildContent(labelBuilder.append());
            labelBuilder.tooltip(tooltip);
        } else {
            appendNotAccessible(builder, plan.getReferenceToCurrent());
        }
    }

    @NotNull
    private String buildContent(@NotNull HtmlContentBuilder builder) {
        StringBuilder tooltip = new StringBuilder();

        // For a finished plan the builder is replaced by one that appends inside a line-through
        // span, so both the label and the date appear struck through.
        if (plan.utils().isFinished()) {
            HtmlTagBuilder span = builder.tag().span();
            span.attributes().style("text-decoration: line-through;");
            builder = span.append();
        }
        String label = plan.label();
        builder.text(label);
        tooltip.append(label);

        DateOnlyField date = plan.fields().dueDate();
        // The date part needs three things: the flag on, a value the caller may read (getIfCan not
        // null), and a non-blank string form. For example, label "Sprint 3" with a due date gives
        // "Sprint 3 (date)" in both outputs; the HTML uses the date renderer while the tooltip
        // uses asString().
        if (withDueDate && date.getIfCan() != null) {
            String dateString = date.asString();
            if (!StringUtils.isEmptyTrimmed(dateString)) {
                // can read
                builder.text(" (");
                tooltip.append(" (");
                date.render().htmlTo(builder);
                tooltip.append(dateString);
                builder.text(")");
                tooltip.append(")");
            }
        }

        return tooltip.toString();
    }

    @NotNull
    @Override
    public PlanRenderer withDueDate(boolean value) {
        withDueDate = value;
        return this;
    }

    @NotNull
    @Override
    public PlanRenderer withDueDate() {
        return withDueDate(true);
    }
}
