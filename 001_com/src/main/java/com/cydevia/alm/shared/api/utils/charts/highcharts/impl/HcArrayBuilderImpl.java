/*
 * Builds a JavaScript array whose elements come from child builders: subclasses register children
 * through addChild, and build() asks each child to build in insertion order and appends each
 * result.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptArray;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptAttributeValue;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;

import org.jetbrains.annotations.NotNull;

public class HcArrayBuilderImpl implements HcObjectBuilder {
    @NotNull
    protected final JavaScriptFactory factory;
    /**
     * The order of this list is the order of elements in the built array.
     */
    @NotNull
    private final StrictList<HcObjectBuilder> children = new StrictListImpl<>();

    public HcArrayBuilderImpl(@NotNull JavaScriptFactory factory) {
        this.factory = factory;
    }

    @Override
    @NotNull
    public JavaScriptAttributeValue build() {
        JavaScriptArray result = factory.array();
        for (HcObjectBuilder child : children) {
            result.add(child.build());
        }
        return result;
    }
    
    @NotNull
    protected <T extends HcObjectBuilder> T addChild(@NotNull T child) {
        children.add(child);
        return child;
    }

}
