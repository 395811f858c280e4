/*
 * Renders a test's steps as a three-column grid: a header row, then one row per step. Each step
 * row holds the step number, the title and description, and the expected result above a row of
 * verdict labels and an actual-result label. The steps are read from the model's data() on every
 * getUiProxy call, so each call builds a fresh grid. With no steps, the returned grid has no rows
 * and no header.
 */
package com.cydevia.alm.shared.tr.execution.form;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import java.util.List;

import org.jetbrains.annotations.NotNull;

class TrxTestStepsView implements HasUiProxy {
    private static final long serialVersionUID = 1;

    private TrxTestStepsModel model;

    @SuppressWarnings("unused")
    private TrxTestStepsView() {
        super();
    }

    TrxTestStepsView(@NotNull TrxTestStepsModel model) {
        super();
        this.model = model;
    }

    @SuppressWarnings("deprecation")
    @Override
    public @NotNull SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        return createTestCaseGrid(context);
    }

    private @NotNull SharedGrid createTestCaseGrid(@NotNull UiContext context) {
        SharedGrid grid = context.create().composite().grid();
        TrxTestStepsData data = model.data();
        List<TrxTestStepsData.Step> steps = data.steps();
        // A null or empty step list returns the grid before resize, so not even the header row is
        // created.
        if ((steps == null || steps.size() <= 0)) {
            return grid;
        }
        int numSteps = steps.size();

        // Row 0 is the header, so steps occupy rows 1 to numSteps; for example, 4 steps give a
        // grid of 5 rows by 3 columns.
        grid.resize(numSteps + 1, 3);

        // The header is written after resize so that row 0 exists.
        createTestCaseTableTitle(context, grid);
        // i is both the grid row and the 1-based number shown in column 0, while the step itself
        // is read from index i - 1; for example, i = 1 puts steps.get(0) in row 1, labelled "(1)".
        for (int i = 1; i <= numSteps; i++) {
            createStep(context, steps.get(i - 1), grid, i);
        }

        return grid;
    }

    /**
     * Fills the three cells of one step row. The step's values() list must hold at least three
     * entries: index 0 is the title, 1 the description and 2 the expected result, all shown as
     * HTML labels. A shorter list makes get throw.
     */
    private void createStep(@NotNull UiContext context, @NotNull TrxTestStepsData.Step step, @NotNull SharedGrid grid, int row) {

        // #

        SharedGridCell idCell = grid.getCell(row, 0);
        idCell.setStylePrimaryName("cydevia-ExecuteTest-stepId");
        // The shown number is the grid row, which equals the 1-based step position; for example,
        // row 3 shows "(3)".
        idCell.setWidget(context.create().simple().label("(" + row + ")"));

        // step title and description

        SharedPanel titleDescription = context.create().composite().verticalPanel();

        // Title and description are stacked in one vertical panel with alternating style names, so
        // both fit in column 1.
        SharedLabel title = context.create().simple().htmlLabel(step.values().get(0));
        title.setStylePrimaryName("cydevia-ExecuteTest-stepOdd");
        titleDescription.add(title);

        SharedLabel description = context.create().simple().htmlLabel(step.values().get(1));
        description.setStylePrimaryName("cydevia-ExecuteTest-stepEven");
        titleDescription.add(description);

        // Cell

        SharedGridCell titleDescriptionCell = grid.getCell(row, 1);
        titleDescriptionCell.setStylePrimaryName("cydevia-ExecuteTest-stepColumn");
        titleDescriptionCell.setWidget(titleDescription);

        // Expected result + Actual result

        SharedPanel expectedActual = context.create().composite().verticalPanel();

        // Column 2 stacks the expected result above a nested panel, which holds a horizontal row
        // of four verdict labels and then a text label.
        expectedActual.add(context.create().simple().htmlLabel(step.values().get(2)));

        SharedPanel actualResult = context.create().composite().verticalPanel();

        SharedPanel actualResultButtons = context.create().composite().horizontalPanel();
        actualResultButtons.add(context.create().simple().label("[Passed]"));
        actualResultButtons.add(context.create().simple().label("[Failed]"));
        actualResultButtons.add(context.create().simple().label("[Blocked]"));
        actualResultButtons.add(context.create().simple().label("[Invalid]"));

        actualResult.add(actualResultButtons);

        actualResult.add(context.create().simple().label("Actual result text area"));

        expectedActual.add(actualResult);

        // Cell

        SharedGridCell expectedActualCell = grid.getCell(row, 2);
        expectedActualCell.setStylePrimaryName("cydevia-ExecuteTest-stepColumn");
        expectedActualCell.setWidget(expectedActual);
    }

    /**
     * Writes the header into row 0, with captions matching the three columns createStep fills in
     * every later row.
     */
    private void createTestCaseTableTitle(@NotNull UiContext context, @NotNull SharedGrid grid) {

        // #

        SharedGridCell idCell = grid.getCell(0, 0);
        idCell.setStylePrimaryName("cydevia-ExecuteTest-stepTitle");
        idCell.setWidget(context.create().simple().label("#"));

        // Step Title / Description

        SharedGridCell titleDescriptionCell = grid.getCell(0, 1);
        titleDescriptionCell.setStylePrimaryName("cydevia-ExecuteTest-stepTitle");
        titleDescriptionCell.setWidget(context.create().simple().label("Step Title / Description"));

        // Expected Result

        SharedGridCell resultCell = grid.getCell(0, 2);
        resultCell.setStylePrimaryName("cydevia-ExecuteTest-stepTitle");
        resultCell.setWidget(context.create().simple().label("Expected Result"));
    }

}
