package com.cydevia.alm.shared.widget.input;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.widget.CanBeEnabled;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A radio button with a label given as text or HTML; value changes are reported through the value
 * change handler.
 */
public interface SharedRadioButton extends SharedWidget<SharedRadioButton>, CanBeEnabled<SharedRadioButton> {

    /**
     * Set whether this widget is toggled.
     * @param value true to toggle the widget.
     * @return self
     */
    @NotNull
    SharedRadioButton setValue(final boolean value);

    /**
     * Returns true iff this radio button is currently checked.
     */
    boolean getValue();

    /**
     * Sets the button's text, which is placed next to the radio button
     */
    @NotNull
    SharedRadioButton setText(@Nullable final String text);

    /**
     * The handler is called when the checked state changes.
     */
    @NotNull
    SharedRadioButton addValueChangeHandler(@NotNull final SharedEventHandler handler);

    /*
     * Sets the button's HTML, which is placed next to the radio button
     */
    @NotNull
    SharedRadioButton setHtml(@NotNull final String html);

    @NotNull
    SharedRadioButton styleNormal();

}
