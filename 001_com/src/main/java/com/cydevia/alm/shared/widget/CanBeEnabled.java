package com.cydevia.alm.shared.widget;

import org.jetbrains.annotations.NotNull;

/**
 *
 * Interface which is used for elements which can be selectively enabled. This
 * can be either whole elements (such as Buttons, etc.) or parts of elements.
 * Depends on the specification from the exact element type where appropriate
 * style is used.
 * 
 */

public interface CanBeEnabled<T extends CanBeEnabled> {
    /**
     * Enable/disable the component or its part.
     * 
     * For disabled element, appropriate style should be applied. Disabled part
     * or element should mean that element (or its part) cannot be used in any
     * way (change text etc. in case of text input). This is independent to read
     * only which just means the element content cannot be edited, it still can
     * be used (clicked, etc.).
     * 
     * @param enable
     *            if <code>true</code> element (or its part) will be enabled
     *            (default if not set otherwise), otherwise it will be disabled.
     */
    public @NotNull T setEnabled(final boolean enable);

    /**
     * Return whether the element (or part) is enabled.
     * 
     * For details please see {@link #setEnabled(boolean)}.
     * 
     * @return <code>true</code> if the element is enabled (or part), otherwise
     *         <code>false</code>.
     */
    public boolean isEnabled();
}
