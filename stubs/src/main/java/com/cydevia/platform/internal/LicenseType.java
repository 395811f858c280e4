// Stand-in for the host platform's licence kinds.
package com.cydevia.platform.internal;

public enum LicenseType {
    NONE
}
