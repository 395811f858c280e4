/*
 * Contract for a checkbox that can be enabled and disabled: read or set its boolean value, set a
 * non-null label and add click handlers; the setters return a non-null SharedCheckbox.
 */
package com.cydevia.alm.shared.widget.button;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.widget.CanBeEnabled;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;

public interface SharedCheckbox extends SharedWidget<SharedCheckbox>, CanBeEnabled<SharedCheckbox> {
    boolean getValue();

    @NotNull
    SharedCheckbox setValue(boolean value);

    @NotNull
    SharedCheckbox setLabel(@NotNull String label);

    @NotNull
    SharedCheckbox addClickHandler(@NotNull SharedEventHandler handler);
}
