/*
 * Keeps one BrowserType per thread: setByString stores a parsed value, get reads it back and
 * remove clears it. A null or unknown name stores BrowserType.Other, and get also returns Other
 * when nothing was stored.
 */
package com.cydevia.alm.server;

import com.cydevia.alm.shared.api.utils.html.BrowserType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

 public class ThreadLocalBrowserType {
    private static final ThreadLocal<BrowserType> browserType = new ThreadLocal<BrowserType>();

    public static void setByString(@Nullable String type) {
        if (type == null) {
            browserType.set(BrowserType.Other);
            return;
        }
        try {
            // valueOf needs the exact constant name, case included; any other string throws
            // IllegalArgumentException, caught below.
            browserType.set(BrowserType.valueOf(type));            
        } catch (IllegalArgumentException e) { 
            browserType.set(BrowserType.Other);
        }
    }
    
    public static void remove() {
        // Clears this thread's slot so later work on the same thread falls back to Other.
        browserType.remove();
    }
    
    @NotNull
    public static BrowserType get() {
        BrowserType type = browserType.get();
        if (null != type) {
            return type;
        } 
        return BrowserType.Other;
    }
}
