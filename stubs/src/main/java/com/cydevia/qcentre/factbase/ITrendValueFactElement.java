// Stand-in for the host's fact base element that holds one value per tag (a trend over time).
package com.cydevia.qcentre.factbase;

import java.util.Map;

public interface ITrendValueFactElement extends IBaseElement {

    /** Values keyed by tag, in tag order. */
    Map<String, Object> getTrendValues();
}
