/*
 * Picks one of five marker shapes; each choice returns void.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts;

public interface HcMarkerSymbol
{
    void circle();
    void square();
    void diamond();
    void triangle();
    void triangleDown();
}
