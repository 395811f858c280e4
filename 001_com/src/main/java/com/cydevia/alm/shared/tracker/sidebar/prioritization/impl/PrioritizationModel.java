/*
 * Holds the shared state of the prioritization sidebar: the chosen field id, the data loader, the
 * processor, the panel widget and the UI context. The constructor sets only the context, panel and
 * starting field id, so initialize must run before save, setPrioritizationFieldId or the processor
 * getter can be used. During initialize the field id is taken from the loader and pushed into the
 * processor, and both the panel context and the widget are notified. Save sends only the
 * processor's modified entries to the loader, and the allowed field keys fall back to a single
 * localized "priority" entry.
 */
package com.cydevia.alm.shared.tracker.sidebar.prioritization.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelContext;
import com.cydevia.alm.shared.tracker.sidebar.TrackerSidebarPanelContext;
import com.cydevia.alm.ui.shared.ICallback;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PrioritizationModel {
    /**
     * Key under which PrioritizationPanel stores the chosen field id in its parameters map.
     */
    public static final String PRIORITIZATION = "prioritization";
    
    private @NotNull final SidebarPanelContext panelContext;
    private PrioritizationDataLoader dataLoader;
    private PrioritizationPanelWidget panelWidget;
    private UiContext context;
    private boolean initialized = false;

    private PrioritizationProcessor processor;
    private final @NotNull PrioritizationPanel panel;
    /**
     * Starts as the constructor argument, is replaced by the loader's id during initialize, and
     * later changes through setPrioritizationFieldId.
     */
    private @NotNull String prioritizationFieldId;
    /**
     * Stays null until setAllowedKeys is called; getAllowedKeys then supplies a default.
     */
    private Map<String, String> allowedKeys;

    public PrioritizationModel(@NotNull SidebarPanelContext panelContext, @NotNull PrioritizationPanel prioritizationPanel, @NotNull String prioritizationFieldId) {
        this.panelContext = panelContext;
        this.panel = prioritizationPanel;
        this.prioritizationFieldId = prioritizationFieldId;
    }

    /**
     * Order matters: initializeFieldId uses both the loader and the processor, and its fireChanged
     * needs panelWidget, so all three are assigned first; initialized is set last.
     */
    public void initialize(@NotNull PrioritizationPanelWidget panelWidget, @NotNull UiContext context) {
        this.panelWidget = panelWidget;
        this.context = context;
        dataLoader = new PrioritizationDataLoader(this, panelWidget.getProgressWidget(), context);
        // The cast requires panelContext to be a TrackerSidebarPanelContext, otherwise it throws
        // ClassCastException; the move increment comes from the UI configuration.
        processor = new PrioritizationProcessor((TrackerSidebarPanelContext) panelContext, prioritizationFieldId, context.config().getPrioritizationIncrement());

        initializeFieldId();
        initialized = true;
    }

    private void initializeFieldId() {
        final String id = dataLoader.getPrioritizationFieldId() ;
        prioritizationFieldId = id;
        processor.setPrioritizationModeField(id);
        fireChanged();
    }
    /**
     * Null until initialize or setPanelWidget has run.
     */
    public @Nullable PrioritizationDataLoader getDataLoader() {
        return dataLoader;
    }

    public @NotNull PrioritizationPanel getPanel() {
        return panel;
    }

    public @NotNull PrioritizationProcessor getProcessor() {
        return processor;
    }

    public @NotNull PrioritizationPanelWidget getPanelWidget() {
        return panelWidget;
    }

    public @NotNull TrackerSidebarPanelContext getPanelContext() {
        return panelContext.asTracker();
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * The loader is built around the widget's progress widget, so replacing the widget also
     * replaces the loader, and anything the old loader held is dropped.
     */
    public void setPanelWidget(@NotNull PrioritizationPanelWidget panelWidget) {
        this.panelWidget = panelWidget;
        dataLoader = new PrioritizationDataLoader(this, panelWidget.getProgressWidget(), context);
    }

    public void resetContent() {
        dataLoader = new PrioritizationDataLoader(this, panelWidget.getProgressWidget(), context);
    }

    public void fireChanged() {
        panelContext.fireChanged();
        panelWidget.fireChanged();
    }

    public UiContext getUiContext() {
        return context;
    }

    /**
     * Returns without saving before initialize. Only entries whose isModified is true are passed
     * on, in the processor's iteration order, e.g. {a: modified, b: unchanged} sends just {a}.
     */
    public void save(boolean overwriteChanges, @Nullable ICallback<ImmutableStrictList<String>> overwriteChagesCallback) {
        if(processor == null || dataLoader == null) {
            return;
        }

        Map<String, PrioritizationData> dataForSave = new LinkedHashMap<>();
        
        for (Map.Entry<String, PrioritizationData> data : processor.getData().entrySet()) {
            if(data.getValue().isModified()) {
                dataForSave.put(data.getKey(), data.getValue());
        }
        }
        dataLoader.save(dataForSave, overwriteChanges, overwriteChagesCallback);
    }

    public @NotNull String getPrioritizationFieldId() {
        return prioritizationFieldId;
    }

    public @NotNull String getPrioritizationFieldLabel() {
        final String label = getAllowedKeys().get(prioritizationFieldId);
        // An id missing from the map is shown raw, e.g. "severity" yields "severity".
        return label != null ? label : prioritizationFieldId;
    }

    /**
     * Unlike initializeFieldId this fires no change, so callers notify afterwards; it requires
     * initialize to have run.
     */
    public void setPrioritizationFieldId(@NotNull String prioritizationFieldId) {
        this.prioritizationFieldId = prioritizationFieldId;
        processor.setPrioritizationModeField(prioritizationFieldId);
        dataLoader.setPrioritizationFieldId(prioritizationFieldId);
    }

    public @NotNull Map<String, String> getAllowedKeys() {
        if (allowedKeys == null) {
            String priorityFieldId = "priority";
            // Built on each call and not cached; needs the UI context, so it only works after
            // initialize.
            return Collections.singletonMap(priorityFieldId, context.localization().getFieldLabel("WorkItem", priorityFieldId));
        }
        return allowedKeys;
    }

    public void setAllowedKeys(@NotNull Map<String, String> allowedKeys) {
        this.allowedKeys = allowedKeys;
    }

    public static interface PrioritizationModelCallback {
        void decorationChanged(Set<String> uris);
    }
}
