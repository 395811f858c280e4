/*
 * Combines a plans query panel with a plans table that is set up for templates or for plans by a
 * constructor flag. A plan picked in the query panel is reported to the selection callback as a
 * one-element set holding its URI. Each search hands the panel's query string to the table.
 */
package com.cydevia.alm.tracker.web.js.internal.treetable;

import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.tracker.web.internal.shared.JSPlan;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.portal.js.viewers.AbstractTableAndQP;
import com.cydevia.portal.js.viewers.ITableAndQP;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.shared.layouts.BorderLayout;

import java.util.Collections;

public class PlansTableAndQP extends AbstractTableAndQP {

    public PlansTableAndQP(ITableAndQP.ISelectionCallback callback, boolean templates) {
        super(new PlansQueryPanel(templates), new PlansTable() {
            @Override
            protected boolean isForTemplates() {
                return templates;
            }
        });
        ((PlansQueryPanel) queryPanel).setCallback(new ICallback<PlanReference>() {
            @Override
            public void callback(PlanReference reference) {
                if (reference != null) {
                    final String planURI = JSPlan.getSubterraURI(reference);
                    callback.instancesSelected(Collections.<String>singleton(planURI));
                }
            }
        });
        createBasicLayout();
        queryPanel.setResultCountRow(resultCountRow);
        composite.addChild(table, new BorderLayout.Data("middle", css().Css(), null));
    }

    @Override
    protected void executeSearch() {
        super.executeSearch();
        // The table is refreshed after the superclass search step, using the query built by the
        // plans panel.
        table.updateTable(((PlansQueryPanel) queryPanel).constructQuery());
    }

    @Override
    public void render(final IHTMLJsBuilder sb) {
        composite.render(sb);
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
