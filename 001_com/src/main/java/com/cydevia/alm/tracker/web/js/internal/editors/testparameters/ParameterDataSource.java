/*
 * Feeds the rows of the parameter value list from a JSTestParameters object and writes edited
 * values back into it. Each parameter becomes a ParameterRowModel that shares this source's
 * readOnly flag and style model; the editor cannot grow or shrink the list, since no adding row is
 * offered and addRow and removeRow change nothing. saveParameters has to be called to copy row
 * values into the parameters.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.testparameters;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.editor.ListEditorModel;
import com.cydevia.portal.shared.testparameters.JSTestParameter;
import com.cydevia.portal.shared.testparameters.JSTestParameters;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParameterDataSource extends AbstractParameterDataSource {

    private boolean readOnly;

    public ParameterDataSource(@NotNull JSTestParameters parameters, @NotNull UiContext context, boolean readOnly, @NotNull AbstractParameterRowModel.ParameterRowStyleModel styleModel) {
        super(parameters, context, styleModel);
        // readOnly is assigned before init(), so any row model that init builds through
        // getRowModel already sees it.
        this.readOnly = readOnly;
        init();
    }

    @NotNull
    @Override
    public ListEditorModel.ListEditorRowModel getRowModel(@NotNull final JSTestParameter parameter) {
        return new ParameterRowModel(parameter, context, this, readOnly, styleModel);
    }

    @Nullable
    @Override
    public ListEditorModel.ListEditorRowModel addRow(@NotNull ListEditorModel.ListEditorRowModel newRow) {
        return null;
    }

    @Override
    public void removeRow(@NotNull ListEditorModel.ListEditorRowModel row) {
    }

    @Nullable
    @Override
    public ListEditorModel.ListEditorAddingRow createAddingRow(@NotNull ListEditorModel listEditorModel) {
        return null;
    }

    @NotNull
    public JSTestParameters saveParameters() {
        processRows();
        return this.parameters;
    }

    private void processRows() { //synchronize with rows in ui
        List<JSTestParameter> resultParameters = this.parameters.getParameters();
        // For each row, the first parameter whose name equals the row's name cell gets the row's
        // value cell; parameters without a name are skipped, and a row matching no name changes
        // nothing. Example: rows (os, linux) and (db, pg) over parameters os and db set os to
        // linux and db to pg.
        for (ListEditorModel.ListEditorRowModel rowModel : rows) {
            for (JSTestParameter parameter : resultParameters) {
                String rowModelParameterKey = parameter.getName();
                if (rowModelParameterKey == null) {
                    continue;
                }
                if (rowModelParameterKey.equals(rowModel.getCellValue("name"))) {
                    parameter.setValue(rowModel.getCellValue("value"));
                    break;
                }
            }
        }
    }

    public void updateParameters(@NotNull JSTestParameters parameters) {
        // Only the reference is replaced; later saveParameters calls write into and return the new
        // object.
        this.parameters = parameters;
    }
}
