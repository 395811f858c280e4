/*
 * Shared item carrying a relative date shift in days, with a validation hook.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.date;

import com.cydevia.alm.shared.widget.item.SharedItem;

public interface RelativeShiftSharedItem extends SharedItem {

    int getShiftValue();

    void validateAndUpdate();

}
