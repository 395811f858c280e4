/*
 * Client dialog shown when a space has no home page. Nothing is built at construction; the dialog
 * and its content are created on the first call to show and then reused. When canCreate is set, a
 * green button sends a CreateHomePageRequest through the universal service, and on success the
 * dialog closes and the browser page reloads. Without canCreate the dialog only states that the
 * page is missing and offers a single button that closes it.
 */
package com.cydevia.alm.shared.rt;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.Window;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateHomePageDialog {

    @NotNull
    protected final UiContext context;
    @NotNull
    protected final SharedLocalization localization;
    /**
     * This stays null until the first show. tryInitDialog uses that null as its flag, so the
     * content and buttons are added only once.
     */
    protected SharedDialog dialog;
    /**
     * The content panel sits inside this panel, which is also passed to the RPC callback and is
     * labelled with the processing text.
     */
    protected SharedRpcAwarePanel rpcPanel;
    @NotNull
    protected String projectId;
    @NotNull
    private SpaceReference spaceReference;
    /**
     * This flag decides the extra question text, whether the create button exists, and the label
     * of the closing button.
     */
    private boolean canCreate = false;

    public CreateHomePageDialog(final @NotNull UiContext context, final @NotNull SpaceReference spaceReference, final boolean canCreate) {
        super();
        this.context = context;
        // The project id is captured here at construction, but createObject reads
        // context.currentProjectId() again at click time instead of using this field.
        this.projectId = context.currentProjectId();
        this.spaceReference = spaceReference;
        this.localization = context.localization();
        this.canCreate = canCreate;
    }

    private void tryInitDialog() {
        if (dialog == null) {
            dialog = context.create().composite().dialog().title(localization.getString("richpages.creationDialog.homePage.title")).setWidth(400).setModal(true);
            createContent();
        }
    }

    private void createContent() {
        rpcPanel = context.create().composite().rpcAwarePanel().setPanelBackground(SharedRpcAwarePanelBackground.White).setUseContentHeight(true)
                .setLabel(localization.getString("definition.processing"));

        SharedPanel panel = context.create().composite().verticalPanel();
        addDialogMessage(panel);

        if (canCreate) {
            // The create button is added before the closing button, so it comes first in the
            // dialog's button order.
            SharedButton createButton = this.dialog.addGreenButton(localization.getString("richpages.creationDialog.homePage.createButton.label"), false);
            createButton.addClickHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    createObject();
                }
            });
        }
        this.dialog.addButton(
                canCreate ? localization.getString("definition.close") : localization.getString("richpages.creationDialog.homePage.okButton.label"),
                true);

        rpcPanel.setContent(panel);

        this.dialog.setContent(rpcPanel);
    }

    /**
     * Subclasses can override this to change the message. The question line is added only when
     * creation is offered.
     */
    protected void addDialogMessage(final SharedPanel panel) {
        panel.add(context.create().simple().label(localization.getString("core.repository.message.pageDoesNotExist")));
        if (canCreate) {
            panel.add(context.create().simple().htmlLabel("<br/>"));
            panel.add(context.create().simple().label(localization.getString("richpages.creationDialog.homePage.pageInitializeQuestion")));
        }
    }

    private void createObject() {
        // A new request is built on each click, using the space reference given at construction.
        CanBePersistedOnServer request = new CreateHomePageRequest(context.currentProjectId(), spaceReference);
        context.service().universalService().persist(request, new RPCExtendedCallback<CanBePersistedOnServer>(null, rpcPanel, false) {
            @Override
            public void callback(@Nullable CanBePersistedOnServer result) {
                // The dialog is closed before the refresh, and only inside the success callback.
                dialog.close();
                refreshPage();
            }
        });
    }

    /**
     * The reload is skipped when the code is not running as GWT client code.
     */
    protected void refreshPage() {
        if (GWT.isClient()) {
            Window.Location.reload();
        }
    }

    /**
     * Every call to show goes through tryInitDialog, so the first call builds the dialog and later
     * calls show the same instance again.
     */
    public void show(@Nullable final SharedWidget referenceWidget) {
        tryInitDialog();
        dialog.show(referenceWidget);
    }
}
