/*
 * Shows a modal dialog that offers to convert an object's wiki content into a rich page, then
 * sends that conversion to the server. The dialog is built once, on the first show call, and holds
 * a localized description, an optional checkbox, an upgrade button and a close button. Clicking
 * upgrade asks the subclass for a request and persists it through the universal service. On
 * success it closes the dialog and publishes the subclass's callback message. Subclasses supply
 * the request and the object-type words placed into the messages.
 */
package com.cydevia.alm.shared.rt;

import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedCheckbox;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.reina.web.js.util.JSClientMessageHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractConvertWikiToRichPageDialog {

    protected final UiContext context;
    protected final SharedLocalization localization;

    /**
     * Null until the first show; createDialog tests it, so later show calls reuse the same dialog
     * instead of adding its buttons again.
     */
    protected SharedDialog dialog;
    protected SharedRpcAwarePanel rpcPanel;
    /**
     * Assigned only by addCheckbox, and only when canUseReportFromTemplate is true; otherwise it
     * stays null, so readers must check that flag first.
     */
    protected SharedCheckbox checkbox;
    protected String projectId;
    protected String objectId;
    protected boolean canUseReportFromTemplate;

    @NotNull
    protected abstract CanBePersistedOnServer createRequest();

    /**
     * Null by default, in which case refreshWikiPage publishes nothing after a conversion.
     */
    @Nullable
    protected String getCallbackMethod() {
        return null;
    }

    /**
     * These three labels fill the placeholders of the localized description texts; the defaults
     * put empty strings there.
     */
    @NotNull
    protected String getObjectType() {
        return "";
    }

    @NotNull
    protected String getPluralObjectType() {
        return "";
    }

    @NotNull
    protected String getAccessoryObjectType() {
        return "";
    }

    public AbstractConvertWikiToRichPageDialog(
            @NotNull final UiContext context,
            @NotNull final String objectId,
            @NotNull final String projectId,
            final boolean canUseReportFromTemplate) {
        this.context = context;
        this.objectId = objectId;
        this.projectId = projectId;
        this.canUseReportFromTemplate = canUseReportFromTemplate;
        this.localization = context.localization();
    }

    private void createDialog() {
        if (dialog == null) {
            dialog = context.create().composite().dialog()
                    .title(localization.getString("richpages.conversionDialog.title"))
                    .setWidth(600)
                    .setModal(true);
            // Runs after dialog is assigned, because createContent adds the buttons and the
            // content to this.dialog.
            createContent();
        }
    }

    private void convertObject() {
        // The request is built at click time, so it reflects the checkbox state at that moment.
        CanBePersistedOnServer request = createRequest();
        context.service().universalService().persist(request, new RPCExtendedCallback<CanBePersistedOnServer>(null, rpcPanel, false) {

            @Override
            public void callback(final CanBePersistedOnServer result) {
                // Reached when the persist call delivers a result: the dialog closes first, then
                // the refresh message is published.
                AbstractConvertWikiToRichPageDialog.this.dialog.close();
                refreshWikiPage();
            }
        });
    }

    protected void refreshWikiPage() {
        String callbackMethod = getCallbackMethod();
        if (callbackMethod != null) {
            // The message carries an empty payload, so listeners can tell what to refresh only
            // from its name.
            JSClientMessageHandler.getInstance().publish(callbackMethod, "");
        }
    }

    private void createContent() {
        // This rpc-aware panel wraps the whole content, shows the processing label and is handed
        // to the persist callback.
        rpcPanel = context
                .create().composite().rpcAwarePanel()
                .setPanelBackground(SharedRpcAwarePanelBackground.White)
                .setUseContentHeight(true)
                .setLabel(localization.getString("definition.processing"));

        SharedPanel panel = context.create().composite().verticalPanel();
        // The order sets the layout: the description comes first and the optional checkbox row
        // sits below it.
        addDialogMessage(panel);
        addCheckbox(panel);

        SharedButton convertButton = this.dialog.addGreenButton(localization.getString("richpages.conversionDialog.upgradeButton.label"), false);
        convertButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable final SharedEvent event) {
                convertObject();
            }
        });

        this.dialog.addButton(localization.getString("definition.close"), true);
        rpcPanel.setContent(panel);
        this.dialog.setContent(rpcPanel);
    }

    protected void addDialogMessage(final SharedPanel panel) {
        // The first text receives the object type, accessory type and plural type in that order;
        // the second text receives only the accessory type.
        panel.add(context.create().simple().htmlLabel(localization.getString("richpages.conversionDialog.descriptionPart1",
                new String[] { getObjectType(),
                getAccessoryObjectType(),
                getPluralObjectType() })));

        panel.add(context.create().simple().htmlLabel("<br/><br/>"));
        panel.add(context.create().simple().htmlLabel(localization.getString("richpages.conversionDialog.descriptionPart2",
                new String[] { getAccessoryObjectType() })));
    }

    private void addCheckbox(@NotNull final SharedPanel panel) {
        // Without template reports there is no checkbox row at all, and the checkbox field keeps
        // its null value.
        if (!canUseReportFromTemplate) {
            return;
        }

        panel.add(context.create().simple().htmlLabel("<br/><br/>"));

        SharedPanel checkBoxPanel = context.create().composite().horizontalPanel();

        checkBoxPanel.add(checkbox = context.create().button().checkbox());
        checkBoxPanel.add(
                context
                        .create()
                        .simple()
                        .label(localization.getString("richpages.conversionDialog.checkbox.label", new String[] { getObjectType() }))
                        .setStylePrimaryName("cydevia-ConversionDialog-Checkbox-Label"));

        panel.add(checkBoxPanel);
    }

    /**
     * Builds the dialog on the first call only, then shows it relative to referenceWidget, which
     * may be null.
     */
    public void show(@Nullable final SharedWidget referenceWidget) {
        createDialog();
        dialog.show(referenceWidget);
    }
}
