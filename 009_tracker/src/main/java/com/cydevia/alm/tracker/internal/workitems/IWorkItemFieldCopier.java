package com.cydevia.alm.tracker.internal.workitems;

import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.internal.model.IFieldCopier;

/**
 * A field copier which operates explicitly on IWorkItem objects.
 */
public interface IWorkItemFieldCopier extends IFieldCopier<IWorkItem> {

}
