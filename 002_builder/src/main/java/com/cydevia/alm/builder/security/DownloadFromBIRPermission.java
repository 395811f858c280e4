/*
 * A platform permission restricted to the single name in PERMISSION; the builds policy uses it to
 * check BIR downloads.
 */
package com.cydevia.alm.builder.security;

import com.cydevia.platform.security.Permission;

import org.jetbrains.annotations.NotNull;

/**
 * Permission for downloading from BIR to local location.
 */
public class DownloadFromBIRPermission extends Permission {
    @NotNull
    public static final String PERMISSION = "com.cydevia.builds.download";
    
    /**
     * Accepts only the PERMISSION string. Any other name throws IllegalArgumentException after the
     * superclass constructor has already run.
     */
    public DownloadFromBIRPermission(@NotNull String permission) {
        super(permission);
        if (!permission.equals(PERMISSION)) {
            throw new IllegalArgumentException("illegal permission:" + permission);
        }
    }
    
    /**
     * The no-argument form always carries PERMISSION.
     */
    public DownloadFromBIRPermission() {
        super(PERMISSION);
    }

}
