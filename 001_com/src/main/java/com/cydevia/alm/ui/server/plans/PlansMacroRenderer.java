/*
 * Renders a list of plans as an HTML timeline table for a wiki macro. render first rejects a list
 * holding anything other than IPlan objects, returning a localized error span instead of a table.
 * Otherwise it opens the table and has the row generators append one row per resolvable plan, then
 * a placeholder row when none resolve, then optionally an add-plan row. The row generators write
 * into the plansTable field and read createButton and childTemplate, all of which render sets, so
 * they only work inside a render call. Each row pairs a left cell of circle and connecting-line
 * figures with a right cell holding the content.
 */
package com.cydevia.alm.ui.server.plans;

import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.server.api.model.plan.ProxyPlan;
import com.cydevia.alm.server.api.model.rp.widget.plan.PlanLabelRenderer;
import com.cydevia.alm.server.api.model.rp.widget.plan.PlanProgressRenderer;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.plan.internal.SharedPlanItem;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.ui.server.wiki.macro.impl.DelegateMacroContext;
import com.cydevia.alm.ui.server.wiki.macro.impl.PlainMacroImpl;
import com.cydevia.alm.ui.server.wiki.plan.progress.PlanProgressMacro;
import com.cydevia.portal.shared.navigation.FontIcon;
import com.cydevia.portal.shared.wiki.SharedMacroContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlansMacroRenderer {

    @NotNull
    private final HtmlFragmentBuilder htmlBuilder;
    /**
     * Table opened by render; every generate method appends its tr here, so it stays null until
     * render has passed the type check.
     */
    private HtmlTagBuilder            plansTable;
    @NotNull
    private final DelegateMacroContext macroContext;
    /**
     * Copied from render's argument; it decides whether the last row's connecting line is drawn
     * short or hidden.
     */
    private boolean                    createButton;
    /**
     * Template path for new child plans, copied from render; null makes the add row use the
     * generic localized plan label.
     */
    private String                     childTemplate;

    public PlansMacroRenderer(@NotNull SharedMacroContext sharedMacroContext) {
        UiContext context = ServerUiContext.getInstance();
        // Frame-scoped fragment builder; every tag this instance creates goes into it, and render
        // returns its text.
        htmlBuilder = context.createHtmlFragmentBuilderFor().forFrame();
        macroContext = new DelegateMacroContext(sharedMacroContext);
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public String render(@NotNull List<IPlan> plans, boolean createButton, @Nullable String childTemplate, @Nullable String parentPlanPath) {
        this.createButton = createButton;
        this.childTemplate = childTemplate;
        // Any element that is not an IPlan, null elements included, turns the whole output into a
        // single error span with no table. An empty list passes and leads to the no-plans row.
        if (!areOnlyValidTypes(plans)) {
            HtmlTagBuilder errorSpan = htmlBuilder.tag().span();
            errorSpan.attributes().className("cydevia-PlansMacro-errorInvalidPlans");
            errorSpan.append().text(macroContext.getUiContext().localization().getString("macro.plans.errorInvalidPlanObject"));
            errorSpan.finished();
            return htmlBuilder.toString().toString();
        }

        plansTable = htmlBuilder.tag().table();
        plansTable.attributes().className("cydevia-PlansMacro-plansTable");

        // Unresolvable plans are skipped without any row, so this flag is needed to know whether
        // the placeholder row must be added.
        boolean anyValidPlans = false;
        int plansAmount = plans.size();
        for (int i = 0; i < plansAmount; ++i) {
            // isLast is based on the position in the full input list, unresolvable plans included.
            // For three plans only index 2 is last, so if that plan is unresolvable no rendered
            // row is treated as last.
            boolean isLast = i == plansAmount - 1;
            IPlan plan = plans.get(i);

            if (!plan.isUnresolvable()) {
                generatePlanRow(plan, isLast);
                anyValidPlans = true;
            }
        }
        if (!anyValidPlans) {
            generateNoPlansRow();
        }

        // The add row is appended only when a project id is known, even if createButton is set.
        String projectId = macroContext.getProjectId();
        if (createButton && projectId != null) {
            generateAddPlanRow(projectId, parentPlanPath);
        }
        plansTable.finished();
        return htmlBuilder.toString();
    }

    /**
     * Placeholder row built with the same left/right cell layout as a plan row so the figures line
     * up; its line is short when the add button is requested and hidden otherwise.
     */
    private void generateNoPlansRow() {
        HtmlTagBuilder planRow = plansTable.append().tag().tr();
        HtmlTagBuilder leftCell = planRow.append().tag().td();
        leftCell.attributes().className("cydevia-PlansMacro-leftCell");
        HtmlTagBuilder figuresContainer = leftCell.append().tag().div();
        figuresContainer.attributes().className("cydevia-PlansMacro-figuresContainer");
        HtmlTagBuilder smallCirle = figuresContainer.append().tag().div();
        smallCirle.attributes().className("cydevia-PlansMacro-smallCirle");
        HtmlTagBuilder verticalLine = figuresContainer.append().tag().div();
        verticalLine.attributes().className(createButton ? "cydevia-PlansMacro-verticalLineShort" : "displayNone");

        HtmlTagBuilder rightCell = planRow.append().tag().td();
        rightCell.attributes().className("cydevia-PlansMacro-rightCell");

        HtmlTagBuilder contentTable = rightCell.append().tag().table();
        contentTable.attributes().className("cydevia-PlansMacro-contentTable");

        HtmlTagBuilder contentRow = contentTable.append().tag().tr();
        contentRow.attributes().className("cydevia-PlansMacro-contentRow");
        HtmlTagBuilder planNameCell = contentRow.append().tag().td();
        planNameCell.attributes().className("cydevia-PlansMacro-planNameCell");
        HtmlTagBuilder planNameDiv = planNameCell.append().tag().div();
        planNameDiv.attributes().className("cydevia-PlansMacro-planNameDiv");
        HtmlTagBuilder noPlansSpan = planNameDiv.append().tag().span();
        noPlansSpan.attributes().className("cydevia-PlansMacro-noPlansSpan");
        noPlansSpan.append().text(macroContext.getUiContext().localization().getString("macro.plans.noPlans"));
    }

    @NotNull
    private HtmlTagBuilder generatePlanRow(@NotNull IPlan plan, boolean isLast) {
        //        | leftCell      | rightCell
        //       _v_             __v__
        //      /   \           /     \
        // |  figuresContainer | contentTable    |
        // | --------------------------------- <- planRow
        // | smallCirle        | contentRow       |
        // | verticalLine      |planNameCell|progressBarCell|

        HtmlTagBuilder planRow = plansTable.append().tag().tr();
        HtmlTagBuilder leftCell = planRow.append().tag().td();
        leftCell.attributes().className("cydevia-PlansMacro-leftCell");
        HtmlTagBuilder figuresContainer = leftCell.append().tag().div();
        figuresContainer.attributes().className("cydevia-PlansMacro-figuresContainer");

        HtmlTagBuilder smallCirle = figuresContainer.append().tag().div();
        smallCirle.attributes().className("cydevia-PlansMacro-smallCirle");

        HtmlTagBuilder verticalLine = figuresContainer.append().tag().div();
        // The final row ends the timeline: a short line leads into the add row when the button is
        // requested, otherwise the line is hidden. Every earlier row gets a full line reaching the
        // next circle.
        if (isLast) {
            verticalLine.attributes().className(createButton ? "cydevia-PlansMacro-verticalLineShort" : "displayNone");
        } else {
            verticalLine.attributes().className("cydevia-PlansMacro-verticalLine");
        }

        HtmlTagBuilder rightCell = planRow.append().tag().td();
        rightCell.attributes().className("cydevia-PlansMacro-rightCell");
        HtmlTagBuilder contentTable = rightCell.append().tag().table();
        contentTable.attributes().className("cydevia-PlansMacro-contentTable");
        HtmlTagBuilder contentRow = contentTable.append().tag().tr();
        contentRow.attributes().className("cydevia-PlansMacro-contentRow");
        HtmlTagBuilder planNameCell = contentRow.append().tag().td();
        planNameCell.attributes().className("cydevia-PlansMacro-planNameCell");
        HtmlTagBuilder planNameDiv = planNameCell.append().tag().div();

        // The old-API plan is wrapped through a read-only transaction to get the shared item that
        // supplies the link reference and the label rendering.
        SharedPlanItem planItem = new ProxyPlan(plan, new ReadOnlyTransactionImpl()).asSharedItem();
        HtmlTagBuilder anchor = PlanLabelRenderer.appendAnchor(planNameDiv.append(), planItem.getReference());

        anchor.attributes().style("font-size:1em; color:#0F4B8F !important;").target("_top");
        // PDF output uses the PDF-specific label rendering; other output renders the label with a
        // large font icon.
        if (macroContext.isInPdfMode()) {
            planItem.renderForPDF(anchor.append());
        } else {
            planItem.render(anchor.append(), FontIcon.Size.Large);
        }
        planNameDiv.append().text(" ");

        HtmlTagBuilder progressBarCell = contentRow.append().tag().td();
        progressBarCell.attributes().className("cydevia-PlansMacro-progressBarCell");

        Map<String, String> planProgressParams = new HashMap<>();
        // The progress macro takes its plan parameter as projectId/id; for example project proj
        // and plan P1 give "proj/P1".
        planProgressParams.put("plan", plan.getProjectId() + "/" + plan.getId());
        PlanProgressMacro planProgressMacro = new PlanProgressMacro(macroContext, new PlainMacroImpl("", planProgressParams), PlanProgressRenderer.ProgressBarSize.SMALL);
        // An empty validation list means the progress macro can render. Finished plans get the
        // struck-through name class and no progress bar; open plans get the normal class and the
        // bar. On validation errors the name div gets no class and the cell shows a localized
        // error text instead.
        if (planProgressMacro.validate().isEmpty()) {
            if (plan.isFinished()) {
                planNameDiv.attributes().className("cydevia-PlansMacro-planNameDivStriked");
            } else {
                planNameDiv.attributes().className("cydevia-PlansMacro-planNameDiv");
                planProgressMacro.render(progressBarCell.append());
            }
        } else {
            HtmlTagBuilder errorDiv = progressBarCell.append().tag().div();
            errorDiv.attributes().className("cydevia-PlansMacro-errorDiv");
            errorDiv.append().text(macroContext.getUiContext().localization().getString("macro.plans.errorProgressBar"));
        }
        // Called only after every read of the plan for this row is done.
        plan.forget();
        // render does not use the returned row.
        return planRow;
    }

    private void generateAddPlanRow(@NotNull String projectId, @Nullable String parentPlanPath) {

        HtmlTagBuilder planRow = plansTable.append().tag().tr();
        HtmlTagBuilder leftCell = planRow.append().tag().td();
        leftCell.attributes().className("cydevia-PlansMacro-leftCell");
        HtmlTagBuilder figuresContainer = leftCell.append().tag().div();
        figuresContainer.attributes().className("cydevia-PlansMacro-figuresContainer");

        HtmlTagBuilder smallPlus = figuresContainer.append().tag().div();
        smallPlus.attributes().className("cydevia-PlansMacro-smallPlus");

        // Without a child template the label is the generic localized plan term; with one, it is
        // the label of the template plan resolved from its path through a read-only transaction.
        String childTemplateLabel = null;
        if (childTemplate == null) {
            childTemplateLabel = macroContext.getUiContext().localization().getString("definition.plan");
        } else {
            PlanReference childTemplateReference = PlanReference.fromPath(childTemplate);
            childTemplateLabel = childTemplateReference.getOriginal(new ReadOnlyTransactionImpl()).label();
        }
        // The add button or label is rendered twice: here inside the plus figure, and again in the
        // right cell with the localized new-item text.
        PlanLabelRenderer.renderAddButtonOrLabel(smallPlus.append(), projectId, parentPlanPath, childTemplate, childTemplateLabel,
                macroContext.getUiContext().localization());

        HtmlTagBuilder rightCell = planRow.append().tag().td();
        rightCell.attributes().className("cydevia-PlansMacro-rightCell");
        HtmlTagBuilder planNewTable = rightCell.append().tag().table();
        planNewTable.attributes().className("cydevia-PlansMacro-planNewTable");
        HtmlTagBuilder planNewDiv = planNewTable.append().tag().td().append().tag().div();
        HtmlContentBuilder planNewDivBuilder = planNewDiv.append();

        // The new-item message is formatted with the template label as its single argument.
        String newChildTemplateLabel = macroContext.getUiContext().localization().getString("macro.plans.newItem", new String[] { childTemplateLabel });
        PlanLabelRenderer.renderAddButtonOrLabel(planNewDivBuilder, projectId, parentPlanPath, childTemplate, childTemplateLabel,
                macroContext.getUiContext().localization(), newChildTemplateLabel);
    }

    /**
     * Takes a raw list so each element is checked at runtime; returns true for an empty list and
     * false at the first element that is not an IPlan, nulls included.
     */
    private boolean areOnlyValidTypes(@SuppressWarnings("rawtypes") List plans) {
        for (Object plan : plans) {
            if (!(plan instanceof IPlan)) {
                return false;
            }
        }
        return true;
    }

}
