/*
 * Holds what the autocreate editor displays and what the service returns after save or revert:
 * configuration existence, the enabled flag, the chosen and the allowed global roles, and modify
 * permission.
 */
package com.cydevia.alm.ui.shared.wiki.autocreate;

import com.cydevia.portal.shared.JSRole;
import com.cydevia.portal.shared.wiki.WikiMacro;

import java.util.ArrayList;

public class WikiAutocreateMacroData implements WikiMacro.Data {
    
    public boolean existsConfiguration;
    public boolean enabled;
    public ArrayList<JSRole> globalRoles = new ArrayList<JSRole>();
    public ArrayList<JSRole> allowedGlobalRoles = new ArrayList<JSRole>();

    public boolean hasModifyPermission;

}
