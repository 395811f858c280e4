/*
 * Declares one plan entry as a structure linking back to its plan and holding one work item under
 * "item", both nullable.
 */
package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.model.IStructure;

import org.jetbrains.annotations.Nullable;

public interface IPlanRecord extends IStructure {

    String KEY_ITEM = "item";

    @Nullable
    IPlan getPlan();

    @Nullable
    IWorkItem getItem();

    void setItem(@Nullable IWorkItem item);
}
