package com.cydevia.alm.shared.widget.button;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.SharedDelegateWidget;
import com.cydevia.alm.shared.widget.SharedEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A toggle button.
 */
public class SharedToggleButton extends SharedDelegateWidget<SharedButton, SharedToggleButton> implements SharedButton {
    /**
     * The style suffix for the toggled state - the style of a toggled button is
     * (SharedWidget's) style name + "-" + suffix.
     */
    public static final String TOGGLED_STYLE_SUFFIX = "Toggled";

    /**
     * The button delegate.
     */
    @NotNull
    protected final SharedButton delegate;

    /**
     * The path to the button's icon.
     */
    @Nullable
    private String iconUrl;

    /**
     * A list of click-handlers, which are used on the click event of the button.
     */
    @NotNull
    private final StrictListImpl<SharedEventHandler> clickHandlers = new StrictListImpl<>();

    /**
     * Is the button working as a radio button?
     */
    private boolean asRadioButton;

    /**
     * Is the button toggled?
     */
    private boolean isToggled;
    
    /**
     * Creates a toggle button.
     *
     * @param factory The factory that can create plain/table based buttons.
     * @param tableBased is true if {@link SharedButtonFactory#tableBased()} button should be created, false for {@link SharedButtonFactory#plain()}.
     */
    public SharedToggleButton(@NotNull SharedButtonFactory factory, boolean tableBased) {
        // The delegate is chosen once, and the toggle state is kept in this wrapper, not in the
        // delegate.
        if (tableBased) {
            this.delegate = factory.tableBased(); }
        else {
            this.delegate = factory.plain();
        }
        // We must switch the toggle-status, before we call other listeners.
        this.delegate.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                handleClick(event);
            }
        });
        // Applies the untoggled style at construction so the style and isToggled agree from the
        // start.
        updateStyle();
    }

    @Override
    @NotNull
    protected SharedButton getDelegate() {
        return delegate;
    }

    private void updateStyle() {
        // For example, with primary style "cydevia-switchButton" a toggled button also gets
        // "cydevia-switchButton-Toggled".
        setStyleDependentName(TOGGLED_STYLE_SUFFIX, isToggled);
    }

    /**
     * Checks, whether the widget is toggled.
     *
     * @return true for toggled button and false for untoggled.
     */
    public boolean isToggled() {
        return isToggled;
    }

    /**
     * Sets the state of the button.
     *
     * @param value The new state.
     *
     * @return the button.
     */
    @NotNull
    public SharedToggleButton setToggled(boolean value) {
        // Setting the current value does nothing and fires no handlers; a real change fires all
        // click handlers with a null event, just like a click.
        if (this.isToggled != value) {
            changeState(null);
        }
        return this;
    }

    /**
     * Enables or disables the button. If the button is enabled, it can be clicked with the mouse.
     * Otherwise, mouse clicks won't perform action.
     *
     * @param value true for enabling the button and false for disabling.
     *
     * @return this button.
     */
    @Override
    @NotNull
    public SharedToggleButton setEnabled(boolean value) {
        delegate.setEnabled(value);
        return this;
    }

    /**
     * Checks if the button is enabled or disabled.
     *
     * @return true if the button is enabled, false when the button is disabled.
     */
    @Override
    public boolean isEnabled() {
        return delegate.isEnabled();
    }

    /**
     * The label of the button.
     *
     * @return The label of the delegate button.
     */
    @Override
    public String getLabel() {
        return delegate.getLabel();
    }

    /**
     * Sets the label of the widget.
     *
     * @param label The new label for the widget.
     *
     * @return this instance.
     */
    @NotNull
    @Override
    public SharedToggleButton setLabel(String label) {
        delegate.setLabel(label);
        return this;
    }

    /**
     * Sets the new icon of the button.
     *
     * @param iconUrl The icon's url.
     *
     * @return this instance.
     */
    @Override
    @NotNull
    public SharedToggleButton setIcon(@Nullable String iconUrl) {
        this.iconUrl = iconUrl;
        delegate.setIcon(iconUrl);
        return this;
    }

    /**
     * Returns the icon URL of the button.
     *
     * @return the url.
     */
    @Nullable
    public String getIconUrl() {
        return iconUrl;
    }
    /**
     * Sets the css class (predefined in shared) for button's color.
     *
     * @param color Color's class.
     *
     * @return this instance.
     */
    @Override
    @NotNull
    public SharedButton setColor(String color) {
        delegate.setColor(color);
        return this;
    }

    /**
     * Adds a click-handler.
     *
     * @param clickHandler A handler which handles mouse clicks on the button (can't be null).
     *
     * @return this instance.
     */
    @Override
    @NotNull
    public SharedToggleButton addClickHandler(@NotNull SharedEventHandler clickHandler) {
        // Handlers are called in the order added, after the toggle state has changed, for both
        // clicks and setToggled changes.
        clickHandlers.add(clickHandler);
        return this;
    }

    /**
     * Calls all click handlers of the widget.
     *
     * @param event The event source.
     */
    private void fireClickHandlers(@Nullable SharedEvent event) {
        for (SharedEventHandler clickHandler : clickHandlers) {
            clickHandler.handle(event);
        }
    }
    /**
     * Handles button click.
     *
     * Fires click handles on the widget.
     */
    protected void handleClick(@Nullable SharedEvent event) {
        // A selected radio button ignores clicks entirely, so neither the state changes nor the
        // handlers fire.
        if (asRadioButton && isToggled) {
            return; // This is correct click for a radio button, because we may not switch off selected radio button.
        }
        changeState(event);
    }

    private void changeState(@Nullable SharedEvent event) {
        // State and style are updated before handlers run, because handlers such as the radio
        // group read isToggled to decide the new selection.
        isToggled = !isToggled;
        updateStyle();
        fireClickHandlers(event);
    }

    /**
     * Sets the widget to work as a radio button.
     *
     * The radio-button can't be pushed to untoggled state by clicking it again.
     *
     * @param asRadioButton is true if the button must work as a radio button and false for a normal button.
     *
     * @return this instance.
     */
    @NotNull
    public SharedToggleButton workAsRadioButton(boolean asRadioButton) {
        this.asRadioButton = asRadioButton;
        return this;
    }

    /**
     * Sets the HTML content of the button.
     *
     * @param content The content for the button's content holder.
     *
     * @return this instance.
     */
    @Override
    @NotNull
    public SharedToggleButton setHtml(String content) {
        delegate.setHtml(content);
        return this;
    }
    
    /**
     * Returns the tool to change the style of the widget.
     *
     * @return a styler for this button.
     */
    @Override
    @NotNull
    public SharedButtonStyler<SharedToggleButton> setStyle() {
        return new SharedButtonStyler<>(this);
    }

    /**
     * Takes the tooltip text from the button content.
     *
     * @return this instance.
     */
    @Override
    @NotNull
    public SharedButton tooltipByContent() {
        delegate.tooltipByContent();
        return this;
    }
    
    /**
     * Sets focus to this button.
     *
     * @param focus is true for the focus and false to remove focus.
     *
     * @return this instance.
     */
    @Override
    @NotNull
    public SharedButton setFocus(boolean focus) {
        delegate.setFocus(focus);
        return this;
    }
    
    /**
     * Sets focus to button.
     *
     * @param delayInMilliseconds We can wait some time, until we set focus.
     *
     * @return this instance.
     */
    @Override
    @NotNull
    public SharedButton setFocusLater(@Nullable Integer delayInMilliseconds) {
        delegate.setFocusLater(delayInMilliseconds);
        return this;
    }
}
