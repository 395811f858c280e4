/*
 * Lays out the jobs view: the toolbar on top, the job tree table in the middle and a result count
 * row at the bottom, all inside a titled JSPanel. The toolbar drives the table through the action
 * executer, and the table enables or disables toolbar buttons through the handler the toolbar
 * provides. A search reads the toolbar's checkbox query and hands it to the table.
 */
package com.cydevia.portal.js.monitor.internal.jobs;

import com.cydevia.java2js.js.client.widgets.JSPanel;
import com.cydevia.portal.js.viewers.AbstractTableAndQP;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;

public class JobsPane extends
        AbstractTableAndQP {

    private JSPanel panel;

    public JobsPane() {
        // The casts below rely on queryPanel and table being this toolbar and this tree table.
        super(new JobsToolBar(), new JobsTreeTable());
        // Must run before the addChild calls, because it creates the composite they add to.
        createBasicLayout();
        composite.addChild(queryPanel, new BorderLayout.Data("top",
                css().Css3(), null));
        composite.addChild(table, new BorderLayout.Data("middle",
                css().Css(), null));
        composite.addChild(resultCountRow, new BorderLayout.Data("bottom",
                css().Css2(), null));
        // The toolbar's cancel and remove-finished buttons call into the table through this
        // executer.
        queryPanel.setActionExecuter(table);
        ((JobsTreeTable) table).setJobActionUIHandler(((JobsToolBar) queryPanel).getJobActionHandler());
    }

    @Override
    public void executeSearch() {
        super.executeSearch();
        // After the base search, the table reloads with the checkbox query, for example
        // "runningOnly:true;" when only the first box is ticked.
        table.updateTable(((JobsToolBar) queryPanel).getQuery());
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // Only the panel is rendered; the composite and its three parts are drawn inside it.
        panel.render(builder);
    }

    @Override
    protected void createBasicLayout() {

        composite = new HTMLComposite();
        composite.setLayout(new JSBorderLayout(css().Composite(), null));

        panel = new JSPanel(Localization.getString("form.monitor.jobs"), composite, false, false,
                null);
        registerChild(panel);
    }
}
