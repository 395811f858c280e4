package com.cydevia.alm.ui.client.widgets.tables;

import com.google.gwt.user.client.rpc.AsyncCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Answers through the callback with the complete data to show; the table replaces its data with
 * the result.
 */
public interface LazyLoadedTableLoader {

    /**
     * @param previousData already loaded data, <code>null</code> on the first load
     * @param interval rows to load
     */
    void load(@Nullable LazyLoadedTableData previousData, @NotNull LazyLoadedTableData.Interval interval, @NotNull AsyncCallback<LazyLoadedTableData> callback);

}
