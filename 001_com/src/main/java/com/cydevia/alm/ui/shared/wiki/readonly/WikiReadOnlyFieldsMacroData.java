/*
 * Carries the server's reply for one configuration: the rows (read as ReadOnlyItem by the editor),
 * hat and type ids, and existence and permission flags.
 */
package com.cydevia.alm.ui.shared.wiki.readonly;

import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.shared.IJSListItem;

import java.util.ArrayList;

/**
 * Data for Read-Only Fields.
 *
 */
public class WikiReadOnlyFieldsMacroData implements WikiMacro.Data {
    public ArrayList<IJSListItem> states;
    public String typeId;
    public String hatId;
    public boolean existConfiguration;
    public boolean hasModifyPermission;
}
