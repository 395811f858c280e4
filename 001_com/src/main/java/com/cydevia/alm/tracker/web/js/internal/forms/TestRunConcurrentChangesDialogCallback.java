/*
 * Handles the result of saving a test run: when the server reports no concurrent change, the
 * result goes straight to saveCallback. Otherwise it opens a modal warning dialog. If
 * executesSecureAction returns false for the test run, the user may overwrite, which marks the run
 * as forced and saves it again through the service with the same saveCallback, or cancel. If it
 * returns true, only a denial message and a close button are shown. Cancel, close, the dialog's
 * own close and any RPC error all call closeCallback.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.tracker.web.internal.shared.JSTestRun;
import com.cydevia.alm.ui.client.model.PObjectDataService;
import com.cydevia.alm.ui.client.model.PObjectDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.reina.web.js.util.IJSCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class TestRunConcurrentChangesDialogCallback extends RPCCallback<JSTestRun> {
    /**
     * Each callback instance creates its own service proxy, which the overwrite button uses.
     */
    private final PObjectDataServiceAsync service = (PObjectDataServiceAsync) CydeviaRPCRB.setTo(GWT.<PObjectDataService> create(PObjectDataService.class));
    private final RPCCallback saveCallback;
    private final JSTestRun testRun;
    private SecureActionsDelegate secureActionsDelegate;
    private IJSCallback closeCallback;

    public TestRunConcurrentChangesDialogCallback(@NotNull SecureActionsDelegate secureActionsDelegate,
                                                  @NotNull final RPCCallback saveCallback,
                                                  @NotNull final JSTestRun testRun,
                                                  @NotNull IJSCallback closeCallback) {
        this.secureActionsDelegate = secureActionsDelegate;
        this.saveCallback = saveCallback;
        this.testRun = testRun;
        this.closeCallback = closeCallback;
    }

    @Override
    public void callback(final JSTestRun result) {
        if (!result.hasConcurrentChange()) {
            saveCallback.callback(result);
            return;
        }

        final UiContext context = UiContextFactory.getInstance();
        final SharedDialog dialog = context.create().composite().dialog().title(context.localization().getString("definition.warning"));
        dialog.setWidth(460).setModal(true).setResizeable(true);

        final SharedPanel verticalPanel = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-ClientDialog-content-small");
        // The message and buttons depend on the secure-action check: overwrite is offered only
        // when it returns false.
        if (!secureActionsDelegate.executesSecureAction(testRun)) {
            verticalPanel.add(context.create().simple().htmlLabel(context.localization().getString("form.testrun.concurrentChanges.confirm")));

            createOkButton(context, dialog);

            dialog.addButton(context.localization().getString("definition.cancel"), true)
                                 .addClickHandler(createCloseHandler());
        } else {
            verticalPanel.add(context.create().simple().htmlLabel(context.localization().getString("form.testrun.concurrentChanges.denied")));
            dialog.addButton(context.localization().getString("definition.close"), true)
                    .addClickHandler(createCloseHandler());
        }

        dialog.setContent(verticalPanel);
        // Closing the dialog window itself also calls closeCallback, not only the buttons.
        dialog.setCloseHandler(createCloseHandler());
        dialog.show(null);
    }

    private SharedEventHandler createCloseHandler() {
        // Each call returns a new handler, but every handler calls the same closeCallback.
        return new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                closeCallback.callBack();
            }
        };
    }

    private void createOkButton(@NotNull final UiContext context, @NotNull final SharedDialog dialog) {
        SharedButton okButton = dialog.addButton(context.localization().getString("definition.overwrite"), true);
        okButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // The flag is set on the test run held by this callback, not on the returned
                // result, before it is sent again.
                testRun.setForcedSave(true);
                // The reply goes to saveCallback directly, not to this callback, so the forced
                // save does not check again for a concurrent change.
                service.saveInstance(testRun, null, NavigationControler.getInstance().getCurrentContext().getRole(), saveCallback);
            }
        });
    }

    @Override
    public boolean handleError(final Throwable error) {
        // A failed RPC also calls closeCallback, so the caller's close step runs on errors too.
        closeCallback.callBack();
        return false;
    }
}
