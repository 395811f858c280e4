/*
 * Identifies an allowed-values lookup for an enumeration by three strings, and has a slot where a
 * loaded result can be kept. Equality and hash code use just the three strings, so two loaders
 * with the same keys are interchangeable, for example as map keys, whatever each has cached.
 */
package com.cydevia.portal.shared;

import com.cydevia.reina.web.shared.IJSAllowedValuesLoader;
import com.cydevia.reina.web.shared.JSSharedUtil;

/**
 * @eclipseNotAccessibleDefault
 * @eclipseNotAccessibleThis
 * @eclipseNotAccessibleForSubclass
 */
public class JSEnumAlowedValuesLoader implements IJSAllowedValuesLoader {

    public String enumId;
    public String normalizedContextId;
    public String controlValue;

    /**
     * Marked transient, so the cached result is left out of serialization and a deserialized
     * loader starts with none.
     */
    private transient IAllowedValues cached;

    public JSEnumAlowedValuesLoader() {}
    
    public JSEnumAlowedValuesLoader(final String enumId, final String normalizedContextId, final String controlValue) {
        this.enumId = enumId;
        this.normalizedContextId = normalizedContextId;
        this.controlValue = controlValue;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Null fields contribute 0; the three fields hashed are the same ones equals compares,
        // which keeps the two consistent.
        result = prime * result + ((controlValue == null) ? 0 : controlValue.hashCode());
        result = prime * result + ((enumId == null) ? 0 : enumId.hashCode());
        result = prime * result + ((normalizedContextId == null) ? 0 : normalizedContextId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // instanceof is false for null, so a null argument gives false.
        if (obj instanceof JSEnumAlowedValuesLoader) {
            final JSEnumAlowedValuesLoader other = (JSEnumAlowedValuesLoader) obj;
            if (JSSharedUtil.areEqual(controlValue, other.controlValue)
                    && JSSharedUtil.areEqual(enumId, other.enumId)
                    && JSSharedUtil.areEqual(normalizedContextId, other.normalizedContextId)) {
                return true;
            } else {
                return false;
            }            
        } else {
            return false;
        }

    }

    public IAllowedValues getCached() {
        return cached;
    }

    public void setCached(IAllowedValues cached) {
        this.cached = cached;
    }
}
