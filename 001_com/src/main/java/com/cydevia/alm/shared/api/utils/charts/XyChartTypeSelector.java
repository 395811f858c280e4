/*
 * Chooses line or area rendering; both lead back to the series builder.
 */
package com.cydevia.alm.shared.api.utils.charts;

import javax.validation.constraints.NotNull;

public interface XyChartTypeSelector {

    @NotNull XySerieBuilder line();

    @NotNull XySerieBuilder area();
    
}
