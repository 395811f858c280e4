/*
 * Column description fixed at construction; it has no setters, so each value comes from one of the
 * constructors.
 */
package com.cydevia.alm.shared.widget.table;

import org.jetbrains.annotations.NotNull;

public class SharedTableColumnImpl implements SharedTableColumn
{
    /**
     * Width used by the two-argument and private constructors when none is given.
     */
    private static final int DEFAULT_COLUMN_WIDTH = 120;

    @NotNull
    private String columnId;

    @NotNull
    private String columnLabel;

    private int initialWidth;

    /**
     * GWT serialization needs a no-argument constructor; this one fills empty strings and the
     * default width so the NotNull fields hold before deserialized values arrive.
     */
    @SuppressWarnings("UnusedDeclaration")
    private SharedTableColumnImpl()
    {
        columnId = "";
        columnLabel = "";
        initialWidth = DEFAULT_COLUMN_WIDTH;
    }

    /**
     * Delegates with the default, so new SharedTableColumnImpl("id", "Id") reports an initial
     * width of 120.
     */
    public SharedTableColumnImpl(@NotNull String columnId, @NotNull String columnLabel)
    {
        this(columnId, columnLabel, DEFAULT_COLUMN_WIDTH);
    }

    public SharedTableColumnImpl(@NotNull String columnId, @NotNull String columnLabel, int initialWidth)
    {
        this.columnId = columnId;
        this.columnLabel = columnLabel;
        // Stored as given with no range check, so zero or negative widths pass through.
        this.initialWidth = initialWidth;
    }

    @Override
    @NotNull
    public String getColumnId()
    {
        return columnId;
    }

    @Override
    @NotNull
    public String getColumnLabel()
    {
        return columnLabel;
    }

    @Override
    public int getInitialColumnWidth()
    {
        return initialWidth;
    }
}
