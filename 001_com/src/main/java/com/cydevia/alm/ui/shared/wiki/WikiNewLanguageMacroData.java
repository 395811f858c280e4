/*
 * Carries label strings and a modify permission flag for a new language macro.
 */
package com.cydevia.alm.ui.shared.wiki;

import com.cydevia.portal.shared.wiki.WikiMacro;

import java.util.ArrayList;

public class WikiNewLanguageMacroData implements WikiMacro.Data {
    public ArrayList<String> labels;
    public boolean hasModifyPermission;
}
