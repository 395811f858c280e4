/*
 * Row backed by a map from column ID to rendered text, filled through setRenderedColumnValue.
 */
package com.cydevia.alm.shared.widget.table;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SharedTableRowImpl implements SharedTableRow
{
    private String rowID;

    private Map<String, String> renderedColumnValues = new HashMap<String, String>();

    /**
     * No-argument constructor for GWT serialization; rowID stays null until deserialized.
     */
    @SuppressWarnings("UnusedDeclaration")
    private SharedTableRowImpl()
    {
    }

    public SharedTableRowImpl(@NotNull String rowID)
    {
        this.rowID = rowID;
    }

    @Override
    @NotNull
    public String getRowID()
    {
        return rowID;
    }

    @Override
    @Nullable
    public String renderColumn(@NotNull String columnID)
    {
        // Returns null both for a column never set and for one set to null; setting a column twice
        // keeps only the last value.
        return renderedColumnValues.get(columnID);
    }

    public void setRenderedColumnValue(@NotNull String columnID, @Nullable String renderedValue)
    {
        renderedColumnValues.put(columnID, renderedValue);
    }
}
