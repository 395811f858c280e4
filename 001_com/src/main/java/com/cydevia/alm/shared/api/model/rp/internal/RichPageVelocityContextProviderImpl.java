/*
 * Keeps the Velocity context map as an unmodifiable snapshot that each set call replaces whole.
 */
package com.cydevia.alm.shared.api.model.rp.internal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class RichPageVelocityContextProviderImpl implements RichPageVelocityContextProvider {

    /**
     * Starts as the shared empty map, so the getter returns an empty map until the setter is first
     * called.
     */
    @NotNull
    private Map<String, Object> pagesRenderingContextMap = Collections.EMPTY_MAP;

    @Override
    @NotNull
    public Map<String, Object> getRichPageVelocityContextMap() {
        return pagesRenderingContextMap;
    }

    public void setRichPageVelocityContextMap(@NotNull Map<String, Object> pagesRenderingContextMap) {
        // Copying before wrapping detaches the stored map from the caller's map, so later puts or
        // removes on the argument never show through the getter.
        this.pagesRenderingContextMap = Collections.unmodifiableMap(new HashMap<>(pagesRenderingContextMap));
    }

}
