package com.cydevia.alm.oslc.internal;

import org.jetbrains.annotations.NotNull;

/**
 * Holds namespace constants for Teamcenter resources.
 */
public class TeamcenterConstants {
    // Domain of all core concepts in the Teamcenter namespace
    public static final @NotNull String TEAMCENTER_CORE_DOMAIN = "http://www.plm.automation.siemens.com/ldf#";
}
