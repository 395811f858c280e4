/*
 * XY data point; adds nothing beyond the inherited colour setter and accessor.
 */
package com.cydevia.alm.shared.api.utils.charts;

public interface XySerieDataObject extends AbstractSerieDataObject<XySerieDataObject> {}
