/*
 * Drives a dialog in which the user picks resource-traceability repositories of one project and
 * starts a run for them. show asks the server to initialize a fresh RtExecutionPanel and opens the
 * dialog at once; when the reply arrives, the returned panel is installed in the container and
 * wired to enable Run only while something is selected. Run copies the tree selection into the
 * panel's data, leaves only Close visible, and sends the panel to the server to persist. The panel
 * that comes back replaces the content, and executionPanel always points to the latest server
 * copy.
 */
package com.cydevia.alm.ui.shared.wiki.repositories.resourcetraceability;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtExecutionDialog {

    @NotNull
    private final UiContext context;

    @NotNull
    private String projectId;

    // content
    private RtExecutionPanel executionPanel;

    // UI
    private SharedDialog dialog;
    private SharedRpcAwarePanel container;
    private SharedButton executeButton;
    private SharedButton cancelButton;
    private SharedButton closeButton;

    /**
     * Enables Run only while the installed panel reports a selection. The null guard covers calls
     * that arrive before any panel is installed.
     */
    private Runnable selectionChangeListener;

    public RtExecutionDialog(@NotNull UiContext context, @NotNull String projectId) {
        this.context = context;

        this.projectId = projectId;

        this.initializeDialog();

        // Built after initializeDialog, so executeButton already exists when the listener first
        // fires.
        this.selectionChangeListener = new Runnable() {
            @Override
            public void run() {
                if (executionPanel != null) {
                    executeButton.setEnabled(executionPanel.hasItemsSelected());
                }
            }
        };
    }

    private void initializeDialog() {
        // initialize the container for execution panel
        this.container = this.context.create().composite().rpcAwarePanel().setPanelBackground(SharedRpcAwarePanelBackground.White);
        // Matches the 200 px that installExecutionPanel later passes to resizePanel.
        this.container.setHeight(200);

        this.dialog = this.context.create().composite().dialog().title(this.context.localization().getString("administration.resourceTraceability.runConfigDialog.title"));
        this.dialog.setWidth(450);
        this.dialog.setHeight(300);
        this.dialog.setCloseOnEscape(true);
        this.dialog.setResizeMoveHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                if (RtExecutionDialog.this.executionPanel != null) {
                    // The 180 px are kept for the parts of the dialog outside the panel. For
                    // example, a client height of 300 leaves 120 for the panel; a negative result
                    // skips the resize.
                    int newHeight = RtExecutionDialog.this.dialog.getClientHeight() - 180;
                    if (newHeight >= 0) {
                        RtExecutionDialog.this.executionPanel.resizePanel(newHeight);
                    }
                }
            }
        });

        this.dialog.setContent(this.container);
        String executeLabel = this.context.localization().getString("administration.resourceTraceability.runConfigDialog.runButton.label");
        // Clicking Run leads to handleExecute, which needs a panel installed by show's callback;
        // the button stays disabled until the selection listener enables it.
        this.executeButton = this.dialog.addGreenButton(executeLabel, false).addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                handleExecute();
            }
        });
        this.cancelButton = this.dialog.addButton(this.context.localization().getString("definition.cancel"), true);
        this.closeButton = this.dialog.addButton(this.context.localization().getString("definition.close"), true);

        // Starts in selection mode: Run and Cancel visible, Close hidden.
        updateButtonsVisibility(false);
    }

    /**
     * The order matters: beforePersist must fill the data before the panel is serialized. The
     * buttons switch first so a second run cannot be started while the request is pending;
     * handleError switches them back.
     */
    protected void handleExecute() {
        // transfer selected items
        this.executionPanel.beforePersist();
        
        // show only the close button
        updateButtonsVisibility(true);

        // run
        RPCExtendedCallback<RtExecutionPanel> callback = new RPCExtendedCallback<RtExecutionPanel>(null, this.container, false) {

            // on success
            @Override
            public void callback(RtExecutionPanel result) {
                // install panel with resource traceability result
                installExecutionPanel(result);
            }

            // on failure
            @Override
            public boolean handleError(Throwable caught) {
                // restore buttons before showing error
                updateButtonsVisibility(false);

                return super.handleError(caught); // and show error
            }
        };

        // Only the panel's non-transient data (project id and per-category selection) is sent; the
        // tree widgets are transient and stay on the client.
        this.context.service().universalService().persist(this.executionPanel, callback);
    }

    /**
     * true shows only Close, false shows only Run and Cancel.
     */
    private void updateButtonsVisibility(boolean closeOnly) {
        this.executeButton.setVisible(!closeOnly);
        this.cancelButton.setVisible(!closeOnly);
        this.closeButton.setVisible(closeOnly);
    }

    /**
     * Each call initializes a new panel on the server, so Run is disabled again until the new
     * panel reports a selection.
     */
    public void show(@Nullable SharedWidget referenceWidget) {
        // disable execute button before initialize is finished
        this.executeButton.setEnabled(false);

        RPCCallback<RtExecutionPanel> callback = new RPCCallback<RtExecutionPanel>(null, this.container, false) {

            @Override
            public void callback(RtExecutionPanel result) {
                // The panel is installed before the listener is registered because
                // addSelectionListener needs the selector, which the panel builds only inside
                // getUiProxy.
                executeParentCallback(result);

                // install created panel
                installExecutionPanel(result);

                // register our listener
                result.addSelectionListener(RtExecutionDialog.this.selectionChangeListener);
            }
        };

        // The panel is sent with only its project id; the server fills in the categories before
        // returning it.
        this.context.service().universalService().initialize(new RtExecutionPanel(this.projectId), callback);
        // The dialog opens without waiting for the reply; the callback fills the container later.
        this.dialog.show(referenceWidget);
    }

    private void installExecutionPanel(@NotNull RtExecutionPanel executionPanel) {
        // store it
        this.executionPanel = executionPanel;

        // install content to dialog container
        this.container.setContent(executionPanel.getUiProxy(this.context));
        this.container.setStyleProperty("height", "100%");

        // With the 35 px description height, the selector gets 200 - 35 = 165 px.
        executionPanel.resizePanel(200);
    }

}
