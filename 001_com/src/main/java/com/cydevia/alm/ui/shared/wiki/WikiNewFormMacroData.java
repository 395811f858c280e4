/*
 * Lists the hats and wiTypes options a new form macro offers, together with a modify permission
 * flag.
 */
package com.cydevia.alm.ui.shared.wiki;

import com.cydevia.alm.projects.web.shared.JSHat;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.wiki.WikiMacro;

import java.util.ArrayList;

public class WikiNewFormMacroData implements WikiMacro.Data {
    public ArrayList<JSHat> hats;
    public ArrayList<JSEnumOption> wiTypes;
    public boolean hasModifyPermission;
}
