/*
 * Turns a JSTestParameters set into list editor rows, building one row per parameter not marked
 * removed through the subclass's getRowModel. init and update rebuild both lists; rows and
 * activeRows start with the same rows but are separate lists, so adding to or removing from one
 * does not alter the other. The list editor model is attached later through setModel and stays
 * null until then.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.testparameters;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.editor.ListEditorModel;
import com.cydevia.portal.shared.testparameters.JSTestParameter;
import com.cydevia.portal.shared.testparameters.JSTestParameters;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractParameterDataSource implements ListEditorModel.ListEditorDataSource {

    @NotNull
    protected final UiContext context;

    @NotNull
    protected JSTestParameters parameters;

    /**
     * Both lists stay empty until init runs; the constructor does not call it.
     */
    @NotNull
    protected ArrayList<ListEditorModel.ListEditorRowModel> rows = new ArrayList<>();

    @NotNull
    protected ArrayList<ListEditorModel.ListEditorRowModel> activeRows = new ArrayList<>();

    @Nullable
    private ListEditorModel model;

    @NotNull
    protected AbstractParameterRowModel.ParameterRowStyleModel styleModel;

    public AbstractParameterDataSource(@NotNull JSTestParameters parameters, @NotNull UiContext context, @NotNull AbstractParameterRowModel.ParameterRowStyleModel styleModel) {
        this.parameters = parameters;
        this.context = context;
        this.styleModel = styleModel;
    }

    /**
     * Removed parameters are skipped, so if every parameter is removed both lists end up empty.
     */
    protected void init() {
        rows = new ArrayList<>();

        for (final JSTestParameter parameter : parameters.getParameters()) {
            if (!parameter.isRemoved()) {
                rows.add(getRowModel(parameter));
            }
        }

        activeRows = new ArrayList<>(rows);
    }

    @NotNull
    @Override
    public List<ListEditorModel.ListEditorRowModel> getRows() {
        return activeRows;
    }

    @NotNull
    @Override
    public List<ListEditorModel.ListEditorRowModel> getRowsIncludingRemoved() {
        return rows;
    }

    @Override
    @Nullable
    public ListEditorModel getModel() {
        return model;
    }

    public void setModel(@NotNull ListEditorModel model) {
        this.model = model;
    }

    @Override
    public void update() {
        init();
    }

    @NotNull
    protected abstract ListEditorModel.ListEditorRowModel getRowModel(@NotNull JSTestParameter parameter);
}
