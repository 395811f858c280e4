package com.cydevia.alm.shared.widget;

import org.jetbrains.annotations.NotNull;

/**
 * Interface which is used for elements which can be selectively visible. This
 * can be either whole elements (such as Buttons, etc.) or parts of elements.
 */

public interface CanBeVisible<T extends CanBeVisible> {
    /**
     * Set/unset visibility of the component or its part.
     * 
     * @param visible
     *            if <code>true</code> the element or its part will be visible
     *            (default if not set otherwise), otherwise it will be invisible.
     */
    public @NotNull T setVisible(final boolean visible);

    /**
     * Return whether the element (or part) is visible.
     * 
     * @return <code>true</code> if the element is visible (or part), otherwise
     *         <code>false</code>.
     */
    public boolean isVisible();
}
