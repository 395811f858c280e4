/*
 * Abstract apply/cancel bar shown at the bottom of parameter sidebars. Subclasses supply
 * applyChanges and cancelChanges, which the button click handlers call. updateButtons drives both
 * buttons from one flag, and the panel starts in the no-change state.
 */
package com.cydevia.alm.shared.rpe.sidebar.pp;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RpeSidebarBottomPanel {

    /**
     * Public debug ids so the two buttons can be located by id.
     */
    public static final String APPLY_BUTTON_DEBUG_ID = "cydevia-rpe-parametersSidebar-applyButton";
    public static final String CANCEL_BUTTON_DEBUG_ID = "cydevia-rpe-parametersSidebar-cancelButton";
    
    @NotNull
    private final UiContext context;

    @NotNull
    private final SharedSimplePanel panel;

    @NotNull
    private final SharedButton applyButton;

    @NotNull
    private final SharedButton cancelButton;

    /**
     * All three widgets are created before init configures them. The abstract hooks run only on
     * clicks, never during construction.
     */
    public RpeSidebarBottomPanel(@NotNull UiContext context) {
        this.context = context;

        this.panel = context.create().composite().simplePanel();
        this.applyButton = context.create().button().tableBased();
        this.cancelButton = context.create().button().plain();

        this.init();
    }

    private void init() {
        this.panel.setStylePrimaryName("cydevia-rpe-parametersSidebar-botomPanel");
        SharedPanel horizontalPanel = this.context.create().composite().horizontalPanel();
        this.initApplyButton();
        horizontalPanel.add(this.applyButton);
        // An empty label styled as a gap between the two buttons.
        horizontalPanel.add(this.context.create().simple().label("").setStylePrimaryName("cydevia-rpe-pageParametersSidebar-buttonSeparator"));
        this.initCancelButton();
        horizontalPanel.add(this.cancelButton);
        this.panel.setContent(horizontalPanel);
        // Starts with Apply disabled and Cancel hidden.
        this.updateButtons(false);
    }

    private void initApplyButton() {
        this.applyButton.setLabel(context.localization().getString("richpages.parameters.apply"));
        this.applyButton.setStylePrimaryName("cydevia-rpe-pageParametersSidebar-applyButton");
        this.applyButton.ensureDebugId(APPLY_BUTTON_DEBUG_ID);
        this.applyButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                applyChanges();
            }
        });
    }

    protected abstract void applyChanges();

    private void initCancelButton() {
        this.cancelButton.setLabel(context.localization().getString("richpages.parameters.cancel"));
        this.cancelButton.setStylePrimaryName("cydevia-rpe-pageParametersSidebar-cancelButton");
        this.cancelButton.ensureDebugId(CANCEL_BUTTON_DEBUG_ID);
        this.cancelButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                cancelChanges();
            }
        });
    }

    protected abstract void cancelChanges();

    @NotNull
    public SharedWidget getWidget() {
        return this.panel;
    }

    /**
     * With true, Apply is enabled and Cancel shown; with false, Apply is disabled and Cancel
     * hidden.
     */
    public void updateButtons(boolean wasChange) {
        this.applyButton.setEnabled(wasChange);
        this.cancelButton.setVisible(wasChange);
    }
}
