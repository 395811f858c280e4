/*
 * Velocity-flavoured Lucene query editor on the shared code-mirror base in "text/velocity" mode,
 * where the widget holds only the query text.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.cydevia.alm.shared.UiContext;

import org.jetbrains.annotations.NotNull;

final class LuceneVelocityQueryEditorCodeMirror extends CommonQueryEditorCodeMirror {

    public LuceneVelocityQueryEditorCodeMirror(@NotNull QueryType queryType, @NotNull UiContext context) {
        super(queryType, context, "text/velocity");
    }

    @Override
    @NotNull
    public DataSetQuery getValue() {
        // A clone of the last value given to setValue is taken and only luceneQuery is overwritten
        // with the widget text, so all other fields come from that earlier value.
        DataSetQuery result = value.myClone(null);
        result.luceneQuery = getWidget().getValue();
        return result;
    }

    @Override
    public void setValue(@NotNull DataSetQuery value) {
        this.value = value;
        getWidget().setValue(value.luceneQuery);
    }

}
