/*
 * Renders a plan's progress as nested HTML tables: a row with the done label, a bar row, and a row
 * with the ideal-progress label. Each render overload stores the localization (the fragment
 * overload also stores the PDF flag) and then calls buildProgressWidgetContent. That method turns
 * the plan's statistics into percentages held in calculated, builds labelManager, and appends the
 * three rows to mainTBody. Each row builder first points the shared trInner at a fresh inner row,
 * and the cell builders then append to it, so that order must hold. Every class name passes
 * through assignCSSClass, which adds a prefix chosen by the bar size.
 */
package com.cydevia.alm.server.api.model.rp.widget.plan;

import com.cydevia.alm.shared.api.model.plan.PlanStatistics;
import com.cydevia.alm.shared.api.model.plan.internal.InternalPlan;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.html.HtmlAttributesBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlanProgressRenderer {

    /**
     * Passed through assignCSSClass like any other class name, so it also gets the size-dependent
     * prefix.
     */
    private static final String DISPLAY_NONE = "displayNone";

    /**
     * Per-row behaviour of the two info rows: getValue gives the left spacer width in percent,
     * getComplement the right spacer width, getClassName the label div class and getLabelText the
     * localized label.
     */
    enum InfoRowType {

        IDEAL {

            @Override
            public float getValue(@NotNull CalculatedStatistics calculated) {
                return calculated.idealProgress;
            }

            @Override
            @NotNull
            public String getLabelText(@NotNull SharedLocalization sharedLocalization, @NotNull String value) {
                return sharedLocalization.getString("macro.plan-progress.idealProgress", new String[]{value});
            }

            @Override
            @NotNull
            public String getClassName(@NotNull CalculatedStatistics calculated, @NotNull ProgressBarSize progressBarSize, boolean areAnyItemsPlanned) {
                // The ideal label is always hidden on small bars, whatever the other inputs are.
                if (progressBarSize.equals(ProgressBarSize.SMALL)) {
                    return DISPLAY_NONE;
                }

                if (areAnyItemsPlanned) {
                    // Green when done is at or ahead of ideal, red when it lags behind.
                    return calculated.isProgressOutpaced() ? "infoDivGreen" : "infoDivRed";
                } else {
                    return DISPLAY_NONE;
                }
            }

            @Override
            public float getComplement(@NotNull CalculatedStatistics calculated) {
                // Example: ideal 30 gives a right spacer of 70%, so the label sits at the 30%
                // mark.
                return 100 - calculated.idealProgress;
            }

        },
        DONE {

            @Override
            public float getValue(@NotNull CalculatedStatistics calculated) {
                return calculated.doneProgress;
            }

            @Override
            @NotNull
            public String getLabelText(@NotNull SharedLocalization sharedLocalization, @NotNull String value) {
                return sharedLocalization.getString("macro.plan-progress.doneProgress", new String[]{value});
            }

            @Override
            @NotNull
            public String getClassName(@NotNull CalculatedStatistics calculated, @NotNull ProgressBarSize progressBarSize, boolean areAnyItemsPlanned) {
                // Unlike IDEAL, the bar size is ignored here, so the done label also shows on
                // small bars.
                if (areAnyItemsPlanned) {
                    return "infoDivGreen";
                } else {
                    return DISPLAY_NONE;
                }
            }

            @Override
            public float getComplement(@NotNull CalculatedStatistics calculated) {
                return 100 - calculated.doneProgress;
            }

        };

        public abstract float getValue(@NotNull CalculatedStatistics calculated);

        @NotNull
        public abstract String getClassName(@NotNull CalculatedStatistics calculated, @NotNull ProgressBarSize progressBarSize, boolean areAnyItemsPlanned);

        @NotNull
        public abstract String getLabelText(@NotNull SharedLocalization sharedLocalization, @NotNull String value);

        public abstract float getComplement(@NotNull CalculatedStatistics calculated);

    }

    /**
     * Chooses the CSS prefix for a base class name, so one markup structure can be styled by
     * either stylesheet.
     */
    public enum ProgressBarSize {
        NORMAL {
            @Override
            @NotNull
            public String getClassName(@NotNull String classNameBase) {
                return new StringBuilder().append("cydevia-PlanProgressMacro-").append(classNameBase).toString();
            }
        },
        SMALL {
            @Override
            @NotNull
            public String getClassName(@NotNull String classNameBase) {
                // Only names in smallProgressBarClasses switch prefix; for example "mainTable"
                // becomes "cydevia-PlansMacro-mainTable", while "rightCell" stays
                // "cydevia-PlanProgressMacro-rightCell".
                return new StringBuilder().append(smallProgressBarClasses.contains(classNameBase) ? "cydevia-PlansMacro-" : "cydevia-PlanProgressMacro-")
                        .append(classNameBase).toString();
            }
        };

        @NotNull
        public abstract String getClassName(@NotNull String classNameBase);
    }

    /**
     * This set contains the css classes used in the small progress bar, the classes are shared with plan table macro.
     */
    private static final Set<String> smallProgressBarClasses = new HashSet<String>(Arrays
            .asList(new String[]{
                    "mainTable",
                    "leftProgressBar",
                    "centerProgressBar",
                    "centerProgressBarOutpaced",
                    "rightProgressBar",
                    "leftCellGrey",
                    "progressBarDiv",
                    "infoDivGreen",
                    "infoDoneDiv",
                    "infoIdealDiv",
                    "arrowTopLeft",
                    "arrowTopRight",
                    "centerProgressBar"
            }));

    /**
     * Row that receives cells; buildBarRowMainElements and buildInfoRowMainElements reassign it,
     * and the part builders append into whatever it currently holds.
     */
    private HtmlTagBuilder trInner;
    private HtmlTagBuilder mainTBody;
    /**
     * Created anew by buildProgressWidgetContent on each render.
     */
    private CalculatedStatistics calculated;
    private LabelManager labelManager;
    /**
     * Must be set before LabelManager is constructed, because its constructor reads it.
     */
    private SharedLocalization localization;

    @NotNull
    private final InternalPlan plan;

    @NotNull
    private final ProgressBarSize progressBarSize;
    private final boolean showIdealProgress;
    private final boolean showLabel;
    private final String width;
    @NotNull
    private final PlanStatistics statistics;
    /**
     * Only the fragment overload of render sets this, and the value stays on the instance for
     * later calls.
     */
    private boolean isPdf = false;

    public PlanProgressRenderer(@NotNull InternalPlan plan,
                                ProgressBarSize progressBarSize,
                                boolean showIdealProgress,
                                boolean showLabel,
                                @Nullable String width
    ) {
        this.plan = plan;
        this.progressBarSize = progressBarSize;
        this.showIdealProgress = showIdealProgress;
        this.showLabel = showLabel;
        this.width = width;
        // Statistics are read once here; each render computes its percentages from this snapshot.
        this.statistics = plan.statistics();
    }

    public void render(@NotNull HtmlContentBuilder builder) {
        localization = builder.context().localization();

        buildProgressWidgetContent(builder.tag().div());
    }

    public void render(@NotNull HtmlFragmentBuilder builder, boolean isPdf) {
        this.isPdf = isPdf;

        localization = builder.context().localization();

        buildProgressWidgetContent(builder.tag().div());
    }

    private void buildProgressWidgetContent(@NotNull HtmlTagBuilder mainMacroDiv) {
        // Percentages relative to planned: planned 40, done 10 and ideal 20 give done 25 and ideal
        // 50.
        float total = statistics.planned();
        float doneProgress = statistics.done() / total * 100;
        float idealProgress = statistics.idealProgress() / total * 100;

        // A float 0/0, such as nothing planned and nothing done, yields NaN, which would otherwise
        // end up in the width styles.
        if (Float.isNaN(doneProgress)) {
            doneProgress = 0;
        }

        if (Float.isNaN(idealProgress)) {
            idealProgress = 0;
        }

        calculated = new CalculatedStatistics(doneProgress, idealProgress);
        labelManager = new LabelManager();

        HtmlTagBuilder table = setWidthAndCreateTable(mainMacroDiv);
        assignCSSClass(table, "mainTable");

        mainTBody = table.append().tag().tbody();

        // Rows are appended in this order, so the done label sits above the bar and the ideal
        // label below it.
        generateInfoRow(InfoRowType.DONE);
        generateBarRow();
        generateInfoRow(InfoRowType.IDEAL);
    }

    @NotNull
    private HtmlTagBuilder setWidthAndCreateTable(@NotNull HtmlTagBuilder mainMacroDiv) {
        // With a width and not PDF, the width goes on a wrapper div; in PDF it goes on the table
        // itself; with no width, a plain table is used.
        boolean relativeDivCase = width != null && !isPdf;
        assignCSSClass(mainMacroDiv, relativeDivCase ? "mainRelativeDiv" : "mainDiv");

        if (relativeDivCase) {
            HtmlTagBuilder content = mainMacroDiv.append().tag().div();
            content.attributes().style(new StringBuilder().append("width:").append(width).append(";").toString());
            return content.append().tag().table();
        }

        if (width != null) {
            HtmlTagBuilder table = mainMacroDiv.append().tag().table();
            table.attributes().style(new StringBuilder().append("align: center; width: ").append(width).append(";").toString());
            return table;
        }

        return mainMacroDiv.append().tag().table();
    }

    /**
     * The bar row is split into left (minimum), center (difference) and right (rest) segments. For
     * done 25 and ideal 50 that is 25%, 25% and 50%, which sum to 100.
     */
    private void generateBarRow() {
        trInner = buildBarRowMainElements();
        buildBarLeftPart();
        buildBarCenterPart();
        buildBarRightPart();
    }

    private void buildBarRightPart() {
        // The rest is zero once done or ideal reaches 100, and then the right cell is left out.
        if (isRestOfBarPositive()) {
            HtmlTagBuilder tdInnerRight = trInner.append().tag().td();
            assignCSSClass(tdInnerRight, "rightProgressBar").style(new StringBuilder().append("width:").append(calculated.getRestOfBar()).append("%;").toString());
        }
    }

    private void buildBarLeftPart() {
        // Omitted when done is zero; its width is the smaller of done and ideal, not done itself.
        if (isDoneProgressPositive()) {
            HtmlTagBuilder tdInnerLeft = trInner.append().tag().td();
            assignCSSClass(tdInnerLeft, "leftProgressBar").style(new StringBuilder().append("width:").append(calculated.getMinimum()).append("%;").toString());
        }
    }

    private void buildBarCenterPart() {
        boolean isProgressOutpaced = calculated.isProgressOutpaced();
        // The center cell and its arrows exist only when done or ideal is nonzero.
        if (areAnyItemsPlanned()) {
            HtmlTagBuilder tdInnerCenter = trInner.append().tag().td();
            tdInnerCenter.attributes().style(new StringBuilder().append("width:").append(calculated.getDifference()).append("%;").toString());
            HtmlTagBuilder relativeDiv = tdInnerCenter.append().tag().div();
            assignCSSClass(relativeDiv, "relativeDivContainer");

            HtmlTagBuilder arrowTopDiv = relativeDiv.append().tag().div();
            assignCSSClass(arrowTopDiv, isProgressOutpaced ? "arrowTopRight" : "arrowTopLeft");
            HtmlTagBuilder arrowBottomDiv = relativeDiv.append().tag().div();

            String arrowBottomDivClassName;
            String tdInnerCenterClassName;
            if (isProgressOutpaced) {
                // When done equals ideal the difference is zero, so the center cell is styled like
                // the left segment and the arrow takes its aligned variant.
                arrowBottomDivClassName = notZero(calculated.getDifference()) ? "arrowBottomLeft" : "arrowBottomLeftAligned";
                tdInnerCenterClassName = notZero(calculated.getDifference()) ? "centerProgressBarOutpaced" : "leftProgressBar";
            } else {
                arrowBottomDivClassName = "arrowBottomRight";
                // When behind, the gap is shown as a separate segment only if ideal progress is
                // displayed; otherwise it looks like the remaining bar.
                tdInnerCenterClassName = showIdealProgress ? "centerProgressBar" : "rightProgressBar";
            }

            // The bottom arrow is hidden on small bars or when ideal progress is off, but the
            // element is still emitted.
            if (showIdealProgress && !progressBarSize.equals(ProgressBarSize.SMALL)) {
                assignCSSClass(arrowBottomDiv, arrowBottomDivClassName);
            } else {
                assignCSSClass(arrowBottomDiv, DISPLAY_NONE);
            }

            assignCSSClass(tdInnerCenter, tdInnerCenterClassName);
        }
    }

    private boolean isIdealProgressPositive() {
        return notZero(calculated.getIdealProgress());
    }

    private boolean isDoneProgressPositive() {
        return notZero(calculated.getDoneProgress());
    }

    /**
     * Tests whether either percentage is nonzero, not whether any plan items exist.
     */
    private boolean areAnyItemsPlanned() {
        if (isDoneProgressPositive() || isIdealProgressPositive()) {
            return true;
        }

        return false;
    }

    private boolean isRestOfBarPositive() {
        return notZero(calculated.getRestOfBar());
    }

    /**
     * Builds the bar row's outer structure: a label cell, then a right cell whose progress div
     * holds an inner table. It returns that table's row for the segments.
     */
    @NotNull
    private HtmlTagBuilder buildBarRowMainElements() {
        boolean isProgressOutpaced = calculated.isProgressOutpaced();
        HtmlTagBuilder wholeRowTr = mainTBody.append().tag().tr();
        buildLeftCell(isProgressOutpaced, wholeRowTr);

        HtmlTagBuilder rightCellTd = wholeRowTr.append().tag().td();
        assignCSSClass(rightCellTd, "rightCell");

        HtmlTagBuilder progressBar = rightCellTd.append().tag().div();
        assignCSSClass(progressBar, "progressBarDiv");

        if (labelManager.shouldHideProgressBar()) {
            progressBar.attributes().style("visibility: hidden;");
        }

        HtmlTagBuilder innerTable = progressBar.append().tag().table();
        assignCSSClass(innerTable, "progressBarInnerTable");
        return innerTable.append().tag().tbody().append().tag().tr();
    }

    private void buildLeftCell(boolean isProgressOutpaced, @NotNull HtmlTagBuilder wholeRowTd) {
        HtmlTagBuilder leftCell = wholeRowTd.append().tag().td();

        String leftCellClassName;
        // Small bars are always grey. Otherwise the cell is green or red by pace when the plan
        // started, progress is nonzero and ideal is shown, black when ideal is hidden, and grey in
        // all other cases.
        if (progressBarSize.equals(ProgressBarSize.SMALL)) {
            leftCellClassName = "leftCellGrey";
        } else if (areAnyItemsPlanned() && plan.utils().wasStarted()) {
            if (showIdealProgress) {
                leftCellClassName = isProgressOutpaced ? "leftCellGreen" : "leftCellRed";
            } else {
                leftCellClassName = "leftCellBlack";
            }
        } else {
            leftCellClassName = "leftCellGrey";
        }

        assignCSSClass(leftCell, leftCellClassName);

        if (showLabel) {
            leftCell.append().text(labelManager.getLabel());
        } else {
            // With no label text, the padding is removed so the empty cell takes no width.
            leftCell.attributes().style("padding-right: 0px;");
        }
    }

    /**
     * Each info row has a left spacer at the row's value, a label cell only for started plans, and
     * a right spacer at the complement. For DONE at 25% that is 25%, the label, then 75%, which
     * puts the label at the done position.
     */
    private void generateInfoRow(@NotNull InfoRowType infoRowType) {
        InfoElementsGenerator infoElementsGenerator = new InfoElementsGenerator(infoRowType);
        infoElementsGenerator.buildInfoRowMainElements(infoRowType);

        infoElementsGenerator.generateInfoRowTdInnerLeft();

        if (plan.utils().wasStarted()) {
            infoElementsGenerator.generateInfoRowCentralElements();
        }

        infoElementsGenerator.generateInfoTdInnerRight();
    }

    /**
     * Writes into the outer trInner, so it has to run before the next row builder reassigns it.
     */
    private class InfoElementsGenerator {

        @NotNull
        private InfoRowType infoRowType;

        InfoElementsGenerator(@NotNull InfoRowType infoRowType) {
            this.infoRowType = infoRowType;
        }

        private void buildInfoRowMainElements(@NotNull InfoRowType infoRowType) {
            HtmlTagBuilder wholeRowTr = mainTBody.append().tag().tr();
            // The empty first cell lines up with the bar row's label cell.
            wholeRowTr.append().tag().td();
            HtmlTagBuilder rightCellTd = wholeRowTr.append().tag().td();
            assignCSSClass(rightCellTd, "rightCell");
            HtmlTagBuilder infoBarDiv = rightCellTd.append().tag().div();
            assignCSSClass(infoBarDiv, infoRowType.equals(InfoRowType.DONE) ? "infoDoneDiv" : "infoIdealDiv");
            HtmlTagBuilder innerTable = infoBarDiv.append().tag().table();
            assignCSSClass(innerTable, "infoInnerTable");
            trInner = innerTable.append().tag().tbody().append().tag().tr();
        }

        private void generateInfoRowTdInnerLeft() {
            float value = infoRowType.getValue(calculated);
            HtmlTagBuilder tdInnerLeft = trInner.append().tag().td();

            String style = new StringBuilder().append("width:").append(value).append("%;").toString();

            // At zero done, the left spacer is hidden so the label starts at the bar's left edge.
            if (infoRowType == InfoRowType.DONE && !notZero(calculated.getDoneProgress())) {
                style += "display: none;";
            }

            tdInnerLeft.attributes().style(style);
        }

        private void generateInfoTdInnerRight() {
            HtmlTagBuilder tdInnerRight = trInner.append().tag().td();
            String style = new StringBuilder().append("width:").append(infoRowType.getComplement(calculated)).append("%;").toString();

            // At 100% ideal, the right spacer is hidden so the label ends at the bar's right edge.
            if (infoRowType == InfoRowType.IDEAL && !notZero(infoRowType.getComplement(calculated))) {
                style += "display: none;";
            }

            tdInnerRight.attributes().style(style);
        }

        private void generateInfoRowCentralElements() {
            HtmlTagBuilder tdInnerCenter = trInner.append().tag().td();
            assignCSSClass(tdInnerCenter, "infoMiddleCell");
            HtmlTagBuilder relativeDiv = tdInnerCenter.append().tag().div();
            assignCSSClass(relativeDiv, "relativeDivContainer");

            // The cell and container are always built; only the label div inside is skipped for
            // IDEAL when ideal progress is off.
            if (infoRowType == InfoRowType.DONE || (infoRowType == InfoRowType.IDEAL && showIdealProgress)) {
                HtmlTagBuilder infoDiv = relativeDiv.append().tag().div();

                assignCSSClass(infoDiv, infoRowType.getClassName(calculated, progressBarSize, areAnyItemsPlanned()));

                // The label shows the statistics' own formatted values, not the computed
                // percentages.
                String value = infoRowType == InfoRowType.DONE ? statistics.doneAsString() : statistics.idealProgressAsString();
                String labelText = infoRowType.getLabelText(localization, value);

                infoDiv.append().text(labelText);
            }
        }

    }

    private class LabelManager {

        @NotNull
        private final String label;
        private boolean hideProgressBar = true;

        @NotNull
        public String getLabel() {
            return label;
        }

        public boolean shouldHideProgressBar() {
            return hideProgressBar;
        }

        public LabelManager() {
            if (!plan.utils().wasStarted()) {
                label = localization.getString("macro.plan-progress.planNotStarted");
            } else if (plan.items().isEmpty()) {
                label = localization.getString("macro.plan-progress.noItemsPlanned");
            } else if (!notZero(statistics.planned())) {
                label = localization.getString("macro.plan-progress.notEstimated");
            } else {
                label = localization.getString("macro.plan-progress.todo", new String[]{statistics.todoAsString()});
                hideProgressBar = false;
            }
        }

    }

    /**
     * Holds done and ideal as percentages, which are 0 to 100 when the inputs stay within planned.
     */
    private static class CalculatedStatistics {

        /**
         * These -1 defaults never survive, because the only constructor overwrites both fields.
         */
        private float doneProgress = -1;
        private float idealProgress = -1;

        public CalculatedStatistics(float doneProgress, float idealProgress) {
            this.doneProgress = doneProgress;
            this.idealProgress = idealProgress;
        }

        public float getDoneProgress() {
            return doneProgress;
        }

        public float getIdealProgress() {
            return idealProgress;
        }

        public float getDifference() {
            return Math.abs(doneProgress - idealProgress);
        }

        /**
         * Example: done 25 and ideal 50 leave 50% for the right segment.
         */
        public float getRestOfBar() {
            return 100 - Math.max(doneProgress, idealProgress);
        }

        public boolean isProgressOutpaced() {
            // A tie counts as outpaced, which sends equal values down the green and aligned-arrow
            // paths.
            if (getDoneProgress() >= getIdealProgress()) {
                return true;
            }

            return false;
        }

        public float getMinimum() {
            return Math.min(getDoneProgress(), getIdealProgress());
        }

    }

    /**
     * Returns the attributes builder so callers can chain a style onto the same element.
     */
    @NotNull
    private HtmlAttributesBuilder assignCSSClass(@NotNull HtmlTagBuilder wholeRowTr, @NotNull String classNamePrefix) {
        return wholeRowTr.attributes().className(progressBarSize.getClassName(classNamePrefix));
    }

    private static boolean notZero(float value) {
        // Values within 0.00001 of zero count as zero, which absorbs float residue from the
        // divisions; negative values count as nonzero.
        if (Math.abs(value) > 0.00001) {
            return true;
        }

        return false;
    }
}
