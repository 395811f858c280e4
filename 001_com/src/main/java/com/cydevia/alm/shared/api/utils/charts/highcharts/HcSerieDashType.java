/*
 * Chooses one of eleven series dash styles; each returns void, ending any call chain.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts;

public interface HcSerieDashType
{
    void solid();
    void shortDash();
    void shortDot();
    void shortDashDot();
    void shortDashDotDot();
    void dot();
    void dash();
    void longDash();
    void dashDot();
    void longDashDot();
    void longDashDotDot();
}
