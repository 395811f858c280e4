/*
 * Builds one popup panel that groups the given rich text toolbar buttons.
 */
package com.cydevia.alm.shared.rt.toolbar;

import com.cydevia.alm.shared.widget.composite.SharedPopupPanel;

import org.jetbrains.annotations.NotNull;

public interface RichTextSubtoolbarFactory {

    @NotNull
    SharedPopupPanel popup(@NotNull RichTextToolbarButton... buttons);

}
