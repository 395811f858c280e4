/*
 * GWT-serializable query result: rows already fetched, plus the IDs of rows not yet loaded.
 */
package com.cydevia.alm.shared.widget.table;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SharedQueryTableData implements IsSerializable
{
    /**
     * Both lists start empty and the getters return them directly, so with no setters callers fill
     * them by adding to the returned lists.
     */
    @NotNull
    private List<SharedTableRow> loadedRows = new ArrayList<SharedTableRow>();

    @NotNull
    private List<String> remainingRowIDs = new ArrayList<String>();

    @NotNull
    public List<SharedTableRow> getLoadedRows()
    {
        return loadedRows;
    }

    @NotNull
    public List<String> getRemainingRowIDs()
    {
        return remainingRowIDs;
    }

}
