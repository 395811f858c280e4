/*
 * Renders a plan's place in its hierarchy as HTML. The output has an optional green banner linking
 * to the plan's finished baseline, a line of ancestor links running from the root down, the plan
 * itself as the main label, and below it a table of its children with an optional create-child
 * control. render must run first, because it stores the context and PDF flag that localization(),
 * renderPlan and the banner rely on. The static renderAddButtonOrLabel overloads write the
 * create-child control as raw HTML with a top.createChildPlan onclick, escaping each argument
 * first for JavaScript and then for an HTML attribute.
 */
package com.cydevia.alm.server.api.model.rp.widget.plan;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.plan.internal.InternalPlan;
import com.cydevia.alm.shared.api.model.plan.internal.SharedPlanItem;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.api.utils.links.PlanLinkBuilder;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.portal.server.HTMLBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlanLabelRenderer {

    @NotNull
    private InternalPlan plan;
    /**
     * Optional template whose path and label are passed to the create-child call. When it is null,
     * both arguments are null.
     */
    private InternalPlan template;
    private boolean showAddButton;
    /**
     * Null until render assigns it, so localization() and the banner link cannot be used before
     * render.
     */
    private SharedContext context;
    private boolean isForPdf;

    public PlanLabelRenderer(@NotNull final InternalPlan plan, @Nullable final InternalPlan template, final boolean showAddButton) {
        this.plan = plan;
        this.template = template;
        this.showAddButton = showAddButton;
    }

    @NotNull
    private SharedLocalization localization() {
        return context.localization();
    }

    public void render(@NotNull final HtmlContentBuilder htmlBuilder, boolean isForPdf) {
        this.context = htmlBuilder.context();
        this.isForPdf = isForPdf;
        final HtmlTagBuilder containerDiv = htmlBuilder.tag().div();

        containerDiv.attributes()
                .className("cydevia-PlanLabelMacro-container");

        // The banner appears only for a finished plan that still has a finished snapshot, and only
        // when the plan's calculated revision, as a string, differs from the snapshot reference's
        // actualRevision. A null revision becomes "" for this comparison.
        if (plan.utils().isFinished()) {
            Plan planAtFinishedState = plan.utils().getFinishedPlan();
            if(planAtFinishedState != null) {
                final PlanReference targetPlanReference = planAtFinishedState.getReference();

                String revisionString="";
                final Long revision = plan.calculateRevision();
                if(revision != null){
                    revisionString = Long.toString(revision);
                }
                if (!revisionString.equals(targetPlanReference.actualRevision())) {
                    renderPlanFinishedDiv(containerDiv.append());
                }
            }
        }

        // Parents are rendered first because the returned flag decides whether the main row gets
        // an arrow cell and the children row a filler cell.
        final boolean hasSomeParents = renderParentsDiv(containerDiv.append());

        final HtmlTagBuilder table = containerDiv.append().tag().table();
        final HtmlTagBuilder mainRow = table.append().tag().tr();

        if (hasSomeParents) {
            renderArrowCell(mainRow);
        }
        final HtmlTagBuilder mainCell = mainRow.append().tag().td();
        mainCell.attributes().className("cydevia-PlanLabelMacro-mainLabel");
        renderPlan(mainCell.append(), plan, true);
        renderChildrenRow(table.append(), hasSomeParents);
    }

    /**
     * Reads the finished snapshot again and returns without output if there is none. The link
     * opens the snapshot's project and plan at its requestedRevision baseline. The text is a bold
     * part carrying the finish date, then a normal part and a dot, each in its own span.
     */
    private void renderPlanFinishedDiv(@NotNull final HtmlContentBuilder parentBuilder) {
        Plan planAtFinishedState = plan.utils().getFinishedPlan();
        if (planAtFinishedState == null) {
            return;
        }

        final PlanReference planRef = planAtFinishedState.getReference();
        final String requestedRevision = planRef.requestedRevision();
        final PlanLinkBuilder link = context.createPortalLink().baseline(requestedRevision).project(ObjectUtils.notNull(planRef.projectId())).plan(planRef.id());

        final HtmlTagBuilder anchor = parentBuilder.tag().a();
        anchor.attributes().href(link).style("text-decoration:none !important;");

        final HtmlTagBuilder planFinishedDiv = anchor.append().tag().div();
        planFinishedDiv.attributes().className("cydevia-PlanLabelMacro-planFinishedDivGreen");

        final String finishedOn = localization().formatDateAndTime(plan.fields().finishedOn().get());
        final String boldPart = localization().getString("macro.plan-label.planFinished.bold", finishedOn);
        final HtmlTagBuilder boldSpan = planFinishedDiv.append().tag().span();
        boldSpan.attributes().className("cydevia-PlanLabelMacro-planFinishedBoldSpan");
        boldSpan.append().text(boldPart + " ");

        final String normalPart = localization().getString("macro.plan-label.planFinished.normal");
        final HtmlTagBuilder normalSpan = planFinishedDiv.append().tag().span();
        normalSpan.attributes().className("cydevia-PlanLabelMacro-planFinishedNormalSpan");
        normalSpan.append().text(normalPart);

        final HtmlTagBuilder dotSpan = planFinishedDiv.append().tag().span();
        dotSpan.attributes().className("cydevia-PlanLabelMacro-planFinishedDotSpan");
        dotSpan.append().text(".");
    }

    private boolean renderParentsDiv(@NotNull final HtmlContentBuilder parentBuilder) {

        final HtmlTagBuilder parentsDiv = parentBuilder.tag().div();
        parentsDiv.attributes().className("cydevia-PlanLabelMacro-parents");
        return renderParents(parentsDiv.append());
    }

    /**
     * The row is left out only when there are no children and no add button. When parents exist,
     * an empty leading cell keeps the children under the main label's column instead of under the
     * arrow.
     */
    private void renderChildrenRow(@NotNull final HtmlContentBuilder builder, final boolean hasSomeParents) {
        final IterableWithSize<Plan> children = plan.children();
        if (children.isEmpty() && !showAddButton) {
            return;
        }

        final HtmlTagBuilder childrenRow = builder.tag().tr();
        if (hasSomeParents) {
            childrenRow.append().tag().td();
        }
        renderChildrenTable(childrenRow.append().tag().td().append(),children);
    }

    /**
     * A separator is placed between links but not before the first, and forget() is called on each
     * parent once it is rendered. Returns true when at least one resolvable ancestor exists.
     */
    private boolean renderParents(@NotNull final HtmlContentBuilder parentBuilder) {
        boolean first=true;
        final StrictListImpl<Plan> parents = getParents();
        for (final Plan parent:parents){
            if (first) {
                first = false;
            } else {
                renderParentsSeparator(parentBuilder);
            }
            renderPlan(parentBuilder, parent, false);
            parent.forget();
        }
        return !parents.isEmpty();
    }

    /**
     * One row holds an arrow cell and one cell containing each child link in iteration order,
     * followed by the create-child control when it is enabled.
     */
    private void renderChildrenTable(@NotNull final HtmlContentBuilder builder, @NotNull IterableWithSize<Plan> children) {
        final HtmlTagBuilder table = builder.tag().table();
        table.attributes().className("cydevia-PlanLabelMacro-childrenTable");
        final HtmlTagBuilder row = table.append().tag().tr();
        renderArrowCell(row);
        final HtmlTagBuilder childrenCell = row.append().tag().td();
        childrenCell.attributes().className("cydevia-PlanLabelMacro-children");
        final HtmlContentBuilder contentBuilder = childrenCell.append();
        for (Plan child:children) {
            renderPlan(contentBuilder, child, false);
            child.forget();
        }
        renderAddButtonOrLabel(contentBuilder);
    }

    private void renderAddButtonOrLabel(@NotNull final HtmlContentBuilder builder) {
        if (!showAddButton) {
            return;
        }

        // The parent path comes from getReference, while the template path comes from
        // getReferenceToCurrent.
        final PlanReference planReference = plan.getReference();
        final String childTemplatePath = template != null ? template.getReferenceToCurrent().toPath() : null;
        final String childTemplateLabel = template != null ? template.label() : null;

        renderAddButtonOrLabel(builder, ObjectUtils.notNull(planReference.projectId()), planReference.toPath(), childTemplatePath, childTemplateLabel, localization());
    }

    private void renderArrowCell(@NotNull final HtmlTagBuilder row) {
        final HtmlTagBuilder arrowCell = row.append().tag().td();
        arrowCell.attributes().className("cydevia-PlanLabelMacro-arrowCell");
        arrowCell.append().tag().img().attributes().src(HtmlLinkFactory.fromEncodedRelativeUrl("/cydevia/ria/images/arrow_up.gif"));
    }

    /**
     * Walks up from the plan's parent and inserts each one at index 0, so the list runs root
     * first: for C with parent B and grandparent A, the result is [A, B]. The walk stops at the
     * first null or unresolvable parent, so ancestors above that point are left out. For a root
     * plan the list is empty.
     */
    @NotNull
    private StrictListImpl<Plan> getParents() {
        final StrictListImpl<Plan> parents=new StrictListImpl<>();
        for (Plan parent = plan.fields().parent().get(); parent != null && !parent.isUnresolvable(); parent = parent.fields().parent().get()) {
            parents.add(0, parent);
        }
        return parents;
    }

    private void renderParentsSeparator(@NotNull final HtmlContentBuilder builder) {
        builder.tag().i().attributes().className("fa fa-chevron-right cydevia-PlanLabelMacro-parentsSeparator");
    }

    /**
     * Each plan passed here, parents and children included, is cast to InternalPlan, so any other
     * Plan implementation throws ClassCastException. Only the main plan gets the main anchor
     * class, every anchor targets _top, and a space follows each link to separate neighbours.
     */
    private void renderPlan(@NotNull final HtmlContentBuilder builder, @NotNull final Plan plan, boolean main) {
        SharedPlanItem planItem = ((InternalPlan)plan).asSharedItem();
        final HtmlTagBuilder anchor = appendAnchor(builder, planItem.getReference());
        anchor.attributes().className(main ? "cydevia-PlanLabelMacro-mainAnchor" : "cydevia-PlanLabelMacro-anchor").style("font-size:1em;").target("_top");
        if (isForPdf) {
            planItem.renderForPDF(anchor.append());
        } else {
            planItem.render(anchor.append());
        }

        builder.text(" ");
    }


    public static void renderAddButtonOrLabel(@NotNull final HtmlContentBuilder builder, @NotNull final String projectId, @Nullable final String parentPlanPath,
                                              @Nullable final String childTemplatePath, @Nullable final String childTemplateLabel, @NotNull final SharedLocalization localization) {
        renderAddButtonOrLabel(builder, projectId, parentPlanPath, childTemplatePath, childTemplateLabel, localization, null);
    }

    /**
     * With label null the control is an image; otherwise it is a span showing the label. Example:
     * projectId "p1", parent path "plan1" and no template give onclick="top.createChildPlan('p1',
     * 'plan1',null,null)".
     */
    public static void renderAddButtonOrLabel(@NotNull final HtmlContentBuilder builder, @NotNull final String projectId, @Nullable final String parentPlanPath,
                                              @Nullable final String childTemplatePath, @Nullable final String childTemplateLabel, @NotNull final SharedLocalization localization,
                                              @Nullable String label) {
        final StringBuilder html = new StringBuilder();
        final String title = localization.getString("macro.plan-label.createChild.tooltip");
        if (label == null) {
            html.append("<img src=\"/cydevia/ria/images/actions/create_link.gif\" class=\"cydevia-PlanLabelMacro-createChild\" title=\"" + title + "\"");
        } else {
            html.append("<span  title=\"" + title + "\"");
        }

        html.append(" onclick=\"top.createChildPlan(" + escapeForAttribute(projectId) + ", " + escapeForAttribute(parentPlanPath));

        // A null template path sends null for both template arguments, even if a template label is
        // present.
        if (childTemplatePath == null) {
            html.append(",null,null");
        } else {
            html.append("," + escapeForAttribute(childTemplatePath));
            html.append("," + escapeForAttribute(childTemplateLabel));
        }
        if (label == null) {
            html.append(")\" />");
        } else {
            html.append(")\" > " + label + " </span>");
        }
        final String html2add = html.toString();
        builder.html(html2add);
    }

    /**
     * Null becomes the bare JavaScript literal null. Any other value is JavaScript-escaped, then
     * attribute-escaped, then wrapped in single quotes so it forms a string literal inside the
     * onclick attribute.
     */
    @NotNull
    private static String escapeForAttribute(@Nullable String path) {
        return  path != null ? ("'" + new HTMLBuilder().escapeForAttribute(escapeForJsString(path)) + "'") : "null";
    }

    @NotNull
    private static String escapeForJsString(@NotNull String value) {
        final StringBuilder result = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == ' ' || c == '/' || c == '-' || c == '_' || c == '.' || c == ':') {
                result.append(c);
            } else {
                result.append(String.format("\\u%04x", (int) c));
            }
        }
        return result.toString();
    }

    /**
     * Only the href is set here; callers add the class, style and target.
     */
    @NotNull
    public static HtmlTagBuilder appendAnchor(@NotNull final HtmlContentBuilder builder, @NotNull final PlanReference reference) {
        final HtmlTagBuilder anchor = builder.tag().a();
        anchor.attributes().href(reference.createLink(builder.context()));
        return anchor;
    }

}
