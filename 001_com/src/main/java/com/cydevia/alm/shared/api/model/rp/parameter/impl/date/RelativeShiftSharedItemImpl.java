/*
 * Holds a fixed label and day shift as a shared item. Validation does nothing, because both values
 * are set only at construction.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.date;

import com.cydevia.alm.shared.widget.item.SharedItemImpl;

import org.jetbrains.annotations.NotNull;

public class RelativeShiftSharedItemImpl extends SharedItemImpl<RelativeShiftSharedItemImpl> implements RelativeShiftSharedItem {

    private int shiftValue;

    /**
     * No label reaches the superclass and shiftValue stays 0.
     */
    @SuppressWarnings("unused")
    private RelativeShiftSharedItemImpl() {
    }

    public RelativeShiftSharedItemImpl(@NotNull String label, int shiftValue) {
        super(label);
        this.shiftValue = shiftValue;
    }

    @Override
    public int getShiftValue() {
        return shiftValue;
    }

    @Override
    public void validateAndUpdate() {
    }

}
