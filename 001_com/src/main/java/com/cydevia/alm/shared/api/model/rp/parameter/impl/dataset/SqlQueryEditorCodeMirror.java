/*
 * Holds its own DataSetQuery for a CodeMirror SQL editor: setValue stores a myClone copy and
 * initializes the widget's query from it, while getValue first updates the held query from the
 * widget and then returns a myClone copy.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.cydevia.alm.shared.UiContext;

import org.jetbrains.annotations.NotNull;

final class SqlQueryEditorCodeMirror extends CommonQueryEditorCodeMirror {

    public SqlQueryEditorCodeMirror(@NotNull QueryType queryType, @NotNull UiContext context, @NotNull String mode) {
        super(queryType, context, mode);
    }

    @NotNull
    @Override
    public DataSetQuery getValue() {
        value.updateQueries(getWidget());
        return value.myClone(null);
    }

    @Override
    public void setValue(@NotNull DataSetQuery value) {
        this.value = value.myClone(null);
        this.value.initQuery(getWidget());
    }

}
