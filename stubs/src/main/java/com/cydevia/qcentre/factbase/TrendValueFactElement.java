// Stand-in for the host's trend fact element implementation: one value per tag.
package com.cydevia.qcentre.factbase;

import java.util.Map;
import java.util.TreeMap;

public class TrendValueFactElement extends BaseElement implements ITrendValueFactElement {

    private final Map<String, Object> trendValues = new TreeMap<>();

    public TrendValueFactElement(FactBase factBase, BaseElement parent, String id, String type) {
        super(factBase, parent, id, type);
    }

    @Override
    public Map<String, Object> getTrendValues() {
        return trendValues;
    }
}
