/*
 * Joins the public work item and persistent object contracts, adding a non-null reference path and
 * a field copier from copy().
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.internal.workitems.IWorkItemFieldCopier;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;

public interface IInternalWorkItem extends IWorkItem, IPObject {

    @NotNull
    String getReferencePath();
    
    @NotNull
    IWorkItemFieldCopier copy();
    
}
