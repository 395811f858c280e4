/*
 * Combines a TestRunsQueryPanel above a TestRunsTable in a border layout. A callback set on the
 * query panel turns a finished URI into a one-element selection for the caller's
 * ISelectionCallback, and a cancel does nothing. executeSearch runs the base search, then reloads
 * the table with the query the panel builds.
 */
package com.cydevia.alm.tracker.web.js.internal.treetable;

import com.cydevia.portal.js.viewers.AbstractTableAndQP;
import com.cydevia.portal.js.viewers.ITableAndQP;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.shared.layouts.BorderLayout;

import java.util.HashSet;

public class TestRunsTableAndQP extends AbstractTableAndQP {
    public TestRunsTableAndQP(final ITableAndQP.ISelectionCallback callback) {
        super(new TestRunsQueryPanel(), new TestRunsTable());
        ((TestRunsQueryPanel)queryPanel).setCallback(new CreateTestRunDialogPage.TestRunCallback() {
            @Override
            public void canceled() {
            }

            @Override
            public void finished(final String uri) {
                HashSet<String> selection = new HashSet<String>();
                selection.add(uri);
                callback.instancesSelected(selection);
            }
        });
        createBasicLayout();
        // Gives the panel the result count row created by createBasicLayout, so this line must
        // follow that call.
        queryPanel.setResultCountRow(resultCountRow);
        // Only the table is placed in the middle region here; the query panel is reached through
        // getQueryPanel.
        composite.addChild(table, new BorderLayout.Data("middle", css().Css(), null));
    }

    @Override
    protected void executeSearch() {
        super.executeSearch();
        table.updateTable(((TestRunsQueryPanel)queryPanel).constructQuery());
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        composite.render(builder);
    }

    @Override
    public boolean isLayoutSwitchingSupported() {
        return true;
    }

    @Override
    public IHTMLJsWidget getQueryPanel() {
        return queryPanel;
    }
}
