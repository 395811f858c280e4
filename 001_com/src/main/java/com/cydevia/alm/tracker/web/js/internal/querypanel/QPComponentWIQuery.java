/*
 * Free-text query box whose raw text is its URL hash value and, when non-empty, is added to the
 * query in parentheses, so "a OR b" becomes "(a OR b)" and stays grouped beside other parts.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.cydevia.reina.web.js.widgets.ComponentTextBox;

import java.util.List;

public class QPComponentWIQuery extends ComponentTextBox implements IQPComponent {

    public QPComponentWIQuery() {
        super(null, null, false, false);
    }

    @Override
    public String getURLHashParam() {
        return getValue();
    }

    @Override
    public void setURLHashParam(String value) {
        // Clearing first means null or "" empties any earlier text.
        setValue("");
        if (value != null && value.length() > 0) {
            setValue(value);
        }
    }

    @Override
    public void addQueryParts(List<String> parts) {
        String value = getValue();
        if (value != null && !value.isEmpty()) {
            parts.add("(" + value + ")");
        }
    }
}
