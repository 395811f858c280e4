package com.cydevia.alm.shared.widget.composite;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Panel with a header that opens and closes its content.
 */
public interface SharedDisclosurePanel extends SharedWidget<SharedDisclosurePanel> {

    /**
     * The header is the part that opens and closes the content.
     */
    @NotNull
    SharedDisclosurePanel setHeader(@NotNull SharedWidget<?> header);

    /**
     * Handlers are added, not replaced, and the panel is returned for chaining.
     */
    @NotNull
    SharedDisclosurePanel addOpenHandler(@NotNull SharedEventHandler handler);

    @NotNull
    SharedDisclosurePanel addCloseHandler(@NotNull SharedEventHandler handler);

    @NotNull
    SharedDisclosurePanel setContent(@Nullable SharedWidget<?> content);

    @NotNull
    SharedDisclosurePanel setAnimationEnable(boolean enable);

    /**
     * Sets the state that isOpen reports.
     */
    @NotNull
    SharedDisclosurePanel setOpen(boolean isOpen);

    boolean isOpen();
}
