/*
 * Test runs page: a table with query panel on one side and a test run detail view on the other.
 * Selecting runs in the table passes their URIs to the detail view through a selection callback,
 * and both are wrapped in one form that becomes the page's child.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.cydevia.alm.tracker.web.js.internal.treetable.TestRunsTableAndQP;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.portal.js.viewers.AbstractTableQPFormPage;
import com.cydevia.portal.js.viewers.ITableAndQP;
import com.cydevia.portal.js.viewers.TableQPForm;

import java.util.Set;

public class TestRunsPage extends AbstractTableQPFormPage {

    public TestRunsPage(JSPageWidgetEnum widget) {
        super(widget);
        // Created first so the callback below can refer to it; it is the same instance later given
        // to the form.
        final TestRunDetail details = new TestRunDetail(true);
        ITableAndQP.ISelectionCallback selectionCallback = new ITableAndQP.ISelectionCallback() {
            public void instancesSelected(Set<String> uris) {
                details.display(uris);
            }

            // External revision links from the table are ignored on this page.
            @Override
            public void displayExternalRevision(String viewUrl) {
                //nop
            }
        };
        tableQPForm = new TableQPForm(new TestRunsTableAndQP(selectionCallback), details);
        // Registered so the form takes part in this page's widget handling.
        registerChild(tableQPForm);
    }

    @Override
    public String getShortcutIcon() {
        return "/cydevia/ria/images/topicIcons/testruns.png";
    }
}
