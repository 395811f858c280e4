/*
 * Table data source: query returns a SharedQueryTableData through a callback, and loadRows fetches
 * rows for given IDs the same way.
 */
package com.cydevia.alm.shared.widget.table;

import com.cydevia.alm.ui.client.rpc.RPCCallback;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface SharedQueryTableModel
{

    @NotNull
    List<SharedTableColumn> getDefaultColumns();

    void query(int maxCount, RPCCallback<SharedQueryTableData> callback);

    void loadRows(@NotNull List<String> rowIDs, RPCCallback<List<SharedTableRow>> callback);
}
