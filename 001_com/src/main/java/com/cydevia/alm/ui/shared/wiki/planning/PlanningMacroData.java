/*
 * Carries planning settings to the planning renderer: the text and flag values for its fields, the
 * chosen and allowed link roles, and whether a configuration exists and may be modified.
 */
package com.cydevia.alm.ui.shared.wiki.planning;

import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.wiki.WikiMacro;

import java.util.ArrayList;

public class PlanningMacroData implements WikiMacro.Data {

    public String defaultEstimate;
    public String workItemsQuery;
    public boolean workitemSplitting;
    public ArrayList<JSEnumOption> dependencyRoles;

    public ArrayList<JSEnumOption> parentRoles;
    public ArrayList<JSEnumOption> allowedRoles;

    public String hoursPerDay;
    public boolean dueDatePlanning;
    public boolean existsConfiguration;
    public boolean hasModifyPermission;

}
