/*
 * Builds and drives a sidebar panel for reordering work items: a header with an options menu, a
 * label naming the selection, four move buttons, a details widget and, in tracker contexts, a
 * save/cancel bar. The view is built lazily on the first getUiProxy call, and the other public
 * methods depend on the widgets it creates. Callers push the current selection in through update
 * and signal model edits through fireChanged. Moves, rescaling, field changes, saving and closing
 * are all delegated to the shared PrioritizationModel and its panel context, processor and panel.
 */
package com.cydevia.alm.shared.tracker.sidebar.prioritization.impl;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelHeader;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no selection logic of its own: the selection list it keeps is the processor-sorted copy
 * from the last update call, and enablement of the save button and menu items is recomputed from
 * the model's processor each time it is needed.
 */
public class PrioritizationPanelWidget implements HasUiProxy {

    /**
     * Cap on how many read-only work item ids are listed before the rest are summarised as a
     * count.
     */
    private static final int MAX_WORK_ITEMS_TO_DISPLAY = 10;

    private static final String SELECTED_WI_PANEL = "cydevia-Approvals-selectedWIPanel";
    private static final String WI_LABEL = "cydevia-Approvals-wiLabel";
    private static final String HORIZONTAL_LINE = "cydevia-Approvals-hLine";
    private static final String MAIN_PANEL_STYLE = "cydevia-Approvals-mainPanel";
    private static final String SAVE_PANEL_STYLE = "cydevia-TestRunPlanning-savePanel";
    private static final String SAVE_BUTTON_STYLE = "cydevia-PrioritizationPanel-saveButton";
    private static final String CANCEL_CLOSE_BUTTON_STYLE = "cydevia-PrioritizationPanel-cancelCloseButton";

    /**
     * Stored by the first getUiProxy call; every create* helper reads it, so none of them may run
     * before that call.
     */
    private UiContext context;
    private SharedDockLayoutPanel container;
    private SidebarPanelHeader header;
    private SharedRpcAwarePanel progressContainer;
    private PrioritizationDetailsWidget detailsWidget;
    private SharedPanel wiLabelPanel;
    private SharedLabel wiNameLabel;
    private SharedButton saveButton;
    /**
     * Only sets the save button's visibility; the button exists only when the save panel is built,
     * which happens in tracker contexts.
     */
    private final boolean showSaveButton;
    private @NotNull final PrioritizationModel model;
    private SharedButton topButton;
    private SharedButton upButton;
    private SharedButton downButton;
    private SharedButton bottomButton;
    /**
     * Empty until the first update, which keeps "rescale selected" disabled until a selection
     * arrives.
     */
    private @NotNull List<String> selectedUris = new ArrayList<String>();
    /**
     * Kept so update can put it back into progressContainer after a read-only panel has replaced
     * it.
     */
    private SharedDockLayoutPanel subheaderPanel;


    public PrioritizationPanelWidget(final boolean hasSaveButton, final PrioritizationModel approvalsModel) {
        showSaveButton = hasSaveButton;
        model = approvalsModel;
    }

    @Override
    public @NotNull SharedWidget<?> getUiProxy(@NotNull final UiContext context) {
        // Builds the widget tree once; later calls return the cached container and ignore the
        // context they are given.
        if (container == null) {
            this.context = context;
            container = context.create().composite().dockLayoutPanel().setStylePrimaryName(MAIN_PANEL_STYLE);
            // The header is created first, so header and its menu exist before update sets its
            // icon and title.
            container.addNorth(createHeaderPanel(), 48);
            progressContainer = context.create().composite().rpcAwarePanel().setStylePrimaryName("cydevia-SidebarPanel");
            subheaderPanel = context.create().composite().dockLayoutPanel().setStylePrimaryName(MAIN_PANEL_STYLE);
            SharedPanel centralPanel = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-Approvals-centralPanel");
            centralPanel.horizontalAlignment().center();
            centralPanel.add(createWILabelPanel());
            centralPanel.add(createButtonsWidget());
            centralPanel.add(createDetailsPanel());
            subheaderPanel.addNorth(centralPanel, 224);
            // Without this branch saveButton stays null, which is why updateSaveButton checks for
            // null.
            if (model.getPanelContext().isTracker()) {
                subheaderPanel.addSouth(createSavePanel(), 80);
            }
            // progressContainer wraps the whole body below the header, so update can swap that
            // body for a read-only panel and back.
            progressContainer.setContent(subheaderPanel);
            container.setCenter(progressContainer);
        }
        return container;
    }

    /**
     * Each button only forwards to the panel context, which acts on whatever items are currently
     * selected there; this widget does not pass its own selection list.
     */
    private SharedWidget<?> createButtonsWidget() {
        SharedPanel panel = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-Prioritization-buttonsPanel");
        topButton = context.create().button()
            .plain()
            .setStylePrimaryName("cydevia-Prioritization-topButton")
            .setTitle(context.localization().getString("prioritization.sidebar.moveTop"))
            .setIcon("/cydevia/ria/images/actions/moveTop.png");
        topButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(final @Nullable SharedEvent event) {
                model.getPanelContext().moveSelectedItemsTop();
            }
        });
        panel.add(topButton);
        upButton = context.create().button()
            .plain()
            .setStylePrimaryName("cydevia-Prioritization-middleButton")
            .setTitle(context.localization().getString("prioritization.sidebar.moveUp"))
            .setIcon("/cydevia/ria/images/actions/moveUp.png");
        upButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(final @Nullable SharedEvent event) {
                model.getPanelContext().moveSelectedItemsUp();
            }
        });
        panel.add(upButton);
        downButton = context.create().button()
            .plain()
            .setStylePrimaryName("cydevia-Prioritization-middleButton")
            .setTitle(context.localization().getString("prioritization.sidebar.moveDown"))
            .setIcon("/cydevia/ria/images/actions/moveDown.png");
        downButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(final @Nullable SharedEvent event) {
                model.getPanelContext().moveSelectedItemsDown();
            }
        });
        panel.add(downButton);
        bottomButton = context.create().button()
            .plain()
            .setStylePrimaryName("cydevia-Prioritization-bottomButton")
            .setTitle(context.localization().getString("prioritization.sidebar.moveBottom"))
            .setIcon("/cydevia/ria/images/actions/moveBottom.png");
        bottomButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(final @Nullable SharedEvent event) {
                model.getPanelContext().moveSelectedItemsBottom();
            }
        });
        panel.add(bottomButton);
        return panel;
    }

    private SharedWidget<?> createHeaderPanel() {
        // The refresh callback is left empty, so the header's refresh does nothing here; close
        // goes to the panel's doClose.
        header = new SidebarPanelHeader(getHeaderLabel(), getHeaderIcon(), false, new SidebarPanelHeader.SidebarPanelHeaderCallback() {
            @Override
            public void refresh() {
            }

            @Override
            public void close() {
                model.getPanel().doClose();
            }
        });
        final SharedMenuItem rescaleSelectedMenuItem = createReprioritizeSelectedItem();
        final SharedMenuItem rescaleAllMenuItem = createReprioritizeAllItem();
        final SharedMenuItem changePriorizationField = createChangePriorizationField();
        // Menu order is change-field, rescale-selected, rescale-all.
        header.setOptionsMenuItems(new StrictListImpl<SharedMenuItem>(changePriorizationField, rescaleSelectedMenuItem, rescaleAllMenuItem));
        // Enablement is recomputed every time the menu opens rather than on each model change, so
        // it always reflects the state at opening time.
        header.addOptionsMenuBeforeShowHandler(new Runnable() {
            @Override
            public void run() {
                boolean isEditMode = isPreparedForEdit();
                // Rescale actions need an initialized, writable model plus at least one target
                // URI: the stored selection for one, the panel context's root URIs for the other.
                rescaleSelectedMenuItem.setEnabled(isEditMode && selectedUris.size() != 0);
                rescaleAllMenuItem.setEnabled(isEditMode && getRescaleAllUris().size() != 0);
                // Changing the prioritization field is blocked while the processor reports unsaved
                // changes.
                changePriorizationField.setEnabled(
                         isEditMode && !model.getProcessor().hasChanges());

            }
        });
        return header.getUiProxy(context);
    }

    /**
     * True only once the model is initialized and its processor is not read-only.
     */
    private boolean isPreparedForEdit() {
        return model.isInitialized() && !model.getProcessor().isReadOnly();
    }

    private SharedMenuItem createReprioritizeAllItem() {
        return context.create().button().menuItem(context.localization().getString("prioritization.sidebar.rescaleAll")).setSelectionHandler(new Runnable() {

            @Override
            public void run() {
                showRescaleDialog(true, getRescaleAllUris());
            }
        });
    }

    private SharedMenuItem createChangePriorizationField() {
        return context.create().button().menuItem(context.localization().getString("prioritization.sidebar.changeField")).setSelectionHandler(new Runnable() {

            @Override
            public void run() {
                showChangeFieldDialog();
            }
        });

    }


    /**
     * Read fresh from the panel context on each call, both for the menu check and when the dialog
     * opens.
     */
    private List<String> getRescaleAllUris() {
        return model.getPanelContext().getRootUris();
    }

    private SharedMenuItem createReprioritizeSelectedItem() {
        return context.create().button().menuItem(context.localization().getString("prioritization.sidebar.rescaleSelected")).setSelectionHandler(new Runnable() {

            @Override
            public void run() {
                // Passes the list stored by the last update, already sorted by the processor.
                showRescaleDialog(false, selectedUris);
            }
        });
    }

    /**
     * The rescaleAll flag tells the dialog which of the two modes it is in; the URI list is the
     * set it works on.
     */
    private void showRescaleDialog(final boolean rescaleAll, final @NotNull List<String> uris) {
        new PrioritizationRescaleDialog(context, model, rescaleAll, uris).show();
    }

    private void showChangeFieldDialog() {
        new PrioritizationChangeFieldDialog(context, model).show();
    }

    private String getHeaderLabel() {
        return context.localization().getString("prioritization.sidebar.title");
    }

    private String getHeaderIcon() {
        return "/cydevia/ria/images/sidebars/prioritizationIcon.png";
    }

    /**
     * The name label starts empty and is filled in by update; the separator is sized to 100% of
     * the panel.
     */
    private SharedPanel createWILabelPanel() {
        wiLabelPanel = context.create().composite().horizontalPanel().setStylePrimaryName(SELECTED_WI_PANEL);
        wiNameLabel = context.create().simple().label("").setStylePrimaryName(WI_LABEL);
        wiLabelPanel.add(wiNameLabel);
        SharedLabel separator = context.create().simple().label("").setStylePrimaryName(HORIZONTAL_LINE);
        wiLabelPanel.add(separator);
        wiLabelPanel.setSize(separator, "100%");
        return wiLabelPanel;
    }

    private SharedWidget<?> createDetailsPanel() {
        detailsWidget = new PrioritizationDetailsWidget(model);
        return detailsWidget.getUiProxy(context);
    }

    private SharedPanel createSavePanel() {
        // The save button starts disabled and is enabled only by updateSaveButton once the
        // processor reports changes.
        SharedPanel savePanel = context.create().composite().verticalPanel().setStylePrimaryName(SAVE_PANEL_STYLE).horizontalAlignment().center();
        saveButton = context.create().button().plain().setStylePrimaryName(SAVE_BUTTON_STYLE);
        saveButton.setVisible(showSaveButton);
        saveButton.setIcon("/cydevia/ria/images/actions/save.gif");
        saveButton.setLabel(context.localization().getString("definition.save"));
        saveButton.setEnabled(false);
        saveButton.addClickHandler(new SharedEventHandler() {

            @Override
            public void handle(final @Nullable SharedEvent event) {
                // Disabled before saving so a second click cannot start another save while this
                // one is pending; the callback re-evaluates it.
                saveButton.setEnabled(false);
                // A non-forced save: the callback receives the ids of conflicting work items, the
                // user is asked whether to overwrite them, and then the button state is refreshed.
                model.save(false, new ICallback<ImmutableStrictList<String>>() {
                    @Override
                    public void callback(final ImmutableStrictList<String> conflictingWisIds) {
                        showConflictDialog(conflictingWisIds);
                        updateSaveButton();
                    }
                });
            }
        });
        savePanel.add(saveButton);
        savePanel.add(context.create().button().inline().setLabel(context.localization().getString("prioritization.sidebar.cancelClose")).addStyleName(CANCEL_CLOSE_BUTTON_STYLE).addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(final @Nullable SharedEvent event) {
                // Uses the panel's close, not the doClose used by the header's close callback.
                model.getPanel().close();
            }

        }));
        return savePanel;
    }

    /**
     * Exactly one id fills the singular message with that id; any other count uses the plural
     * message with the ids joined as "A, B, C".
     */
    private void showConflictDialog(final ImmutableStrictList<String> conflictingWisIds) {
        String message;
        if (conflictingWisIds.size() == 1) {
            message = context.localization().getString("prioritization.sidebar.conflictMessage.workItemUpdated", conflictingWisIds.toArrayList().get(0));
        } else {
            message = context.localization().getString("prioritization.sidebar.conflictMessage.workItemsUpdated",
                                                       new String[] {JSSharedUtil.join(conflictingWisIds.toArrayList(), ", ")});
        }
        // Saving again with the force flag overwrites the conflicting changes
        if (context.browserProxy().confirm(message)) {
            // The forced save passes no callback, so no further conflict prompt follows it.
            model.save(true, null);
        }
    }

    /**
     * Safe to call in contexts without a save panel, where saveButton was never created; otherwise
     * the button is enabled only for a writable processor with pending changes.
     */
    public void updateSaveButton() {
        if (saveButton != null) {
            saveButton.setEnabled(model.getProcessor().hasChanges() && !model.getProcessor().isReadOnly());
        }
    }

    public SharedRpcAwarePanel getProgressWidget() {
        return progressContainer;
    }

    /**
     * Requires getUiProxy to have run first, since header, wiNameLabel, detailsWidget and
     * progressContainer are created there.
     */
    public void update(final @NotNull Set<String> selectedUris) {
        // In read-only mode the body is replaced by a list of read-only work items and the method
        // returns early, so the stored selection, the label and the details widget keep their
        // previous values.
        if (model.getProcessor().isReadOnly()) {
            progressContainer.setContent(createReadOnlyPanel(model.getProcessor().getReadOnlyWIs()));
            return;
        } else {
            progressContainer.setContent(subheaderPanel);   
        }
        // The set is copied into a list and ordered by the processor, and that sorted list is what
        // the details widget and the rescale-selected action receive.
        List<String> uris = model.getProcessor().sortInstances(new ArrayList<String>(selectedUris));
        this.selectedUris = uris;
        header.setIcon(getHeaderIcon());
        header.setTitle(getHeaderLabel());
        // One URI shows that work item's id parsed from its URI; any other count, including zero,
        // shows the localized "items selected" text with the count, e.g. "3".
        if (uris.size() == 1) {
            String uri = uris.iterator().next();
            wiNameLabel.setLabel(JSWorkItem.getRevisionObjectIDFromSubterraURI(uri).getId());
        } else {
            wiNameLabel.setLabel(context.localization().getString("approvals.sidebar.items.selected", String.valueOf(uris.size())));
        }
        detailsWidget.setSelectedUris(uris);
        updateSaveButton();
    }

    /**
     * Called after model changes: re-checks save enablement and redraws the details without
     * touching the selection.
     */
    public void fireChanged() {
        updateSaveButton();
        detailsWidget.refresh();

    }

    private @NotNull SharedWidget<?> createReadOnlyPanel(final @NotNull StrictListImpl<String> readOnlyWIs) {
        SharedPanel panel = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-PrioritizationPanel-DetailsPanel-readOnlyPanel");
        String message = "";
        // Long lists are cut off and only the number of remaining items is shown
        if (readOnlyWIs.size() > MAX_WORK_ITEMS_TO_DISPLAY) {
            StrictListImpl<String> wisToDisplay = new StrictListImpl<String>();
            for (int i = 0; i < MAX_WORK_ITEMS_TO_DISPLAY; ++i) {
                wisToDisplay.add(readOnlyWIs.get(i));
            }
            message = context.localization().getString("prioritization.sidebar.readOnlyFieldsMore",   
                                                       JSSharedUtil.join(wisToDisplay.toArrayList(), ", "),
                                                       readOnlyWIs.size() - MAX_WORK_ITEMS_TO_DISPLAY + "");
        } else {
            message = context.localization().getString("prioritization.sidebar.readOnlyFields", JSSharedUtil.join(readOnlyWIs.toArrayList(), ", "));
        }
        SharedLabel hintLabel = context.create().simple().label(message);
        hintLabel.setStylePrimaryName("cydevia-PrioritizationPanel-DetailsPanel-readOnlyHint");
        panel.add(hintLabel);

        return panel;
    }

}
