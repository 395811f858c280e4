package com.cydevia.alm.shared.widget.composite;

import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;

/**
 * Handle that can be dragged in one direction within a range; listeners learn how far it moved.
 */
public interface SharedDragPanel<T extends SharedDragPanel.Range> extends SharedWidget<SharedDragPanel<T>> {

    /**
     * How far the handle may move from where the drag starts, in pixels; -1 means no limit.
     */
    interface Range {
    }

    /**
     * Limits in pixels from the drag start, with -1 meaning no limit. A new instance has both at
     * 0, which allows no movement to either side until they are set.
     */
    class HorizontalRange implements Range {
        public int left;
        public int right;
    }

    /**
     * Same rules as HorizontalRange: -1 means no limit, and 0, the default, allows no movement.
     */
    class VerticalRange implements Range {
        public int up;
        public int down;
    }

    enum DragPanelDirection {
        HORIZONTAL, VERTICAL
    }

    interface ValueChangeListener {
        /**
         * Reports how far the handle moved, in pixels.
         */
        void valueChanged(int sizeDiffInPx);
    }

    @NotNull
    SharedDragPanel<T> setHorizontalCorrection(int horizontalCorrectionPx);

    @NotNull
    SharedDragPanel<T> setVerticalCorrection(int verticalCorrectionPx);

    /**
     * The type parameter ties the range kind to the panel, so a horizontal panel takes only a
     * HorizontalRange.
     */
    @NotNull
    SharedDragPanel<T> setRange(@NotNull T range);

    @NotNull
    SharedDragPanel<T> addValueChangeListener(@NotNull ValueChangeListener valueChangeListener);

    @NotNull
    SharedDragPanel<T> setEnabled(boolean enabled);

    @NotNull
    SharedDragPanel<T> addDragBeginListener(@NotNull Runnable dragBeginListener);

    @NotNull
    SharedDragPanel<T> addDragEndListener(@NotNull Runnable dragEndListener);
}
