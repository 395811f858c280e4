/*
 * Carries notification mail settings for a wiki macro, along with the user's modify permission.
 */
package com.cydevia.alm.ui.shared.wiki.notifications;

import com.cydevia.portal.shared.wiki.WikiMacro;

public class NotificationSettingsMacroData implements WikiMacro.Data {
    
    public String subjectPrefix;
    public String sender;
    public String smtpHost;
    public boolean hasModifyPermission;
}
