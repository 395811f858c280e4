/*
 * Extends the module interface with an absolute location getter and its key constant, adoption of
 * a work item, and a non-null work item query.
 */
package com.cydevia.alm.tracker.spi.model;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.subterra.base.location.ILocation;

import org.jetbrains.annotations.NotNull;

public interface IInternalModule extends IModule {

    String KEY_MODULEABSOLUTELOCATION = "moduleAbsoluteLocation";

    ILocation getModuleAbsoluteLocation();

    void adoptWorkItem(@NotNull IWorkItem wi);

    @NotNull
    String getWorkItemsQuery();

}
