package com.cydevia.alm.shared.widget.composite;

import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Table of cells, each holding at most one widget.
 */
public interface SharedGrid extends SharedWidget<SharedGrid> {

    /**
     * Returns the cell at the given position, creating it on first access.
     */
    @NotNull
    SharedGridCell getCell(int row, int column);

    /**
     * Sets the number of rows and columns.
     */
    @NotNull
    SharedGrid resize(int rows, int columns);

    /**
     * Inserts an empty row before the given one and returns its index.
     */
    int insertRow(int beforeRow);

    /**
     * Rows after the removed one move up by one.
     */
    void removeRow(int row);

    int getRowCount();

    /**
     * The clicked cell comes with the event.
     */
    @NotNull
    SharedGrid addCellClickHandler(@NotNull SharedGridCellEventHandler handler);

    @NotNull
    SharedGrid addCellDoubleClickHandler(@NotNull SharedGridCellEventHandler handler);

    @NotNull
    SharedGrid addCellMouseOverHandler(@NotNull SharedGridCellEventHandler handler);

    @NotNull
    SharedGrid addCellMouseOutHandler(@NotNull SharedGridCellEventHandler handler);

    /**
     * Null is accepted for the width.
     */
    @NotNull
    SharedGrid setColumnWidth(int columnIndex, @Nullable String width);
}
