/*
 * Lets a button take a Runnable callback; the implementations here run it before executing.
 */
package com.cydevia.alm.shared.rt.toolbar.formatting;

import org.jetbrains.annotations.NotNull;

public interface HasCallback {

    void setCallback(@NotNull Runnable callback);

}
