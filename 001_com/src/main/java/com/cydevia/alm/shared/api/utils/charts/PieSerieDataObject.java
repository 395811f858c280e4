/*
 * Pie slice data point that adds a sliced flag to the inherited colour setter.
 */
package com.cydevia.alm.shared.api.utils.charts;

import org.jetbrains.annotations.NotNull;

public interface PieSerieDataObject extends AbstractSerieDataObject<PieSerieDataObject> {
    
    @NotNull PieSerieDataObject sliced(boolean sliced);

}
