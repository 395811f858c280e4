/*
 * Shows a modal dialog for a rich text widget, with an icon, an HTML details text and an optional
 * HTML description, all built through the UiContext widget factory. show() creates the dialog and
 * its content on the first call only and reuses them on later calls. The content is wrapped in an
 * rpc-aware panel that holds a vertical panel filled by addDialogMessage.
 */
package com.cydevia.alm.shared.rt;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialog for showing details of a widget in rich text.
 */
public class WidgetDetailsDialog {

    /**
     * Debug ids for the content panel, the details label and the description label.
     */
    public static final String CONTENT_ID = "widget.details.dialog.content";

    public static final String DETAILS_ID = "widget.details.dialog.details";

    public static final String DESCRIPTION_ID = "widget.details.dialog.description";

    @NotNull
    private final UiContext context;

    @NotNull
    private final SharedLocalization localization;

    private SharedDialog dialog;

    private SharedRpcAwarePanel rpcPanel;

    @NotNull
    private final String title;

    @NotNull
    private final String icon;

    @NotNull
    private final String details;

    @NotNull
    private final String description;

    public WidgetDetailsDialog(@NotNull final UiContext context, @NotNull final String title,
            @NotNull final String icon, @NotNull final String details, @NotNull final String description) {
        super();
        this.context = context;
        this.localization = context.localization();
        this.title = title;
        this.icon = icon;
        this.details = details;
        this.description = description;
    }

    private void createDialog() {
        // Guards against building the dialog twice, so repeated show() calls reuse the same dialog
        // and buttons.
        if (this.dialog != null) {
            return;
        }

        // Fixed width of 460 and modal. createContent runs right after because it needs this
        // dialog to add the button and set the content.
        this.dialog = this.context.create().composite().dialog().title(this.title).setWidth(460).setModal(true);

        this.createContent();
    }

    private void createContent() {
        this.rpcPanel = this.context.create().composite().rpcAwarePanel()
                .setPanelBackground(SharedRpcAwarePanelBackground.White).setUseContentHeight(true)
                .setLabel(this.localization.getString("definition.processing"));
        this.rpcPanel.addStyleName("widget-details-content-panel");

        final SharedPanel panel = this.context.create().composite().verticalPanel();

        this.addDialogMessage(panel);

        // Adds a single localized OK button.
        this.dialog.addButton(this.localization.getString("definition.ok"), true);

        this.rpcPanel.setContent(panel);
        this.dialog.setContent(this.rpcPanel);
    }

    /**
     * Protected so a subclass can change the dialog body; it is called once, while the content is
     * first built.
     */
    protected void addDialogMessage(final SharedPanel panel) {
        final SharedPanel detailsPanel =
                this.context.create().composite().horizontalPanel().ensureDebugId(CONTENT_ID);
        detailsPanel.add(this.context.create().simple().image(this.icon)
                .setStylePrimaryName("widget-details-dialog-icon"));

        final SharedLabel detailsLabel =
                this.context.create().simple().htmlLabel(this.details)
                .setStylePrimaryName("widget-details-dialog-details");
        detailsPanel.add(detailsLabel.ensureDebugId(DETAILS_ID));

        panel.add(detailsPanel);

        // Only an empty description is skipped; a description of spaces alone still gets a label.
        if (!this.description.isEmpty()) {
            final SharedLabel descriptionLabel =
                    this.context.create().simple().htmlLabel(this.description)
                    .setStylePrimaryName("widget-details-dialog-description");
            panel.add(descriptionLabel.ensureDebugId(DESCRIPTION_ID));
        }
    }

    public void show(@Nullable final SharedWidget referenceWidget) {
        // Builds the dialog lazily before showing it, so this method is the only entry point that
        // needs the dialog to exist.
        this.createDialog();
        this.dialog.show(referenceWidget);
    }

}
