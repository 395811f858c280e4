/*
 * Runs a three-button dialog that sets up the test run workflow for one project, or globally when
 * projectId is null. Start hides Start and Cancel and sends a SetupRequest through the universal
 * persist service. On the server, SetupRequest.persist performs the set-up and records any failure
 * and a user-readable message in its own fields, which come back in the returned object. The
 * client callback then shows either OK, which navigates to the matching test run workflow
 * administration page, or Cancel, and replaces the dialog text with a success or failure message.
 */
package com.cydevia.portal.js.editors.enumdesigner;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.api.utils.links.AdministrationLinkBuilder;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunWorkflowSetupWizard {

    private UiContext context = UiContextFactory.getInstance();
    private SharedDialog dialog;
    private SharedButton startButton;
    private SharedButton cancelButton;
    private SharedButton okButton;
    /**
     * Created in createDialog before any message is set. setShownMessage replaces its content each
     * time the text changes, and startSetup hands it to the RPC callback.
     */
    private SharedRpcAwarePanel rpcPanel;
    private String projectId;

    public TestRunWorkflowSetupWizard(@NotNull String projectId) {
        this.projectId = projectId;
    }

    public void open() {
        String title = Localization.getString("administration.workflow.testRunStatus.setUpWorkflow.title");
        String message;
        // A null projectId selects the global wording, matching the repository-level target used
        // by the OK button and the server call.
        if (projectId != null) {
            message = Localization.getString("administration.workflow.testRunStatus.setUpWorkflow.openingMessage");
        } else {
            message = Localization.getString("administration.workflow.testRunStatus.setUpWorkflow.openingMessage.global");
        }
        dialog = createDialog(title, message);
        dialog.show(null);
    }

    @NotNull
    private SharedDialog createDialog(@NotNull String title, @NotNull String message) {
        SharedDialog dialog = context.create().composite().dialog().title(title);
        dialog.setWidth(460).setModal(true).setResizeable(true);
        rpcPanel = context.create().composite().rpcAwarePanel().setPanelBackground(SharedRpcAwarePanelBackground.White).setStylePrimaryName(
                "cydevia-ClientDialog-content-small");
        // Must follow the creation of rpcPanel, because setShownMessage writes into it.
        setShownMessage(message);

        dialog.setContent(rpcPanel);
        // All three button fields are set here before show, since startSetup and its callback
        // toggle them.
        createStartButton(dialog);
        cancelButton = dialog.addButton(Localization.getString("definition.cancel"), true);
        createOkButton(dialog);
        return dialog;
    }

    private void setShownMessage(@NotNull String message) {
        SharedPanel verticaPanel = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-ClientDialog-content-small");
        verticaPanel.add(context.create().simple().htmlLabel(message));
        rpcPanel.setContent(verticaPanel);
    }

    protected void createOkButton(@NotNull SharedDialog dialog) {
        okButton = dialog.addGreenButton(Localization.getString("definition.ok"), true);
        okButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                AdministrationLinkBuilder builder;
                // For example, projectId "p1" leads to that project's administration, and null
                // leads to the repository's.
                if (TestRunWorkflowSetupWizard.this.projectId != null) {
                    builder = context.createPortalLink().project(projectId).administration();
                } else {
                    builder = context.createPortalLink().repository().administration();
                }
                NavigationControler.getInstance().navigate(builder.testRunWorkflow().toEncodedAnchor(), false, true);
            }
        });
        // Hidden until a successful set-up makes it the only visible button.
        okButton.setVisible(false);
    }

    private void createStartButton(@NotNull SharedDialog dialog) {
        startButton = dialog.addGreenButton(Localization.getString("definition.start"), false);
        startButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                startSetup();
            }
        });
    }

    private void startSetup() {
        // Hiding both buttons before the asynchronous call prevents a second Start and leaves no
        // action available until the reply arrives.
        startButton.setVisible(false);
        cancelButton.setVisible(false);
        context.service().universalService().persist(new SetupRequest(projectId), new RPCExtendedCallback<TestRunWorkflowSetupWizard.SetupRequest>(
                null, rpcPanel, false) {
            @Override
            public void callback(SetupRequest result) {
                callback(result.isFailed(), result.getErrorMessage());
            }

            @Override
            public boolean handleError(Throwable caught) {
                // Transport or server errors are shown as a plain failure with Cancel visible,
                // before the default error handling runs.
                callback(true, null);
                return super.handleError(caught);
            }

            private void callback(boolean failed, @Nullable String errorMessage) {
                startButton.setVisible(false);
                // Exactly one of Cancel and OK ends up visible: Cancel after a failure, OK after a
                // success.
                cancelButton.setVisible(failed);
                okButton.setVisible(!failed);

                String message;
                if (!failed) {
                    message = Localization.getString("administration.workflow.testRunStatus.setUpWorkflow.succeeded");
                } else if (errorMessage != null) {
                    message = Localization.getString("administration.workflow.testRunStatus.setUpWorkflow.failedWithMessage", errorMessage);
                } else {
                    message = Localization.getString("administration.workflow.testRunStatus.setUpWorkflow.failed");
                }

                setShownMessage(message);
            }
        });
    }

    public static class SetupRequest implements CanBePersistedOnServer {

        private String projectId;
        private String errorMessage;
        private boolean failed;

        /**
         * A null projectId asks for the global set-up.
         */
        public SetupRequest(@Nullable String projectId) {
            this.projectId = projectId;
        }

        @SuppressWarnings("unused")
        private SetupRequest() {

        }

        /**
         * Runs only on the server, as marked by GwtIncompatible. If an exception yields a
         * user-friendly message, that message and the failed flag are recorded and persist returns
         * normally. Any other exception is rethrown wrapped in RuntimeException, after failed has
         * already been set.
         */
        @Override
        @GwtIncompatible
        public void persist(@NotNull InternalWriteTransaction transaction) {
            try {
                ((InternalReadOnlyTransaction) transaction).testRuns().setupWorkflow(projectId);
            } catch (Exception e) {
                failed = true;
                errorMessage = ExceptionUtils.handleUserFriendlyExceptions(e);
                if (errorMessage != null) {
                    return;
                }
                throw new RuntimeException(e);
            }
        }

        @Nullable
        public String getErrorMessage() {
            return errorMessage;
        }

        public boolean isFailed() {
            return failed;
        }

    }

}
