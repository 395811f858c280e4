/*
 * Carries a wiki macro's notification elements together with the allowed targets and events,
 * whether a configuration exists, and the user's modify permission.
 */
package com.cydevia.alm.ui.shared.wiki.notifications;

import com.cydevia.portal.shared.ListAllowedValues;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.shared.IJSListItem;

import java.util.ArrayList;

public class NotificationsMacroData implements WikiMacro.Data {
    
    public ArrayList<IJSListItem> elements;
    public ListAllowedValues allowedTargets;
    public ListAllowedValues allowedEvents;
    public boolean existConfiguration;
    public boolean hasModifyPermission;
}
