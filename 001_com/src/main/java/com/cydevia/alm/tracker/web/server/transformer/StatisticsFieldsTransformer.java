/*
 * Supplies plan statistics fields for a client object. The total, done and remaining work fields
 * are copied as text from the plan's statistics. The progress field is rendered as an HTML table
 * of up to three percentage-width cells. isApplicable tells callers which field ids transform
 * handles. The constructor reads the statistics from the plan once, and renderProgress can also
 * write the bar into a builder supplied by the caller.
 */
package com.cydevia.alm.tracker.web.server.transformer;

import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.IPlanStatistics;
import com.cydevia.alm.ui.shared.HTMLValue;
import com.cydevia.portal.shared.IJSUIObject;

import org.jetbrains.annotations.NotNull;

public class StatisticsFieldsTransformer {    
    
    @NotNull
    private static final UiContext uiContext = ServerUiContext.getInstance();

    @NotNull
    private final IPlanStatistics statistics;
    @NotNull
    private final IPlan plan;
    
    /**
     * Matches exactly the four ids that transform distinguishes.
     */
    public static boolean isApplicable(@NotNull String fieldId) {
        if ("_totalWork".equals(fieldId)
            || "_doneWork".equals(fieldId)
            || "_remainingWork".equals(fieldId)
            || "_progress".equals(fieldId))
            return true;
        return false;
    }

    public StatisticsFieldsTransformer(@NotNull IPlan plan) {
        this.plan = plan;
        this.statistics = plan.getStatistics();
    }
    
    public void transform(@NotNull IJSUIObject jsObject, @NotNull String fieldId) {
        if ("_progress".equals(fieldId)) {
            transformProgress(jsObject, fieldId);
            return ;
        }
        // An id other than the three work fields leaves value null, and null is then stored on the
        // object.
        String value = null;
        if ("_totalWork".equals(fieldId))
            value = statistics.plannedAsString();
        else if ("_doneWork".equals(fieldId))
            value = statistics.doneAsString();
        else if ("_remainingWork".equals(fieldId))
            value = statistics.todoAsString();
        jsObject.setValue(fieldId, value);
    }
    
    private void transformProgress(@NotNull IJSUIObject jsObject, @NotNull String fieldId) {
        // The bar is built in its own GWT HTML builder. finished() is called on the fragment
        // before the builder is turned into the string stored as an HTMLValue.
        HtmlBuilder html = uiContext.createHtmlBuilderFor().gwt();
        HtmlFragmentBuilder builder = html.appendFragment();
        renderProgress(builder);
        builder.finished();
        jsObject.setValue(fieldId, new HTMLValue(html.toString().toString()));
    }

    public void renderProgress(@NotNull HtmlContentBuilder builder) {
        // Plans with no items, not yet started, with zero planned work, or already finished get no
        // markup. The planned check also keeps total non-zero for the divisions in
        // buildProgressWidgetContent.
        if (!plan.getItems().isEmpty() && plan.wasStarted() && notZero(statistics.planned()) && !plan.isFinished()) {
            buildProgressWidgetContent(builder);
        }
    }
    
    private void buildProgressWidgetContent(@NotNull HtmlContentBuilder parent) {
        final float total = statistics.planned();
        // The first cell is the part of planned work that is both done and expected. The second
        // cell is the gap between done and ideal. The third cell is the rest. Example: planned 10,
        // done 4, ideal 6 gives first 40, diff -2, second 20, third 40.
        final float first = (Math.min(statistics.done(), statistics.idealProgress()) / total) * 100;
        final float diff = statistics.done() - statistics.idealProgress();
        final float second = (Math.abs(diff) / total) * 100;
        final float third = 100f - first - second;

        HtmlTagBuilder table = parent.tag().table();
        table.attributes()
            .title(getTooltip())
            .style("width:96%; height:16px; margin:2px 2%; border-collapse:collapse;");

        addCell(table, first, "cydevia-PlanProgressMacro-leftProgressBar");
        // A positive diff means done work is ahead of the ideal progress, so the middle cell uses
        // the outpaced class.
        addCell(table, second, diff > 0 ? "cydevia-PlanProgressMacro-centerProgressBarOutpaced" : "cydevia-PlanProgressMacro-centerProgressBar");
        addCell(table, third, "cydevia-PlanProgressMacro-rightProgressBar");
    }

    private void addCell(@NotNull HtmlTagBuilder table, float width, @NotNull String cssClassName) {
        // Cells whose width rounds to zero are left out, so a plan exactly on schedule gets two
        // cells.
        if (notZero(width)) {
            HtmlTagBuilder td = table.append().tag().td();
            td.attributes()
                .width(width + "%")
                .style("font-size: 0px;")
                .className(cssClassName);
            td.append().nbsp();
        }
    }

    @NotNull
    private String getTooltip() {
        return uiContext.localization().getString("plan.table.progress.tooltip",
                statistics.doneAsString(),
                statistics.idealProgressAsString());
    }
    
    /**
     * Compares against a small tolerance, not exact zero, because widths come from float
     * arithmetic.
     */
    private static boolean notZero(float value) {
        if (Math.abs(value) > 0.00001)
            return true;
        return false;
    }
}
