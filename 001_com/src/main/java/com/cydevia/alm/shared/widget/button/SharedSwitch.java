package com.cydevia.alm.shared.widget.button;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.SharedDelegateWidget;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.SharedWidgetFactory;
import com.cydevia.alm.shared.widget.composite.SharedPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A switch that can be used to select between 2 or more options as an alternative to a list of radio buttons.
 */
public class SharedSwitch extends SharedDelegateWidget<SharedSwitch, SharedSwitch> {
    
    /**
     * The main panel to place our buttons on.
     */
    @NotNull
    protected final SharedPanel buttonPanel;

    @NotNull
    private final SharedWidgetFactory factory;

    /**
     * The buttons. You can change button appearance, but careful with event
     * handlers and active state.
     */
    @NotNull
    protected final StrictListImpl<SharedToggleButton> buttons = new StrictListImpl<>();

    /**
     * Stores the last button that was added to the switch. Is used for removing "right" style from previous button
     */
    private SharedToggleButton lastAddedButton;

    /**
     * The button group of radio buttons.
     */
    @NotNull
    private final SharedRadioButtonGroup buttonGroup = new SharedRadioButtonGroup() {
        /**
         * We must also activate the old, deselected button.
         */
        @Override
        public void deSelect() {
            // super.deSelect untoggles the button, which re-enters the group listener;
            // internalUpdate stops that from changing the selection.
            super.deSelect();
            if (selected != null) {
                selected.setEnabled(true);
            }
        }

        /**
         * We must also deactivate the new, selected button.
         */
        @Override
        protected void select(@Nullable SharedToggleButton button) {
            // The newly selected button is disabled so clicking it again cannot untoggle it, which
            // makes the switch always hold exactly one choice after a first button exists.
            super.select(button);
            if (selected != null) {
                selected.setEnabled(false);
            }
        }
    };

    public SharedSwitch(@NotNull SharedWidgetFactory factory) {
        this.factory = factory;
        buttonPanel = createButtonPanel();
    }

    @NotNull
    private SharedPanel createButtonPanel() {
        return factory.composite().horizontalPanel().setStylePrimaryName("cydevia-switchPanel");
    }

    /**
     * The switch take as much space as enclosing cell allows.
     * @return this instance.
     */
    @NotNull
    public SharedSwitch fillWidth() {
        buttonPanel.addStyleName("cydevia-switchPanelFillWidth");
        return this;
    }

    /**
     * Creates a button on this switch.
     *
     * @return The newly created button.
     */
    @NotNull
    public SharedToggleButton addButton() {
        SharedToggleButton newButton = factory.button().toggle();
        // Registering before toggling the first button matters: setToggled below then goes through
        // the group listener, which selects and disables it.
        buttonGroup.registerButton(newButton);
        buttonPanel.add(newButton);
        newButton.setStylePrimaryName("cydevia-switchButton");
        // The first button gets the left edge style and becomes the initial selection; every later
        // button takes the right edge style from its predecessor, so only the last one is styled
        // right.
        if (buttons.isEmpty()) {
            newButton.addStyleDependentName("left");
            newButton.setToggled(true);
        }
        else {
            if (lastAddedButton != null) {
                lastAddedButton.removeStyleDependentName("right");
            }
            
            newButton.addStyleDependentName("right");
        }
        buttons.add(newButton);
        lastAddedButton = newButton;
        return newButton;
    }

    /**
     * The selected button.
     *
     * @return The selected button or null, if no button is selected.
     */
    @Nullable
    public SharedToggleButton getSelected() {
        return buttonGroup.getSelected();
    }
    
    /**
     * Selects the button (if it exists on this switch).
     *
     * @param button The button to select.
     *
     * @return whether the button was selected, when the button was not on this switch, returns false.
     */
    public boolean select(@NotNull SharedToggleButton button) {
        // A button not added through addButton is ignored and false is returned.
        boolean contains = buttons.contains(button);
        if (contains) {
            // Toggling an untoggled button fires its click handlers, so the group deselects the
            // previous button and notifies the selection listener; a button already toggled causes
            // no event.
            button.setToggled(true);
        }
        return contains;
    }
    
    /**
     * @param listener A listener, which is notified when the button selection changes.
     */
    public void setSelectionListener(@Nullable SharedEventHandler listener) {
        buttonGroup.setSelectionListener(listener);
    }

    @Override
    @NotNull
    protected SharedWidget<?> getDelegate() {
        return buttonPanel;
    }
}
