/*
 * Reports compact and high-contrast modes from UICustomizationManager entries; each mode is on
 * only when its stored value equals "yes", and a missing or other value means off.
 */
package com.cydevia.alm.client;

import com.cydevia.alm.shared.SharedUiMode;
import com.cydevia.portal.js.UICustomizationManager;

public class ClientUiMode implements SharedUiMode {

    @Override
    public boolean isCompact() {
        return "yes".equals(UICustomizationManager.getData("compact_ui"));
    }

    @Override
    public boolean isHighContrast() {
        return "yes".equals(UICustomizationManager.getData("high_contrast"));
    }
}
