/*
 * A text box with a placeholder that stores its text in the URL hash and adds it, parenthesised,
 * as a query part when non-empty.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.cydevia.reina.web.js.widgets.ComponentTextBox;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class QPComponentTestRunOrPlanFilter extends ComponentTextBox implements IQPComponent{

    public QPComponentTestRunOrPlanFilter(@NotNull String placeholder) {
        super("", "",
                false, true);

        setPlaceholder(placeholder);
    }

    @Override
    public String getURLHashParam() {
        return getValue();
    }

    @Override
    public void setURLHashParam(String param) {
        // Clearing first means a null or empty hash leaves the box empty instead of keeping the
        // previous text.
        setValue("");
        if (param != null && param.length() > 0) {
            setValue(param);
        }
    }

    @Override
    public void addQueryParts(List<String> queryParts) {
        String filterValue = getValue();
        if (filterValue != null && !filterValue.isEmpty()) {
            queryParts.add("(" + filterValue + ")");
        }
    }

    @Override
    protected String StyleCss() {
        // Adds the noOutline class to the inherited style classes.
        return super.StyleCss() + " " + cssComponent().noOutline();
    }
}
