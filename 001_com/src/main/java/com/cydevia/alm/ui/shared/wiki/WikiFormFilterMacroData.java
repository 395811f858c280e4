/*
 * Plain data for a form filter macro: hat and type ids, state and action lists, and flags for
 * modify permission and an existing configuration.
 */
package com.cydevia.alm.ui.shared.wiki;

import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.shared.IJSListItem;

import java.util.ArrayList;

public class WikiFormFilterMacroData implements WikiMacro.Data {
    public String hatId;
    public String typeId;
    public ArrayList<IJSListItem> states;
    public ArrayList<IJSListItem> actions;
    public boolean hasModifyPermission;
    public boolean existConfiguration;
}
