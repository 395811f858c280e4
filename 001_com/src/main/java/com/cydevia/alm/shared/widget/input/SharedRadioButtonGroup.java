package com.cydevia.alm.shared.widget.input;

import org.jetbrains.annotations.NotNull;

/**
 * Buttons created from one group form one exclusive selection.
 */
public interface SharedRadioButtonGroup {

    /**
     * Create a radio button bound to this group.
     */
    @NotNull
    SharedRadioButton createRadioButton();

}
