/*
 * Extends a build with a list of linked work items. getLinkedWorkItemsStructs returns the stored
 * "linkedWorkItems" collection, and addLinkedItem builds one link structure holding the work item,
 * its role and its revision, then appends it to that same collection.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.builder.internal.model.Build;
import com.cydevia.alm.tracker.model.IBuildLinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ITrackerBuild;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.subterra.base.SubterraURI;

import java.util.Collection;

public class TrackerBuild extends Build implements ITrackerBuild {

    public TrackerBuild(IDataService dataSvc, SubterraURI uri) {
        super(dataSvc, uri);
    }
    
    @Override
    public Collection getLinkedWorkItemsStructs() {
        return (Collection)getValue("linkedWorkItems");
    }

    @Override
    public boolean addLinkedItem(IWorkItem wi, ILinkRoleOpt relation, String _revision) {
        // A null revision is accepted. Only a non-null value that is blank after trimming, such as
        // "  ", is rejected.
        if (_revision != null && _revision.trim().length() == 0) {
            throw new IllegalArgumentException("revision is empty string");
        }
        // The structure is created for the list-element key, so it has the shape of an entry in
        // the "linkedWorkItems" list it is added to. The method returns whatever that collection's
        // add returns.
        IBuildLinkedWorkItemStruct wiStruct = (IBuildLinkedWorkItemStruct)createStructureForKey("linkedWorkItems.LIST");
        wiStruct.setValue("workItem", wi);
        wiStruct.setValue("role", relation);
        wiStruct.setRevision(_revision);
        return getLinkedWorkItemsStructs().add(wiStruct);
    }

}
