/*
 * Builds the content shown for a selected variant and keeps its save button in step with the
 * variant's pending changes. getUiProxy assembles it once: the variant title at the top, the
 * problems model's view in the middle and, for tracker contexts, a save panel at the bottom, all
 * inside an RPC-aware panel that VariantPanel uses as its progress overlay. update and
 * changeHeight are called by VariantPanel after data loads or the variant's data arrives, and both
 * do nothing until the UI has been built.
 */
package com.cydevia.alm.shared.tracker.sidebar.variant.impl;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The widget containing save button 
 *
 */
public class VariantPanelWidget implements HasUiProxy {
    
    @NotNull
    public static final String SAVE_ICON_URL = "/cydevia/ria/images/actions/save.gif";
    private static final String MAIN_PANEL_STYLE = "cydevia-Approvals-mainPanel";
    private static final String SAVE_PANEL_STYLE = "cydevia-TestRunPlanning-savePanel";
    private static final String SAVE_BUTTON_STYLE = "cydevia-Approvals-saveButton";
 
    private UiContext context;
    
    @NotNull
    private VariantPanelWidgetCallback callback;
  
    private SharedDockLayoutPanel container;
    
    private SharedRpcAwarePanel progressContainer;
    
    private SharedButton saveButton;

    /**
     * Controls only visibility; whether the save panel exists at all depends on the panel context
     * being a tracker.
     */
    private boolean showSaveButton;
    
    @NotNull
    private VariantModel variantModel;
    
    @NotNull
    private VariantTitle variant;
    
    private SharedPanel centralPanel;
    
    private SharedDockLayoutPanel subheaderPanel;
    
    public VariantPanelWidget(@NotNull final VariantPanelWidgetCallback callback, boolean hasSaveButton, @NotNull VariantModel variantModel, @NotNull VariantTitle variant) {
        this.callback = callback;
        this.showSaveButton = hasSaveButton;
        this.variantModel = variantModel;
        this.variant = variant;
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // Built on the first call only; the context given then is kept for createSavePanel and all
        // later calls.
        if (container == null) {
            this.context = context;
            container = context.create().composite().dockLayoutPanel().setStylePrimaryName(MAIN_PANEL_STYLE);
            progressContainer = context.create().composite().rpcAwarePanel().setStylePrimaryName("cydevia-SidebarPanel");
            subheaderPanel = context.create().composite().dockLayoutPanel().setStylePrimaryName(MAIN_PANEL_STYLE);
            centralPanel =  context.create().composite().verticalPanel().setStylePrimaryName("cydevia-variants-centralPanel");
            centralPanel.horizontalAlignment().center();
            centralPanel.verticalAlignment().middle();
            centralPanel.add(variant.getUiProxy(context));
            // The title area starts 150 units high; changeHeight may shrink it to 100 later.
            subheaderPanel.addNorth(centralPanel, 150d);
            if(variantModel.getPanelContext().isTracker()) {
                subheaderPanel.addSouth(createSavePanel(), 80);
            }
            // The problems model is expected to exist here; VariantPanel creates it by selecting
            // the variant in the model before building this widget.
            subheaderPanel.setCenter(ObjectUtils.notNull(variantModel.getProblemsModel()).getUiProxy(context));
            progressContainer.setContent(subheaderPanel);
            container.setCenter(progressContainer);
        }
        return container;
    }

    private SharedPanel createSavePanel() {
        SharedPanel savePanel = context.create().composite().verticalPanel().setStylePrimaryName(SAVE_PANEL_STYLE);
        this.saveButton = context.create().button().plain().setStylePrimaryName(SAVE_BUTTON_STYLE);
        saveButton.setVisible(showSaveButton);
        // Starts disabled; only updateSaveButton enables it.
        this.saveButton.setEnabled(false);
        saveButton.setIcon(SAVE_ICON_URL);
        saveButton.setLabel(context.localization().getString("variants.sidebar.action.saveButton"));
        saveButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // Disabling before calling save ignores repeated clicks until updateSaveButton
                // enables the button again after the data changes.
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
        VariantDetails details = variantModel.getDetails();
        // No button exists outside tracker contexts or before getUiProxy has run, and without
        // details there is nothing to save.
        if (saveButton == null || details == null) {
            return;
        }        
        // Example: pending changes with no feature selection key configured leave the button
        // disabled.
        saveButton.setEnabled(details.hasChanges() && variant.isFeatureSelectionKeyConfigured());
    }

    public SharedRpcAwarePanel getProgressWidget() {
        return progressContainer;
    }
        
    public void update() {
        // Non-tracker contexts have no save button, so there is nothing to update.
        if(variantModel.getPanelContext().isTracker()) {
            updateSaveButton();
        }
    }
    
    @NotNull
    public VariantTitle getVariantSidebarDetails() {
        return variant;
    }
        
    /**
     * Callback used to handle actions of save widget
     */
    public interface VariantPanelWidgetCallback {
        /**
         * Within this class only save() is called.
         */
        void include(@NotNull Set<String> uris);
        void exclude(@NotNull Set<String> uris);
        void save();
        void close();
    }

    public void changeHeight() {
       if(subheaderPanel != null && centralPanel != null) {
              // Example: with a feature selection key configured the title area goes from 150 to
              // 100 units, giving the problems view 50 more.
              subheaderPanel.setWidgetSize(centralPanel, variant.isFeatureSelectionKeyConfigured() ? 100 : 150);
       }
    }
}
