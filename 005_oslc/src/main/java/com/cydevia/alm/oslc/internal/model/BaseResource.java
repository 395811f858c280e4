/*
 * Minimal OSLC resource on Lyo's AbstractResource with the shape title "Base Resource Shape".
 */
package com.cydevia.alm.oslc.internal.model;

import java.net.URI;
import java.util.Arrays;

import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.model.AbstractResource;
import org.jetbrains.annotations.NotNull;

@OslcResourceShape(title = "Base Resource Shape", describes = "")
public class BaseResource extends AbstractResource {

    public BaseResource() {
        // This constructor should not be used by client directly
    }

    /**
     * Sets the about URI and a one-element types list.
     */
    public BaseResource(@NotNull URI about, @NotNull URI type) {
        super(about);
        setTypes(Arrays.asList(type));
    }
}
