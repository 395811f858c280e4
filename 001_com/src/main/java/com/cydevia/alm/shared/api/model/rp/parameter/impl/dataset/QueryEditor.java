/*
 * Abstract editor for one query type that exposes a widget and a DataSetQuery value; updateValue
 * pushes a new query into the editor only when it differs from the current one by equals.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;

public abstract class QueryEditor {

    public interface Listener {

        void valueChanged(boolean withCommentToNull);

    }

    @NotNull
    private final QueryType queryType;

    @NotNull
    protected final UiContext context;

    public QueryEditor(@NotNull QueryType queryType, @NotNull UiContext context) {
        this.queryType = queryType;
        this.context = context;
    }

    @NotNull
    public final QueryType getQueryType() {
        return queryType;
    }

    @NotNull
    public abstract SharedWidget getWidget();

    public abstract void setChangeListener(@NotNull Listener listener);

    @NotNull
    public abstract DataSetQuery getValue();

    public abstract void setValue(@NotNull DataSetQuery value);

    /**
     * Skipping equal values avoids a needless setValue on the widget.
     */
    public void updateValue(@NotNull DataSetQuery upToDateQuery) {
        if (!getValue().equals(upToDateQuery)) {
            setValue(upToDateQuery);
        }
    }

    /**
     * Empty by default; subclasses that need the scope can override it.
     */
    public void setQueryScope(@NotNull QueryScope queryScope) {
    }

}
