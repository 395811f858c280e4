/*
 * Shows a toggle button that switches the test run query between templates and non-templates. A
 * click flips the toggle and asks the owning TestRunsQueryPanel to run its search callback. The
 * state goes into the URL hash as "true" and is absent when off. addQueryParts adds the matching
 * filter clause.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.js.internal.treetable.TestRunsQueryPanel;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.List;

public class QPComponentManageTemplates extends HTMLJsContainerWidget implements IQPComponent {

    private ToolbarButton manageTemplates;
    private final TestRunsQueryPanel testRunQueryPanel;

    public QPComponentManageTemplates(TestRunsQueryPanel testRunQueryPanel) {
        this.testRunQueryPanel = testRunQueryPanel;
        this.manageTemplates = new ToolbarButton(Localization.getString("form.testrun.button.manageTemplates"), null, null, new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                // Passes the state from before the click; handleClick inverts it.
                handleClick(QPComponentManageTemplates.this.manageTemplates.isToggle());
            }
        }, false);

        registerChild(this.manageTemplates);
    }

    protected void handleClick(boolean toggle) {
        // The toggle is set before fireSearchCallback runs, so anything it reads, such as
        // addQueryParts, sees the new state.
        this.manageTemplates.setToggle(!toggle);
        this.testRunQueryPanel.fireSearchCallback();
    }

    @Override
    public String getURLHashParam() {
        boolean toggle = this.manageTemplates.isToggle();
        // Null when off, so the parameter is omitted; setURLHashParam treats any non-null value,
        // even "false", as on.
        return toggle ? toggle + "" : null;
    }

    @Override
    public void setURLHashParam(String value) {
        this.manageTemplates.setToggle(value != null);
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        this.manageTemplates.render(builder);
    }

    @Override
    public Element getJDOM() {
        return this.manageTemplates.getJDOM();
    }

    @Override
    public void addQueryParts(List<String> parts) {
        // When on, matches only templates; when off, matches every item without an isTemplate
        // value.
        String isTemplate = this.manageTemplates.isToggle() ? "(isTemplate:true)" : "(*:* AND NOT HAS_VALUE:isTemplate)";

        parts.add(isTemplate);
    }
}
