/*
 * Column model shared by test-parameter list editors: it exposes the column ids given at
 * construction, labels each column from the TestParameter field labels, and declares labelled,
 * removable rows with a non-fixed layout.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.testparameters;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.editor.ListEditorModel;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractParameterColumnModel implements ListEditorModel.ListEditorColumnModel {

    /**
     * Column ids, used as keys for row cells and cell values; the name column is the one the name
     * validator checks for duplicates.
     */
    public static final @NotNull String COLUMN_NAME = "name";
    public static final @NotNull String COLUMN_VALUE = "value";
    public static final @NotNull String COLUMN_CONTROL = "control";
    public static final @NotNull String COLUMN_TYPE = "type";

    @NotNull
    protected final List<String> columns;

    @NotNull
    protected final UiContext context;

    public AbstractParameterColumnModel(@NotNull UiContext context, List<String> columns) {
        this.context = context;
        this.columns = columns;
    }

    @Override
    @NotNull
    public List<String> getIds() {
        // Returns the constructor's list itself, so later changes to that list show here.
        return columns;
    }

    @Override
    @Nullable
    public String getLabel(@NotNull String id) {
        return JSSharedUtil.getFieldLabel("TestParameter", id);
    }

    @Override
    public boolean hasLabels() {
        return true;
    }

    @Override
    public boolean hasRemovableRows() {
        return true;
    }

    @Override
    public boolean isFixedLayout() {
        return false;
    }
}
