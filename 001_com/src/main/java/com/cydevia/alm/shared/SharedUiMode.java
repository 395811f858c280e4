/*
 * Two display-mode flags: compact layout and high contrast.
 */
package com.cydevia.alm.shared;

public interface SharedUiMode {
    boolean isCompact();
    boolean isHighContrast();

}
