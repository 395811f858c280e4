package com.cydevia.alm.shared.widget.composite;

import org.jetbrains.annotations.NotNull;

/**
 * Dialog whose header, content and buttons are laid out in a dock layout of fixed size.
 */
public interface SharedDockLayoutDialog extends SharedDialog {

    /**
     * Call this before inherited setters in a chain. Those return SharedDialog, which does not
     * have this method.
     */
    @NotNull
    SharedDockLayoutDialog setHeaderHeight(double size);
}
