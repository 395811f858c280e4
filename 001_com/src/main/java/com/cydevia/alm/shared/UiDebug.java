package com.cydevia.alm.shared;

import org.jetbrains.annotations.NotNull;

/**
 * Debugging hook for showing diagnostic text to the user.
 */
public interface UiDebug {

    void alert(@NotNull String info);

}
