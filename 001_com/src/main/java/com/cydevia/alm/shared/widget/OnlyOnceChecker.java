/*
 * Guards a one-time action: the first check() marks the instance used, and every later call throws
 * IllegalStateException with the constructor's message.
 */
package com.cydevia.alm.shared.widget;

import org.jetbrains.annotations.NotNull;

public final class OnlyOnceChecker {

    @NotNull
    private final String message;
    
    private boolean used;
    
    public OnlyOnceChecker(@NotNull String message) {
        this.message = message;
    }
    
    public void check() {
        if (used) {
            throw new IllegalStateException(message);
        }
        used = true;
    }
}
