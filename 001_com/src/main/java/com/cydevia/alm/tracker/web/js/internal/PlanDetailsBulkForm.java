/*
 * Builds the bulk-action form for a set of selected plans. It first asks the planning service
 * whether the selected plans may be deleted, then puts a single delete button into the detail's
 * main container. Clicking the button asks the user to confirm and then sends one delete request
 * for all selected URIs while a progress window is shown. On success the detail is told that the
 * plans were removed. The form keeps no state beyond the PlanDetail, and it reads that object's
 * uris and mainContainer at each step.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.plans.PlanningDataService;
import com.cydevia.alm.ui.client.plans.PlanningDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.portal.internal.shared.navigation.BaselineHelper;
import com.cydevia.portal.js.widgets.ProgressWindow;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;

public class PlanDetailsBulkForm
{

    /**
     * Service proxy made through GWT deferred binding and passed through CydeviaRPCRB.setTo. The
     * permission check and the delete call both use it.
     */
    private final PlanningDataServiceAsync service                                                    = (PlanningDataServiceAsync)CydeviaRPCRB.setTo(GWT.create(PlanningDataService.class));

    private @NotNull
    final PlanDetail                       planDetail;

    public PlanDetailsBulkForm(@NotNull final PlanDetail planDetail)
    {
        super();
        this.planDetail = planDetail;
    }

    public void show()
    {

        // The permission answer arrives asynchronously, and the form is built only inside this
        // callback. Nothing appears in the container until the server replies. The callback is
        // bound to mainContainer as its widget.
        service.canDeletePlans(planDetail.uris, new RPCWidgetCallback<Boolean>(null, planDetail.mainContainer, true)
        {
            @Override
            public void callback(final Boolean result)
            {
                createBulkForm(result);
            }
        });

    }

    private void createBulkForm(boolean canDelete)
    {

        HTMLComposite bulkComposite = new HTMLComposite();
        bulkComposite.setLayout(new RowLayout(false, "15", null, null));

        // The button is disabled when the server denies deletion or when a baseline is being
        // viewed. The tooltip checks permission first, so when both are true the user sees the
        // no-permission text. When deletion is allowed outside a baseline, the tooltip stays null.
        boolean disabled = !canDelete || BaselineHelper.isInBaseline();
        String tootTip = null;
        if (!canDelete)
        {
            tootTip = Localization.getString("form.plan.message.noPermissionDelete");
        }
        else if (BaselineHelper.isInBaseline())
        {
            tootTip = Localization.getString("form.plan.message.cannotDeletePlansInBaseline");
        }

        // The label receives the selection count as a string argument; for example, three selected
        // URIs pass "3".
        JButton saveButton = new JButton(Localization.getString("form.plan.deletePlans", planDetail.uris.size() + ""), null, tootTip, new IJSEventHandler()
        {

            @Override
            public void handleEvent(Event event, Node target)
            {
                // Deletion runs only after the user confirms; cancelling leaves the form as it is.
                if (JSSharedUtil.confirm((Localization.getString("form.plan.deleteConfirmation")), true))
                {
                    performBulkDelete();
                }
            }
        }, disabled, null);
        bulkComposite.addChild(saveButton, null);

        // Replaces whatever the container showed before with this form.
        planDetail.mainContainer.setContent(bulkComposite);
    }

    private void performBulkDelete()
    {
        // The progress window is registered with the detail and started before the request is
        // sent, so it is visible for the whole round trip.
        final ProgressWindow progressWindow = new ProgressWindow();
        planDetail.registerChild(progressWindow);
        progressWindow.startProgress();

        service.deletePlans(planDetail.uris, new RPCRegisteredCallback<Void>()
        {

            @Override
            public void callback(Void data)
            {
                // The window is closed on both the success path and the error path, so it does not
                // stay open after the request ends.
                progressWindow.close();
                // If the detail was detached from its parents while the request ran, the removal
                // is not passed on to it.
                if (!planDetail.isRegisteredWithParents())
                {
                    return;
                }
                planDetail.handleRemoved();
            }

            @Override
            public boolean handleError(Throwable caught)
            {
                progressWindow.close();
                // After closing the window, error handling is left to the base callback, and its
                // result is returned unchanged.
                return super.handleError(caught);
            }

        });

    }
}
