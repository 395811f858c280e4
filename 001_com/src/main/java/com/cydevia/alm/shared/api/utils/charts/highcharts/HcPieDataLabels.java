/*
 * Toggles pie data labels; the setter returns the labels object.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts;

import org.jetbrains.annotations.NotNull;

public interface HcPieDataLabels extends GenericHcObject
{
    @NotNull HcPieDataLabels enabled(boolean val);
}
