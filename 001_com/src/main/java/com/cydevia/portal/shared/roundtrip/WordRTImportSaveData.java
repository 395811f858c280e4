/*
 * Keeps two import options, overriding conflicts and importing comments only, as a UI
 * customization value whose get() returns the object itself.
 */
package com.cydevia.portal.shared.roundtrip;

import com.cydevia.alm.ui.shared.customization.IUICustomizationValue;

import java.io.Serializable;

public class WordRTImportSaveData implements IUICustomizationValue, Serializable {
    public boolean overrideConflicts;
    public boolean importCommentsOnly;

    @Override
    public Object get() {
        return this;
    }
}
