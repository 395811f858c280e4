/*
 * Stands for an allowed-values set that is not held in memory. get returns null and isLazyLoaded
 * returns true, so callers must check isLazyLoaded and fetch the values through getLoader. Two
 * instances are equal when their loaders are equal.
 */
package com.cydevia.portal.shared;

import com.cydevia.reina.web.shared.IJSAllowedValuesLoader;
import com.cydevia.reina.web.shared.IJSUIValue;

import java.util.ArrayList;

/**
 * Represents set of allowed values of any type which are loaded lazily
 *
 */
public class LazyLoadedAllowedValues implements IAllowedValues {
    private IJSAllowedValuesLoader loader;

    public LazyLoadedAllowedValues() {

    }

    public LazyLoadedAllowedValues(IJSAllowedValuesLoader loader) {
        this.loader = loader;
    }

    /* (non-Javadoc)
     * @see com.cydevia.portal.shared.IAllowedValues#get()
     */
    @Override
    public ArrayList<IJSUIValue> get() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.cydevia.portal.shared.IAllowedValues#isLazyLoaded()
     */
    @Override
    public boolean isLazyLoaded() {
        return true;
    }

    public IJSAllowedValuesLoader getLoader() {
        return loader;
    }

    @Override
    public boolean equals(Object obj) {

        // The instanceof test also rejects null, so only a matching type reaches the loader
        // comparison.
        if (!(obj instanceof LazyLoadedAllowedValues)) {
            return false;
        }
        return loader.equals(((LazyLoadedAllowedValues) obj).getLoader());
    }
}
