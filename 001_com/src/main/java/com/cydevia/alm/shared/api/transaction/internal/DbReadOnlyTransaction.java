package com.cydevia.alm.shared.api.transaction.internal;

import com.cydevia.alm.shared.api.model.wi.internal.DbWorkItems;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;

import org.jetbrains.annotations.NotNull;

/**
 * Narrows the read-only transaction so that work item access returns the database-backed work
 * items API.
 */
public interface DbReadOnlyTransaction extends ReadOnlyTransaction {

    /**
     * Work items access (entry point).
     * @return work items api
     */
    @Override
    @NotNull
    DbWorkItems workItems();

}
