/*
 * Chooses line, area, pie or column; each choice returns void.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts;

public interface HcTypeSelector
{
    void line();
    void area();
    void pie();
    void column();
}
