/*
 * Carries both linking flags, plus configuration-exists and modify-permission state, for the
 * linking macro.
 */
package com.cydevia.alm.ui.shared.wiki.linking;

import com.cydevia.portal.shared.wiki.WikiMacro;

public class LinkingMacroData implements WikiMacro.Data {
    
    public boolean autoSuspect;
    public boolean externalLinking;
    public boolean existsConfiguration;
    public boolean hasModifyPermission;
        
}
