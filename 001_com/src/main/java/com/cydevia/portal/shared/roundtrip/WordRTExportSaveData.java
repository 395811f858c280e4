/*
 * Keeps export choices as a UI customization value: the round-trip kinds selected, a list of
 * unchecked field strings, the chosen round-trip type and a no-comments flag. get() hands back the
 * object itself.
 */
package com.cydevia.portal.shared.roundtrip;

import com.cydevia.alm.ui.shared.customization.IUICustomizationValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WordRTExportSaveData implements IUICustomizationValue, Serializable {
    public boolean reviewSelected;
    public boolean prioritizationSelected;
    public boolean collaborationSelected;
    public List<String> uncheckedFields = new ArrayList<String>();
    public JSRoundTripData.JSRoundTripType roundTripType;
    public boolean noComments;

    @Override
    public Object get() {
        return this;
    }
}
