/*
 * Lays out the column options area as a grid with two rows and one column: row 0 holds control
 * buttons and row 1 holds the editor of the selected column. When constructed with
 * withDefaultContext, the editor cell starts with a prompt label, and setEditor(null) puts that
 * label back. Setters return this so calls can be chained.
 */
package com.cydevia.alm.shared.tracker.columns;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FieldOptionsGrid {
    @NotNull
    private final UiContext context;

    @NotNull
    private SharedGrid mainGrid;

    /**
     * Set only when the constructor receives withDefaultContext true; otherwise it stays null.
     */
    private SharedLabel selectColumnLabel;

    public FieldOptionsGrid(
            @NotNull final UiContext context,
            final boolean withDefaultContext) {

        this.context = context;

        // Resized to two rows and one column, so cells (0,0) and (1,0) exist for the two accessors
        // below.
        this.mainGrid =
            context.create().composite().grid().resize(2, 1).//
                    setStylePrimaryName("cydevia-CustomizeColumns-FieldOptionsGrid");

        if (withDefaultContext) {
            createSelectColumnLabelAndShow();
        }

        setupEditorCell();

    }

    private void createSelectColumnLabelAndShow() {
        final String label = context.localization().getString("dialog.customizeVisibleColumns.label.selectColumnAboveToEditProp");
        this.selectColumnLabel = context.create().simple().label(label);
        getEditorCell().setWidget(selectColumnLabel);
    }

    private void setupEditorCell() {
        // The style goes on the editor cell whether or not the prompt label was added.
        getEditorCell().setStylePrimaryName("cydevia-CustomizeColumns-EditorCell");
    }

    @NotNull
    private SharedGridCell getControlButtonsCell() {
        return mainGrid.getCell(0, 0);
    }

    @NotNull
    private SharedGridCell getEditorCell() {
        return mainGrid.getCell(1, 0);
    }

    @NotNull
    public FieldOptionsGrid setControlButtons(@NotNull SharedWidget<?> controlButtons) {
        getControlButtonsCell().setWidget(controlButtons);
        return this;
    }

    /**
     * Passing null restores the prompt label. If the grid was built with withDefaultContext false,
     * that label is null, so the cell is given null.
     */
    @NotNull
    public FieldOptionsGrid setEditor(@Nullable SharedWidget<?> editor) {
        if (editor == null) {
            getEditorCell().setWidget(selectColumnLabel);
        } else {
            getEditorCell().setWidget(editor);
        }
        return this;
    }

    @NotNull
    public SharedGrid getWidget() {
        return mainGrid;
    }
}
