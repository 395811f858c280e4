/*
 * Carries the vault rows and the user's modify permission to the macro renderer.
 */
package com.cydevia.alm.ui.shared.wiki.useraccountvault;

import com.cydevia.portal.shared.wiki.WikiMacro;

import java.util.List;

public class UserAccountVaultMacroData implements WikiMacro.Data {
    public List<JSUserAccountVaultItem> items;
    public boolean hasModifyPermission;
}
