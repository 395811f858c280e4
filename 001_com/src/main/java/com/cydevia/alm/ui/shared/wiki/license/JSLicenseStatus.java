/*
 * Names two license session states: active and logged out.
 */
package com.cydevia.alm.ui.shared.wiki.license;

public enum JSLicenseStatus {
    ACTIVE, LOGGED_OUT;
}
