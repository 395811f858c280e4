package com.cydevia.alm.shared.widget.composite;

import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One cell of a {@link SharedGrid}; it knows its current row and column.
 */
public interface SharedGridCell {

    @NotNull
    SharedGridCell setWidget(@Nullable SharedWidget<?> widget);

    @Nullable
    SharedWidget<?> getWidget();

    /**
     * Returns an alignment chooser typed on the cell, not the cell itself.
     */
    @NotNull
    SharedVerticalAlignment<SharedGridCell> setVerticalAlignment();

    @NotNull
    SharedHorizontalAlignment<SharedGridCell> setHorizontalAlignment();

    @NotNull
    SharedGridCell setStylePrimaryName(@NotNull String styleName);

    @NotNull
    SharedGridCell addStyleName(@NotNull String styleName);

    @NotNull
    SharedGridCell removeStyleName(@NotNull String styleName);

    /**
     * The current row; it changes when rows are inserted or removed before it.
     */
    int getRowIndex();

    int getColumnIndex();

    @NotNull
    SharedGridCell setVisible(boolean value);

    @NotNull
    SharedGridCell scrollIntoView();

    boolean isVisible();

    int getOffsetHeight();

    @NotNull
    SharedGridCell setColspan(int colspan);

    /**
     * Percent of the row width; setWidthPixel takes pixels instead.
     */
    @NotNull
    SharedGridCell setWidthPercent(double width);

    @NotNull
    SharedGridCell setWidthPixel(double width);
}
