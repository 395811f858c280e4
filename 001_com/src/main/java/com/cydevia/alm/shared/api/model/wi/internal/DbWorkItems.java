package com.cydevia.alm.shared.api.model.wi.internal;

import com.cydevia.alm.shared.api.model.wi.WorkItems;

import org.jetbrains.annotations.NotNull;

/**
 * Work items read straight from the database, with only the fields asked for.
 */
public interface DbWorkItems extends WorkItems {

    /**
     * Narrowed so that callers get the selector with fields and document.
     */
    @NotNull
    @Override
    DbWorkItemSelector getBy();
}
