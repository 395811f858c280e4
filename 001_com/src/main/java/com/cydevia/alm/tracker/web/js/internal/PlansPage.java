/*
 * Builds the plans list page from two parts: a table with a query panel, and a PlanDetail beside
 * it. Selecting rows in the table passes the selected URIs to the detail for display. The
 * templates flag is passed on to the table. The TableQPForm that joins the two parts is registered
 * as a child.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.api.model.plan.internal.SharedPlanItem;
import com.cydevia.alm.tracker.web.js.internal.treetable.PlansTableAndQP;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.portal.js.viewers.AbstractTableQPFormPage;
import com.cydevia.portal.js.viewers.ITableAndQP;
import com.cydevia.portal.js.viewers.TableQPForm;
import com.cydevia.portal.shared.navigation.FontIcon;

import java.util.Set;

public class PlansPage extends AbstractTableQPFormPage {

    public PlansPage(JSPageWidgetEnum e, boolean templates) {
        super(e);
        final PlanDetail planDetail = new PlanDetail(true);

        ITableAndQP.ISelectionCallback selectionCallback = new ITableAndQP.ISelectionCallback() {
            @Override
            public void instancesSelected(Set<String> uris) {
                // The selection arrives as a set, so several URIs at once are handed to the detail
                // together.
                planDetail.display(uris);
            }

            // External revisions are not handled on this page, and this callback does nothing.
            @Override
            public void displayExternalRevision(String externalFileName) {
            }
        };
        tableQPForm = new TableQPForm(new PlansTableAndQP(selectionCallback, templates), planDetail);
        registerChild(tableQPForm);
    }

    @Override
    public String getShortcutIcon() {
        return SharedPlanItem.getNavigationIconHtml(ClientUiContext.getInstance(), FontIcon.Size.Medium);
    }

}
