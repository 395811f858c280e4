/*
 * Carries data for a notification layouts wiki macro: file names, work item type options and
 * whether the user may modify them.
 */
package com.cydevia.alm.ui.shared.wiki.notifications;

import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.wiki.WikiMacro;

import java.util.ArrayList;
import java.util.List;

public class NotificationLayoutsMacroData implements WikiMacro.Data {
    
    public List<String> filenames = new ArrayList<String>();
    public ArrayList<JSEnumOption> wiTypes = new ArrayList<JSEnumOption>();
    public boolean hasModifyPermission;
}
