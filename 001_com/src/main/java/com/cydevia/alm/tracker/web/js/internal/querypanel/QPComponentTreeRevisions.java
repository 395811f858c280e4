/*
 * Wraps one unlabeled checkbox as a query-panel component whose state round-trips through the URL
 * hash as "yes" or "no". It adds nothing to the query text, so callers read the flag through
 * getRevisions, while rendering and DOM access delegate to the checkbox.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.google.gwt.dom.client.Element;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JSCheckBox;

import java.util.List;

public class QPComponentTreeRevisions extends HTMLJsContainerWidget implements IQPComponent {

    private JSCheckBox checkBox = new JSCheckBox("", false, false);

    public QPComponentTreeRevisions() {
        registerChild(checkBox);
    }

    @Override
    public String getURLHashParam() {
        return checkBox.isChecked() ? "yes" : "no";
    }

    @Override
    public void setURLHashParam(String value) {
        // Only the exact string "yes" checks the box; null, "no", "YES" or anything else unchecks
        // it.
        checkBox.setChecked("yes".equals(value));
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        checkBox.render(builder);
    }

    @Override
    public Element getJDOM() {
        return checkBox.getJDOM();
    }

    @Override
    public void addQueryParts(List<String> parts) {
        // intentionally does not change the query
    }

    public boolean getRevisions() {
        return checkBox.isChecked();
    }
}
