/*
 * Works out which link roles may link one work item type to another. Both methods read the
 * "linkedWorkItems.LIST.role" enumeration of the "WorkItem" prototype in the source project's
 * context. They rely on the enumeration's options for the source type and on each option's
 * isAllowed check for the pair of types.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.IWorkItemLinkRolesManager;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumeration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WorkItemLinkRolesManager implements IWorkItemLinkRolesManager {

    private IDataService dataService;

    public WorkItemLinkRolesManager(IDataService dataService) {
        this.dataService = dataService;
    }

    @Override
    public Collection<ILinkRoleOpt> getAllowed(ITrackerProject fromProject, ITypeOpt from, ITypeOpt to) {
        
        String key = "linkedWorkItems.LIST.role";
        IEnumeration enumeration = dataService.getEnumerationForKey("WorkItem", key, fromProject.getContextId());
        
        List<ILinkRoleOpt> available = enumeration.getAvailableOptions(from);
        List<ILinkRoleOpt> result = new ArrayList<ILinkRoleOpt>();
        for (ILinkRoleOpt opt : available) {
            if (opt.isAllowed(from, to)) {
                result.add(opt);
            }
        }
        return result;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public ILinkRoleOpt getDefault(ITrackerProject fromProject, ITypeOpt from, ITypeOpt to) {
        IEnumeration enumeration = dataService.getEnumerationForKey("WorkItem", "linkedWorkItems.LIST.role", fromProject.getContextId());
        ILinkRoleOpt defaultOption = (ILinkRoleOpt)enumeration.getDefaultOption(from);
        if (defaultOption == null || !defaultOption.isAllowed(from, to)) {
            List availableOptions = enumeration.getAvailableOptions(from);
            if (!availableOptions.isEmpty()) {
                defaultOption = (ILinkRoleOpt)availableOptions.get(0);
                if (defaultOption != null && !defaultOption.isAllowed(from, to)) {
                    defaultOption = null;
                }
            }
        }
        return defaultOption;
    }

}
