/*
 * Holds the row models for the enumeration list editor, building a CustomEnumParameterRowModel for
 * each parameter and a CustomEnumParameterAddingRow for new entries. init runs only after the base
 * constructor has stored the parameters, context and style model.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.editor.ListEditorModel;
import com.cydevia.alm.tracker.web.js.internal.editors.testparameters.AbstractParameterDataSource;
import com.cydevia.alm.tracker.web.js.internal.editors.testparameters.AbstractParameterRowModel;
import com.cydevia.portal.shared.testparameters.JSTestParameter;
import com.cydevia.portal.shared.testparameters.JSTestParameters;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomEnumParameterDataSource extends AbstractParameterDataSource {

    public CustomEnumParameterDataSource(@NotNull JSTestParameters parameters, @NotNull UiContext context, @NotNull AbstractParameterRowModel.ParameterRowStyleModel styleModel) {
        super(parameters, context, styleModel);
        init();
    }

    @Override
    @NotNull
    public ListEditorModel.ListEditorRowModel getRowModel(@NotNull JSTestParameter parameter) {
        return new CustomEnumParameterRowModel(context, parameter, this, styleModel);
    }

    @Override
    @NotNull
    public ListEditorModel.ListEditorRowModel addRow(@NotNull ListEditorModel.ListEditorRowModel newRow) {
        rows.add(newRow);
        activeRows.add(newRow);

        return newRow;
    }

    /**
     * The row's own remove runs first. A row that is new is dropped from rows entirely, while an
     * existing row stays in rows and only leaves activeRows.
     */
    @Override
    public void removeRow(@NotNull ListEditorModel.ListEditorRowModel row) {
        row.remove();

        if (row.isNew()) {
            rows.remove(row);
        }

        activeRows.remove(row);
    }

    @Nullable
    @Override
    public ListEditorModel.ListEditorAddingRow createAddingRow(@NotNull ListEditorModel model) {
        return new CustomEnumParameterAddingRow(model, context);
    }

}
