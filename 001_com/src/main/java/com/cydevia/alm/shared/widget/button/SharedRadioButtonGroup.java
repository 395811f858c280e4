package com.cydevia.alm.shared.widget.button;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.widget.SharedEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Groups together buttons that are used as radio buttons.
 */
public class SharedRadioButtonGroup {

    /**
     * Set while the previous button is being deselected, so the click event that deselection fires
     * is ignored instead of being handled as a new user choice.
     */
    private boolean internalUpdate;

    /**
     * The currently selected button or null, if no button is selected.
     */
    protected SharedToggleButton selected;

    private SharedEventHandler listener;

    /**
     * The listener which can react on events of a button (in particular, on selection of a button).
     */
    private class ButtonListener implements SharedEventHandler {
        /**
         * The event source.
         */
        private SharedToggleButton eventSource;

        /**
         * Creates a button listener.
         */
        @SuppressWarnings("unused")
        private ButtonListener() {
            // use second constructor
        }
        /**
         * Creates a button listener.
         *
         * @param eventSource The source button.
         */
        public ButtonListener(SharedToggleButton eventSource) {
            this.eventSource = eventSource;
        }
        
        /**
         * Handles that user has taken some action with the button.
         */
        @Override
        public void handle(@Nullable SharedEvent event) {
            // Reentrant calls come from the deselection below, because setToggled fires the click
            // handlers of the old button.
            if (internalUpdate) {
                return;
            }
            try {
                internalUpdate = true;
                // deselect the previous button without reacting to its own click event
                deSelect();
            }
            finally {
                internalUpdate = false;
            }
            select(eventSource.isToggled() ? eventSource : null);
            // The listener fires once per user action, after the group state is already updated.
            fireEvent(event);
        }
    }

    /**
     * Registers a button in the group.
     *
     * @param button The new button (can't be null).
     */
    public void registerButton(@NotNull SharedToggleButton button) {
        // A button that is already toggled when registered becomes the selection without firing
        // the listener; registering a second toggled button replaces the first without untoggling
        // it.
        if (button.isToggled()) {
            select(button);
        }
        button.addClickHandler(new ButtonListener(button));
    }

    /**
     * Returns the selected button.
     *
     * @return The selected button. If no button is selected, null is returned.
     */
    @Nullable
    public SharedToggleButton getSelected() {
        return selected;
    }
    /**
     * Deselects the selected button, i.e. changes its appearance to non-pushed (up) state.
     */
    public void deSelect() {
        if (selected != null) {
            selected.setToggled(false);
        }
    }

    /**
     * Selects a button.
     *
     * @param button The button to select.
     */
    protected void select(@Nullable SharedToggleButton button) {
        selected = button;
    }
    /**
     * @param listener A listener which listens when a selection of a button changes or clears.
     */
    public void setSelectionListener(@Nullable SharedEventHandler listener) {
        this.listener = listener;
    }

    private void fireEvent(@Nullable SharedEvent event) {
        if (listener != null) {
            listener.handle(event);
        }
    }

}
