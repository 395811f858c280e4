/*
 * Macro data for the scheduler start/stop renderer: a running flag and a flag that enables its
 * button.
 */
package com.cydevia.alm.ui.shared.wiki.scheduler;

import com.cydevia.portal.shared.wiki.WikiMacro;

public class SchedulerMacroData implements WikiMacro.Data {

    public boolean running;
    public boolean hasModifyPermission;

}
