/*
 * Sidebar panel that lets tracker items be reordered by a priority-like field, with a
 * PrioritizationModel behind it. getUiProxy creates the widget on first use, initializes the
 * model, and rebuilds the widget when it has been detached. Selection, create, update, delete and
 * load events reload item data through the model's loader and then refresh the widget and all
 * decorations. Writable items get a drag action, and moves go to the processor's calculate. The
 * field id is round-tripped through the panel parameters, and a progress dialog stays open while
 * the table loads every row.
 */
package com.cydevia.alm.shared.tracker.sidebar.prioritization.impl;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.tracker.decorators.BaseAction;
import com.cydevia.alm.shared.tracker.decorators.Decoration;
import com.cydevia.alm.shared.tracker.decorators.DecoratorReference;
import com.cydevia.alm.shared.tracker.sidebar.AbstractSidebarPanel;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelContext;
import com.cydevia.alm.shared.tracker.sidebar.TrackerSidebarPanelContext;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.portal.shared.navigation.PortalSiteContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PrioritizationPanel extends AbstractSidebarPanel {

    private @NotNull final PrioritizationModel model;
    private final @NotNull SidebarPanelContext panelContext;
    private PrioritizationPanelWidget panelWidget;
    /**
     * Selection taken from the panel context on the last selection change; null means the widget
     * shows nothing.
     */
    private Set<String> selectedUris;
    /**
     * Non-null only while the preparation dialog is open.
     */
    private SharedDialog progressWindow;
    /**
     * Field id handed to the model at construction; doClose records the model's current field
     * here.
     */
    private @NotNull String previousUsedFieldId = "priority";
    /**
     * Copy of the last set passed to instancesSelected, used to ignore repeated identical
     * selections.
     */
    private Set<String> lastSelectedUris;

    public PrioritizationPanel(@NotNull final SidebarPanelContext panelContext) {
        this.panelContext = panelContext;
        model = new PrioritizationModel(panelContext, this, previousUsedFieldId);
    }

    /**
     * A missing or empty value falls back to "priority". fireChanged follows because
     * setPrioritizationFieldId sends no notification. The model must already be initialized by
     * getUiProxy.
     */
    public void setParameters(final PortalSiteContext context, final String subPath, final Map<String, String> parameters) {
        String fieldId = parameters.get(PrioritizationModel.PRIORITIZATION);
        if(StringUtils.isEmpty(fieldId)) {
            fieldId = "priority";
        }
        model.setPrioritizationFieldId(fieldId);
        model.fireChanged();
    }

    /**
     * Inverse of setParameters: "priority" gives an empty map, while e.g. "severity" gives
     * {"prioritization": "severity"}.
     */
    public @NotNull Map<String, String> getParameters() {
        if (model.getPrioritizationFieldId().equals("priority")) {
            return Collections.emptyMap();
        } else {
            return Collections.singletonMap(PrioritizationModel.PRIORITIZATION, model.getPrioritizationFieldId());
        }
    }

    public int getMaxDecorationActionsCount() {
        // Matches the single drag action that getActions can add.
        return 1;
    }

    public boolean hasDecoration() {
        return !model.getProcessor().isReadOnly();
    }

    /**
     * Colour and actions are computed on each call from the processor, so they follow its current
     * state.
     */
    public Decoration getDecoration(@NotNull final String uri, @Nullable final DecoratorReference reference) {
        return new Decoration() {
            public String getColor() {
                return model.getProcessor().getColor(uri);
            }

            public List<Decoration.Action> getActions() {
                List<Decoration.Action> actions = new ArrayList<Decoration.Action>();
                // A drag action appears only with a reference, a writable processor and a URI the
                // processor reports as requested.
                if ((reference != null) && !model.getProcessor().isReadOnly() && model.getProcessor().wasRequested(uri)) {
                    BaseAction action = new BaseAction();
                    action.setIcon("/cydevia/ria/images/actions/drag.png");
                    action.setMouseDownHandler(new SharedEventHandler() {
                        public void handle(@Nullable final SharedEvent event) {
                            panelContext.asTracker().startDrag(reference);
                            if (event != null) {
                                // Stopping the event keeps the mouse down from reaching other
                                // handlers or the browser default, so it only starts the drag.
                                event.stopPropagation();
                                event.preventDefault();
                            }
                        }
                    });
                    action.setClassName("noSelection");
                    actions.add(action);
                }
                return actions;
            }
        };
    }

    public @NotNull SharedWidget<?> getUiProxy(@NotNull final UiContext context) {
        if (panelWidget != null) {
            // A detached widget is replaced; setPanelWidget also rebuilds the loader, but the
            // model is not re-initialized, so the processor's state is kept.
            if (!panelWidget.getUiProxy(context).isStillAttached()) {
                // create new widget
                panelWidget = new PrioritizationPanelWidget(panelContext.isTracker(), model);
                model.setPanelWidget(panelWidget);
                panelWidget.getUiProxy(context);
            }
        } else {
            // Kept for the dialogs built in showProgressWindow and loadAllLimitUsed.
            this.context = context;
            panelWidget = new PrioritizationPanelWidget(panelContext.isTracker(), model);
            panelWidget.getUiProxy(context);
            // Runs once, on the first call; initPanel runs when the panel context reports that it
            // is initialized.
            model.initialize(panelWidget, context);
            panelContext.setInitializedCallback(new ICallback<Void>() {
                @Override
                public void callback(Void arg) {
                    initPanel();
                }
            });
        }

        return panelWidget.getUiProxy(context);
    }

    protected void initPanel() {
        if (panelContext instanceof TrackerSidebarPanelContext) {
            TrackerSidebarPanelContext trackerPanelContext = (TrackerSidebarPanelContext) panelContext;
            // Only part of the rows is visible, e.g. 50 of 200, so the table is asked to load all
            // of them; instancesLoaded or loadAllLimitUsed closes the dialog.
            if(panelContext.getVisibleUris().size() < panelContext.getAllUris().size()) {
                showProgressWindow();
                trackerPanelContext.triggerTableLoadAll();
            }
        }
    }

    private void showProgressWindow() {
        // Only one dialog at a time; closing it by hand closes the whole panel.
        if (progressWindow == null) {
            progressWindow = context.create().composite().dialog().
                    title(context.localization().getString("prioritization.sidebar.dialog.modePreparation")).
                    setContent(context.create().simple().label(context.localization().getString("definition.loadingBig"))).show(null);
            progressWindow.setCloseHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    close();
                }
            });
        }
    }

    void doClose() {
        // Recorded before the check, so the field is kept whatever callback.closed() returns.
        previousUsedFieldId = model.getPrioritizationFieldId();
        if (callback.closed()) {
            fireAllDecorationsChanged();
            panelContext.asTracker().refreshTable();
        }
    }

    /**
     * With loadSelected, data for a copy of the selection is reloaded first and the widget is
     * updated in the load callback; otherwise it updates at once. A null selection clears the
     * widget with an empty set.
     */
    protected void updatePanelWidget(boolean loadSelected) {
        if(panelWidget == null) {
            return;
        }
        
        if (selectedUris != null) {
            final Set<String> uris = new HashSet<String>(selectedUris);
            if (loadSelected) {
                final PrioritizationDataLoader dataLoader = model.getDataLoader();
                if(dataLoader == null) {
                    return;
                }

                dataLoader.load(uris, new ICallback<Set<String>>() {
                    @Override
                    public void callback(Set<String> result) {
                        // The load finishes later, so the widget is checked again.
                        if (panelWidget == null) {
                            return;
                        }
                        panelWidget.update(uris);
                    }
                });
            } else {
                panelWidget.update(uris);
            }
         } else {
            panelWidget.update(Collections.<String>emptySet());
        }
    }

    @SuppressWarnings("unused")
    protected void updateDetails() {
    }

    public void resetContent() {
        model.resetContent();
    }

    @Override
    public void instancesSelected(@NotNull Set<String> uris) {
        // An identical set returns at once; the copy keeps later changes to the caller's set from
        // affecting this check.
        if (lastSelectedUris != null && lastSelectedUris.equals(uris)) {
            return;
        }
        
        lastSelectedUris = new HashSet<String>(uris);
        // The widget uses the context's current selection, not the uris argument.
        selectedUris = panelContext.getSelectedUris();
        updatePanelWidget(false);
    }

    @Override
    public void instancesCreated(@NotNull Set<String> uris) {
        if (uris.isEmpty()) {
            return;
        }

        final PrioritizationDataLoader dataLoader = model.getDataLoader();
        if(dataLoader == null) {
            return;
        }
        
        // After the new items load, the selection is reloaded and every decoration is refreshed,
        // because ranks shown elsewhere may have changed.
        dataLoader.load(uris, new ICallback<Set<String>>() {
            @Override
            public void callback(Set<String> arg) {
                updatePanelWidget(true);
                fireAllDecorationsChanged();
            }
        });
    }

    @Override
    public void instancesUpdated(@NotNull Set<String> uris) {
        if (uris.isEmpty()) {
            return;
        }
        
        final PrioritizationDataLoader dataLoader = model.getDataLoader();
        
        if(dataLoader == null) {
            return;
        }
        
        dataLoader.load(uris, new ICallback<Set<String>>() {
            @Override
            public void callback(Set<String> arg) {
                updatePanelWidget(true);
                fireAllDecorationsChanged();
            }
        });
    }

    @Override
    public void instancesDeleted(@NotNull final Set<String> uris) {
        if (uris.isEmpty()) {
            return;
        }

        if (selectedUris != null) {
            // Deleted items leave the selection before it is reloaded, so the widget never asks
            // for them.
            selectedUris.removeAll(uris);
        }
        updatePanelWidget(true);
    }

    @Override
    public @NotNull Map<String, Object> instancesMoved(@NotNull List<String> instances, @Nullable String referenceUri) {
        // The processor works out new field values for the moved instances relative to
        // referenceUri; the change notification lets the widget and context show them.
        Map<String, Object> calculate = model.getProcessor().calculate(instances, referenceUri);
        model.fireChanged();
        return calculate;
    }

    @Override
    public boolean areThereUnsavedChanges() {
        return model.getProcessor().hasChanges();
    }

    @Override
    public void clearUnsavedChanges() {
        model.getProcessor().clearChanges();
    }

    @Override
    public void close() {
        doClose();
    }

    @Override
    public void instancesDropped(@NotNull List<String> uris, @Nullable HtmlNode target) {
        // Dropping onto this panel is not supported, and any call throws.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public boolean loadAllLimitUsed() {
        // The progress dialog is closed first. close() then runs doClose at once, and the
        // confirmation's Runnable calls doClose again.
        closeProgress();
        context.create().composite().confirmationDialog(context.localization().getString("prioritization.sidebar.dialog.itemsLimitExceeded"), new Runnable() {

            @Override
            public void run() {
                doClose();
            }
        }).setWidth(530).title(context.localization().getString("prioritization.sidebar.dialog.limitExceeded")).show(null);

        close();
        return true;
    }

    @Override
    public void instancesLoaded(@NotNull Set<String> uris) {
        // An empty load clears everything: progress dialog, selection, processor state and widget
        // content.
        if (uris.isEmpty()) {
            closeProgress();
            selectedUris = null;
            model.getProcessor().reset();
            updatePanelWidget(false);
            return;
        }

        final PrioritizationDataLoader dataLoader = model.getDataLoader();
        if (dataLoader != null) {
            dataLoader.load(uris, new ICallback<Set<String>>() {
                @Override
                public void callback(Set<String> arg) {
                    // The progress dialog closes only after the data has loaded and the
                    // decorations have refreshed.
                    updatePanelWidget(false);
                    fireAllDecorationsChanged();
                    closeProgress();
                }
            });
        }
    }

    private void closeProgress() {
        if (progressWindow != null) {
            progressWindow.close();
            // Nulled so that a later showProgressWindow creates a fresh dialog; calling this again
            // does nothing.
            progressWindow = null;
        }
    }

    public String getPrioritizationFieldId() {
        return model.getPrioritizationFieldId();
    }
}
