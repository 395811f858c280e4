/*
 * Describes where allowed values for a reference field come from, and holds a cache of those
 * values once loaded. Its identity rests on the field id, the reference prototype and the project
 * id only.
 */
package com.cydevia.portal.shared;

import com.cydevia.reina.web.shared.IJSAllowedValuesLoader;
import com.cydevia.reina.web.shared.JSSharedUtil;

public final class JSReferenceAllowedValuesLoader implements IJSAllowedValuesLoader {
    public String uri;
    public String prototype;
    public String projectId;
    public String type;
    public String fieldId;
    public String referencePrototype;

    /**
     * Transient, so the cache is left out of serialization and a received copy starts with none.
     */
    private transient IAllowedValues cached;

    public JSReferenceAllowedValuesLoader() {

    }

    public JSReferenceAllowedValuesLoader(String uri, String prototype, String projectId, String type, String fieldId, String referencePrototype) {
        this.uri = uri;
        this.prototype = prototype;
        this.projectId = projectId;
        this.type = type;
        this.fieldId = fieldId;
        this.referencePrototype = referencePrototype;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal loaders hash alike; a null field adds 0.
        // uri, prototype, type and the cache are ignored, so loaders that differ only in those
        // count as equal.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((fieldId == null) ? 0 : fieldId.hashCode());
        result = prime * result + ((referencePrototype == null) ? 0 : referencePrototype.hashCode());
        result = prime * result + ((projectId == null) ? 0 : projectId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof JSReferenceAllowedValuesLoader)) {
            return false;
        }
        JSReferenceAllowedValuesLoader other = (JSReferenceAllowedValuesLoader) obj;
        if (JSSharedUtil.areEqual(fieldId, other.fieldId) &&
            JSSharedUtil.areEqual(referencePrototype, other.referencePrototype) &&
            JSSharedUtil.areEqual(projectId, other.projectId)) {
            return true;
        }
        return false;
    }

    @Override
    public IAllowedValues getCached() {
        return cached;
    }

    @Override
    public void setCached(IAllowedValues cached) {
        this.cached = cached;
    }

}
