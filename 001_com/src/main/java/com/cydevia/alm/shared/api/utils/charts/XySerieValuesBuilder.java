/*
 * Adds one (x, y) point and returns its data object for styling.
 */
package com.cydevia.alm.shared.api.utils.charts;

import org.jetbrains.annotations.NotNull;

public interface XySerieValuesBuilder<X, Y> {

    @NotNull
    XySerieDataObject add(@NotNull X x, @NotNull Y y);
    
}
