/*
 * Builds the approvals sidebar once, on the first getUiProxy call, and keeps it afterwards. The
 * layout is a header, an all/my switch, statistics, a central column, a save bar in tracker
 * context only, and comments in the remaining space. The central column holds the invite button,
 * the selected-item label, the approve buttons, the revert button and the details. Every user
 * action is passed to ApprovalsPanelWidgetCallback. update(selectedUris) later reads
 * ApprovalsModel to set visibility and to push details into the child widgets. Because getUiProxy
 * stores the context and creates all child widgets, it must run before update, switchMode,
 * updateSaveButton or the progress getters are used.
 */
package com.cydevia.alm.shared.tracker.sidebar.approvals.impl;

import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelHeader;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.button.SharedSwitch;
import com.cydevia.alm.shared.widget.button.SharedToggleButton;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.input.SharedTextArea;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.reina.web.js.util.ClipboardTool;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ApprovalsPanelWidget implements HasUiProxy {

    private static final String SELECTED_WI_PANEL = "cydevia-Approvals-selectedWIPanel";
    private static final String WI_LABEL = "cydevia-Approvals-wiLabel";
    private static final String HORIZONTAL_LINE = "cydevia-Approvals-hLine";
    private static final String MAIN_PANEL_STYLE = "cydevia-Approvals-mainPanel";
    private static final String SAVE_PANEL_STYLE = "cydevia-TestRunPlanning-savePanel";
    private static final String SAVE_BUTTON_STYLE = "cydevia-Approvals-saveButton";

    public static final String SAVE_ICON_URL = "/cydevia/ria/images/actions/save.gif";
    public static final String REVERT_ICON_URL = "/cydevia/ria/images/actions/revert_approval.png";
    public static final String INVITE_ICON_URL = "/cydevia/ria/images/actions/invite_for_approval.png";

    /**
     * Set on the first getUiProxy call and read by every create helper, so the helpers must not
     * run earlier.
     */
    private UiContext context;

    private ApprovalsPanelWidgetCallback callback;

    private SharedDockLayoutPanel container;
    private SidebarPanelHeader header;
    private SharedRpcAwarePanel progressContainer;


    private ApprovalsButtonsWidget buttonWidget;
    private ApprovalsDetailsWidget detailsWidget;
    private ApprovalsStatisticsWidget statisticsWidget;
    private ApprovalsCommentsWidget commentsWidget;

    private SharedPanel invitePanel;
    private SharedPanel wiLabelPanel;
    private SharedLabel wiNameLabel;
    private SharedPanel revertPanel;
    private SharedButton revertButton;
    private SharedButton saveButton;

    /**
     * Controls whether the save button is visible; whether it is enabled follows the model's
     * pending changes.
     */
    private boolean showSaveButton;
    private boolean hasRefreshButton;

    private ApprovalsModel approvalsModel;

    private SharedDialog inviteDialog;
    private SharedTextArea inviteUrlTextArea;
    /**
     * While null, update keeps the invite panel hidden. The value is copied into the dialog's text
     * area each time the dialog opens, so a later setInviteURL takes effect on the next open.
     */
    private String inviteURL;

    /**
     * Creates a new panel widget
     *
     * @param callback        listener for panel events
     */
    public ApprovalsPanelWidget(ApprovalsPanelWidgetCallback callback, boolean hasSaveButton, boolean hasRefreshButton, ApprovalsModel approvalsModel) {
        this.callback = callback;
        this.showSaveButton = hasSaveButton;
        this.hasRefreshButton = hasRefreshButton;
        this.approvalsModel = approvalsModel;
    }

    public String getInviteURL() {
        return inviteURL;
    }

    public void setInviteURL(String inviteURL) {
        this.inviteURL = inviteURL;
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // The widgets are built only once; later calls return the same container and ignore the
        // context argument.
        if (container == null) {
            this.context = context;
            // The resolved-comments preference is loaded before the header is built, because the
            // header's menu item reads it to set its initial check mark.
            approvalsModel.setDisplayResolvedComments(context.uiData().getBoolean("approvals.comments.displayResolved"));

            container = context.create().composite().dockLayoutPanel().setStylePrimaryName(MAIN_PANEL_STYLE);

            // The north sections get fixed heights (48, then 32, 80 and 224 inside the sub-panel),
            // and the comments panel set as center takes the remaining space.
            container.addNorth(createHeaderPanel(), 48);

            progressContainer = context.create().composite().rpcAwarePanel().setStylePrimaryName("cydevia-SidebarPanel");
            final SharedDockLayoutPanel subheaderPanel = context.create().composite().dockLayoutPanel().setStylePrimaryName(MAIN_PANEL_STYLE);

            subheaderPanel.addNorth(createAllMySwitcher(), 32);
            subheaderPanel.addNorth(createStatisticsPanel(), 80);

            final SharedPanel centralPanel = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-Approvals-centralPanel");
            centralPanel.horizontalAlignment().center();
            centralPanel.add(createInvitePanel());
            centralPanel.add(createWILabelPanel());
            centralPanel.add(createButtonsPanel());
            centralPanel.add(createRevertPanel());
            centralPanel.add(createDetailsPanel());
            subheaderPanel.addNorth(centralPanel, 224);

            // The save panel exists only in tracker context, so saveButton stays null elsewhere;
            // updateSaveButton checks for that.
            if (this.approvalsModel.getPanelContext().isTracker()) {
                subheaderPanel.addSouth(createSavePanel(), 80);
            }

            subheaderPanel.setCenter(createCommentsPanel());

            progressContainer.setContent(subheaderPanel);
            container.setCenter(progressContainer);
        }


        return container;
    }

    private SharedWidget<?> createHeaderPanel() {
        header = new SidebarPanelHeader(getHeaderLabel(), getHeaderIcon(), hasRefreshButton,
                new SidebarPanelHeader.SidebarPanelHeaderCallback() {
                    @Override
                    public void refresh() {
                        callback.refresh();
                    }

                    @Override
                    public void close() {
                        callback.close();
                    }
                });
        StrictList<SharedMenuItem> menuItems = getSettingsMenuItems();
        if (menuItems != null) {
            header.setOptionsMenuItems(menuItems);
        }
        return header.getUiProxy(context);
    }

    private StrictList<SharedMenuItem> getSettingsMenuItems() {
        return new StrictListImpl<>(new SharedMenuItem[]{createShowResolvedItemsMenuItem()});
    }

    private SharedMenuItem createShowResolvedItemsMenuItem() {
        final SharedMenuItem resolvedItemsItem = context.create().button().menuItem(context.localization().getString("richtext.sidebar.comments.showResolvedComments"));
        // Each selection flips the model flag, redraws the comments, and then sets the check mark
        // from the new flag value so the two stay in step.
        resolvedItemsItem.setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                if (approvalsModel != null) {
                    approvalsModel.toggleResolvedComments();
                    commentsWidget.refresh();
                    resolvedItemsItem.setCheckedIcon(approvalsModel.canDisplayResolvedComments());
                }
            }
        });
        resolvedItemsItem.setCheckedIcon(approvalsModel.canDisplayResolvedComments());
        return resolvedItemsItem;
    }

    private String getHeaderLabel() {
        if (approvalsModel.isMyApprovals()) {
            return context.localization().getString("approvals.sidebar.title.myApprovals");
        } else {
            return context.localization().getString("approvals.sidebar.title.allApprovals");
        }
    }

    private String getHeaderIcon() {
        if (approvalsModel.isMyApprovals()) {
            return "/cydevia/ria/images/sidebars/myApprovalsIcon.png";
        } else {
            return "/cydevia/ria/images/sidebars/allApprovalsIcon.png";
        }
    }

    @NotNull
    private SharedWidget<?> createAllMySwitcher() {
        String allApprovalsTitle = context.localization().getString("approvals.sidebar.title.allApprovals");
        String myApprovalsTitle = context.localization().getString("approvals.sidebar.title.myApprovals");
        final SharedSwitch tabSwitch = context.create().button().tabSwitch().fillWidth();

        final SharedToggleButton allApprovals = tabSwitch.addButton().setLabel(allApprovalsTitle);
        final SharedToggleButton myApprovals = tabSwitch.addButton().setLabel(myApprovalsTitle);

        tabSwitch.setSelectionListener(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // Passes true when the My Approvals button (the second one added) is selected and
                // false for All Approvals.
                callback.modeSwitched((myApprovals == tabSwitch.getSelected()));
            }
        });

        // The initially selected tab follows the model's current mode.
        tabSwitch.select(approvalsModel.isMyApprovals() ? myApprovals : allApprovals);

        return tabSwitch;
    }

    private SharedWidget<?> createStatisticsPanel() {
        statisticsWidget = new ApprovalsStatisticsWidget(approvalsModel, callback);
        return statisticsWidget.getUiProxy(context);
    }


    private SharedWidget<?> createInvitePanel() {
        // The dialog, and with it inviteUrlTextArea, is created here, before the click handler
        // that uses both.
        inviteDialog = createInviteDialog();
        invitePanel = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-Approvals-invitePanel") ;
        final SharedButton inviteButton = context.create().button().plain();
        inviteButton.setStylePrimaryName("cydevia-Approvals-invite");
        inviteButton.setIcon(INVITE_ICON_URL).setLabel(context.localization().getString("approvals.sidebar.buttons.invite"));
        inviteButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // The dialog opens next to the button. Focusing the field and selecting all of its
                // text lets the user copy the URL right away.
                inviteDialog.show(inviteButton);
                inviteUrlTextArea.setValue(inviteURL);
                inviteUrlTextArea.setFocus(true);
                inviteUrlTextArea.selectAll();
            }
        });
        invitePanel.horizontalAlignment().center().add(inviteButton);
        return invitePanel;
    }

    private SharedDialog createInviteDialog() {
        final SharedDialog dialog = context.create().composite().dialog().title(context.localization().getString("approvals.sidebar.inviteForApprovalDialog.title"));
        dialog.setWidth(550).setResizeable(false);
        dialog.addButton(context.localization().getString("definition.cancel"), true);

        SharedPanel content = context.create().composite().verticalPanel();
        content.add(context.create().simple().htmlLabel(context.localization().getString("approvals.sidebar.inviteForApprovalDialog.message")));
        inviteUrlTextArea = context.create().input().textArea().setStylePrimaryName("cydevia-Approvals-inviteUrlTextArea");

        // The close-on-copy hook is attached only when the text area is backed by a client GWT
        // widget; otherwise the dialog is closed only through its cancel button.
        if (inviteUrlTextArea instanceof ClientWidget) {
            ClipboardTool.addCloseOnCopy(((ClientWidget) inviteUrlTextArea).getGwtWidget(), "ApprovalsPanelWidget_createInviteDialog", new Runnable() {
                @Override
                public void run() {
                    dialog.close();
                }
            });
        }

        content.add(inviteUrlTextArea);
        dialog.setContent(content);
        return dialog;
    }

    private SharedPanel createWILabelPanel() {
        wiLabelPanel = context.create().composite().horizontalPanel().setStylePrimaryName(SELECTED_WI_PANEL);
        // Stays hidden until update receives a non-empty selection.
        wiLabelPanel.setVisible(false);
        wiNameLabel = context.create().simple().label("").setStylePrimaryName(WI_LABEL);
        wiLabelPanel.add(wiNameLabel);
        SharedLabel separator = context.create().simple().label("").setStylePrimaryName(HORIZONTAL_LINE);
        wiLabelPanel.add(separator);
        // The separator line fills the row's remaining width next to the name label.
        wiLabelPanel.setSize(separator, "100%");
        return wiLabelPanel;
    }

    private SharedPanel createRevertPanel() {
        revertPanel = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-Approvals-revertPanel");
        revertPanel.horizontalAlignment().center();

        revertButton = context.create().button().plain().setStylePrimaryName("cydevia-Approvals-revertButton");
        revertButton.setIcon(REVERT_ICON_URL);
        revertButton.setLabel(context.localization().getString("approvals.sidebar.buttons.revert"));
        revertButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // A click is ignored when there is no event or when the revert panel is hidden.
                if (event != null && revertPanel.isVisible()) {
                    callback.revert();
                }
            }
        });
        revertPanel.setVisible(false);
        revertPanel.add(revertButton);

        return revertPanel;
    }

    private SharedWidget<?> createButtonsPanel() {
        buttonWidget = new ApprovalsButtonsWidget(callback, approvalsModel);
        SharedWidget<?> panel = buttonWidget.getUiProxy(context);
        // The approve/disapprove buttons start hidden; update shows them once something is
        // selected.
        panel.setVisible(false);
        return panel;
    }

    private SharedWidget<?> createDetailsPanel() {
        detailsWidget = new ApprovalsDetailsWidget(callback, approvalsModel);
        return detailsWidget.getUiProxy(context);
    }

    private SharedWidget<?> createCommentsPanel() {
        this.commentsWidget = new ApprovalsCommentsWidget(approvalsModel);
        return commentsWidget.getUiProxy(context);
    }

    private SharedPanel createSavePanel() {
        SharedPanel savePanel = context.create().composite().verticalPanel().setStylePrimaryName(SAVE_PANEL_STYLE);
        saveButton = context.create().button().plain().setStylePrimaryName(SAVE_BUTTON_STYLE);
        saveButton.setVisible(showSaveButton);
        saveButton.setEnabled(false);
        saveButton.setIcon(SAVE_ICON_URL);
        saveButton.setLabel(context.localization().getString("approvals.sidebar.action.saveButton"));
        saveButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // Disabling before the callback stops a second click from starting another save.
                // updateSaveButton or update enables the button again when the model reports
                // changes.
                if (saveButton.isEnabled()) {
                    saveButton.setEnabled(false);
                    callback.save();
                }
            }
        });
        savePanel.add(saveButton);
        return savePanel;
    }

    public void updateSaveButton() {
        if (saveButton != null) {
            // The button is enabled exactly when the model's details report unsaved changes.
            saveButton.setEnabled(approvalsModel.getDetails().hasChanges());
        }
    }

    public SharedRpcAwarePanel getProgressWidget() {
        return progressContainer;
    }

    public SharedRpcAwarePanel getStatisticsProgressWidget() {
        return statisticsWidget.getProgressWidget();
    }

    /**
     * Call after each change to the selection or the model. For example, a single URI shows the ID
     * that JSWorkItem extracts from that URI, while three URIs show the localized "selected" text
     * with the argument "3".
     */
    public void update(Set<String> selectedUris) {
        header.setIcon(getHeaderIcon());
        header.setTitle(getHeaderLabel());

        // Invitations are offered only in All Approvals mode and only once an invite URL has been
        // set.
        invitePanel.setVisible(!approvalsModel.isMyApprovals() && inviteURL != null);
        revertPanel.setVisible(approvalsModel.isMyApprovals());

        //Update buttons and selected items reference
        if (selectedUris != null && !selectedUris.isEmpty()) {
            if (selectedUris.size() == 1) {
                String uri = selectedUris.iterator().next();
                wiNameLabel.setLabel(JSWorkItem.getRevisionObjectIDFromSubterraURI(uri).getId());
            } else {
                wiNameLabel.setLabel(context.localization().getString("approvals.sidebar.items.selected", new String[]{String.valueOf(selectedUris.size())}));
            }
            wiLabelPanel.setVisible(true);
            buttonWidget.setDetails(approvalsModel.getDetails(), selectedUris);
            buttonWidget.getUiProxy(context).setVisible(true);
            detailsWidget.setDetails(approvalsModel.getDetails(), selectedUris);
        } else {
            wiLabelPanel.setVisible(false);
            buttonWidget.getUiProxy(context).setVisible(false);
            detailsWidget.getUiProxy(context).setVisible(false);
        }
        // The comments widget receives the selection even when it is null or empty.
        commentsWidget.instancesSelected(selectedUris);

        if (approvalsModel.getDetails() != null) {
            if (approvalsModel.getOriginalStatistics() != null) {
                if (approvalsModel.getPanelContext().isTracker()) {
                    // Statistics are disabled in a tree view unless that tree is a document tree.
                    statisticsWidget.setDisabled(approvalsModel.getPanelContext().asTracker().isTree() && !approvalsModel.getPanelContext().asTracker().isDocumentTree());
                }
                statisticsWidget.update();
            }
            if (approvalsModel.getPanelContext().isTracker()) {
                // In tracker context saveButton is not null, because getUiProxy created the save
                // panel.
                saveButton.setEnabled(approvalsModel.getDetails().hasChanges());
            }
            // Revert is shown only in My Approvals mode, and only when the details hold status
            // changes for the selected URIs.
            revertButton.setVisible(approvalsModel.isMyApprovals() && approvalsModel.getDetails().hasStatusChanges(selectedUris));
        } else {
            revertButton.setVisible(false);
        }
    }


    public ApprovalsCommentsWidget getCommentsWidget() {
        return commentsWidget;
    }

    public void switchMode() {
        detailsWidget.switchMode();
    }

    /**
     * Callback for panel events
     */
    public interface ApprovalsPanelWidgetCallback {
        void approve(Set<String> uris);

        void disapprove(Set<String> uris);

        void comment(Set<String> uris);

        void save();

        void close();

        void refresh();

        void revert();

        void reset(ApprovalStatus targetStatus);

        void openFilteredView(ApprovalStatus status, boolean displayPswp);

        /**
         * Receives true when the My Approvals tab is selected, as computed in createAllMySwitcher.
         */
        void modeSwitched(boolean leftSelected);
    }
}
