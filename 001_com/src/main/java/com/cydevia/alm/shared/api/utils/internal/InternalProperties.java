package com.cydevia.alm.shared.api.utils.internal;

/**
 * Limits applied when objects are enumerated, for example a value of 500 would cap a single
 * retrieval at 500 objects.
 */
public interface InternalProperties {
    /**
     * How many object can be retrieved in one go.
     * @return below 0 if none, 0 or stricter value if limits are set
     */
    int objectEnumerationsLimit();
}
