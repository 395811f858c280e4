/*
 * Plan record structure backed by its owning persistent object. The plan is that owner, and the
 * work item is read and written through the structure's "item" value.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.IPlanRecord;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class PlanRecord extends Structure implements IPlanRecord {
    public PlanRecord(IPObject pobject, IStructType prototype, boolean readOnly, Map data) {
	super(pobject, prototype, readOnly, data);
    }

    @Override
    @Nullable
    public IPlan getPlan() {
	// A null owner yields null; an owner that is not a plan makes the cast throw.
	return (IPlan) getPObject();
    }

    @Override
    @Nullable
    public IWorkItem getItem() {
	return (IWorkItem) getValue("item");
    }

    @Override
    public void setItem(@Nullable IWorkItem item) {
	setValue("item", item);
    }
}
