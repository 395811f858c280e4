/*
 * Holds the current UI role as a thread-bound value: the constructor stores null as an empty
 * string, and getUiRole turns both a missing value and an empty string back into null.
 */
package com.cydevia.alm.ui.server.tracker;

import com.cydevia.core.util.threads.ThreadValueContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WithUiRoleContext extends ThreadValueContext<String> {
    
    private static final @NotNull Class CTX_ID = WithUiRoleContext.class;
    
    public WithUiRoleContext(@Nullable String uiRole) {
        super(uiRole != null ? uiRole : "");
    }
    
    public static @Nullable String getUiRole() {
        String result = (String) getContextValue(CTX_ID);
        
        if (result == null || result.isEmpty()) {
            return null;
        }
        
        return result;
    }
    
}
