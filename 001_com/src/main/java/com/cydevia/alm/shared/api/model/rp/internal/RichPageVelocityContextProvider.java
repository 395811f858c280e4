/*
 * Supplies a map from names to objects that is used as the rich page Velocity context.
 */
package com.cydevia.alm.shared.api.model.rp.internal;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface RichPageVelocityContextProvider {

    @NotNull
    Map<String, Object> getRichPageVelocityContextMap();

}
