package com.cydevia.alm.shared.api.model.wr;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.CanRender;
import com.cydevia.alm.shared.api.model.ModelPermissions;
import com.cydevia.alm.shared.api.model.fields.HasFields;
import com.cydevia.alm.tracker.model.IWorkRecord;

import org.jetbrains.annotations.NotNull;

/**
 * A work record, read through its typed fields and renderable.
 */
public interface WorkRecord extends
        HasFields,
        CanRender<WorkRecordRenderer> {

    @Override
    @NotNull
    public WorkRecordFields fields();

    @Override
    @NotNull
    public WorkRecordRenderer render();

    // Escape hatch to the old API.
    @NotNull
    @GwtIncompatible
    public IWorkRecord getOldApi();

    /** Instance is unresolvable if it could not find (or lost reference to) its representation in DB. */
    public boolean isUnresolvable();

    /**
     * Marks instance as forgotten.
     */
    public void forget();

    /**
     * Permissions of the current user on this record.
     */
    @NotNull
    ModelPermissions can();

}
