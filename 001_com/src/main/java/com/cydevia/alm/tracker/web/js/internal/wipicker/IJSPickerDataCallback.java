/*
 * Callback contract that hands over one picked work item's data, which may be null.
 */
package com.cydevia.alm.tracker.web.js.internal.wipicker;

import com.cydevia.portal.shared.JSPickerWorkItemData;

import org.jetbrains.annotations.Nullable;

public interface IJSPickerDataCallback {
    public void callback(@Nullable JSPickerWorkItemData data);
}
