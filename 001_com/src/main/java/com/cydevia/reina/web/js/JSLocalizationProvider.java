/*
 * Supplies AbstractLocalizationProvider with a localization map passed in at construction and
 * forwards the externalization flag to the superclass. The map is held by reference, so later
 * changes made by the caller are visible through getLocalizedData.
 */
package com.cydevia.reina.web.js;

import com.cydevia.reina.web.shared.localization.AbstractLocalizationProvider;

import java.util.Map;

public class JSLocalizationProvider extends AbstractLocalizationProvider
{
    private final Map<String,String> localizedData;
    public JSLocalizationProvider(Map<String,String> localizedData, boolean showExternalization)
    {
        super(showExternalization);
        this.localizedData = localizedData;
    }

    protected Map<String, String> getLocalizedData() 
    {
        return this.localizedData;
    }
}
