/*
 * Stacks two validation bars in one vertical panel: one for work items and one for document
 * properties. The constructor builds the panel first and the bars after, so the bars can be added
 * to it. Clicking the document properties bar validates and opens the document properties sidebar.
 * panelUpdated forwards height changes to the registered view change handlers.
 * getValidationPanelHeight sums both bars' heights.
 */
package com.cydevia.alm.shared.dle;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;

import org.jetbrains.annotations.NotNull;

public class DleValidationPanelsContainer {

    @NotNull
    private final DleModel model;

    @NotNull
    private final UiContext context;

    /**
     * Assigned in createMainPanel, which must run before createSidebarValidationPanels adds the
     * bars to it.
     */
    private SharedPanel panel;

    private DleWorkItemValidationPanel workItemPanel;
    private DleUniversalValidationPanel documentPropertiesPanel;

    @NotNull
    private StrictListImpl<Runnable> viewChangeHandlers = new StrictListImpl<Runnable>();

    public DleValidationPanelsContainer(@NotNull final DleModel model,
                                        @NotNull final UiContext context    ) {
        this.model = model;
        this.context = context;
        
        createMainPanel();
        createSidebarValidationPanels();
    }
    
    private void createMainPanel() {
        this.panel = this.context.create().composite().verticalPanel().setStylePrimaryName("cydevia-dle-ValidationPanel");
    }
    
    private void createSidebarValidationPanels() {
        this.workItemPanel = new DleWorkItemValidationPanel(this.model, this.context); 
        createDocumentPropertiesPanel();
        
        // Add order sets the stacking: the work item bar above the document properties bar.
        this.panel.add(this.workItemPanel.getWidget());
        this.panel.add(this.documentPropertiesPanel.getWidget());
    }
    
    private void createDocumentPropertiesPanel() {
        this.documentPropertiesPanel = new DleUniversalValidationPanel(this.model, this.context);
        this.documentPropertiesPanel.setTooltip(this.context.localization().getString("richtext.validationbar.documentProperties.fieldsValidationErrors.tooltip"));
        this.documentPropertiesPanel.addClickHandler(new Runnable() {

            @Override
            public void run() {
                // Validation runs first and the sidebar is shown after it, both with this
                // container's UiContext.
                DleValidationPanelsContainer.this.model.getSidebarModel().getDocumentPropertiesSidebar().validate(DleValidationPanelsContainer.this.context);
                DleValidationPanelsContainer.this.model.getSidebarModel().getDocumentPropertiesSidebar().show(DleValidationPanelsContainer.this.context);
            }
        });
    }

    public void addViewChangeHandler(@NotNull Runnable handler) {
        this.viewChangeHandlers.add(handler);
    }

    /**
     * Package-private hook for the bars; DleUniversalValidationPanel.setMessage calls panelUpdated
     * on the view's validation panel when its text changes.
     */
    void panelUpdated() {
        fireViewChangeHandlers();
    }

    private void fireViewChangeHandlers() {
        for (Runnable viewChangeHandler : this.viewChangeHandlers) {
            viewChangeHandler.run();
        }
    }
    
    /**
     * Both getters return bars built in the constructor, so they are non-null once construction
     * finishes.
     */
    @NotNull
    public DleWorkItemValidationPanel getWorkItemPanel() {
        return workItemPanel;
    }
    
    @NotNull
    public DleUniversalValidationPanel getDocumentPropertiesPanel() {
        return documentPropertiesPanel;
    }

    /**
     * Example: a document properties message "Missing title" adds 30 to whatever the work item bar
     * reports; a blank one adds 0.
     */
    public int getValidationPanelHeight() {
        int size = 0;
        
        size += this.workItemPanel.getPanelHeight();
        size += this.documentPropertiesPanel.getPanelHeight();
        
        return size;
    }
    
    @NotNull
    SharedWidget<?> getWidget() {
        return this.panel;
    }
}
