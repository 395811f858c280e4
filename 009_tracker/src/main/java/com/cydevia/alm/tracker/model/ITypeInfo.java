package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.model.IPObjectList;

import java.util.Set;

/**
 * Information about modifications made to objects.
 */
public interface ITypeInfo {

    /**
     * @return created objects.
     */
    IPObjectList getCreatedObjects();

    /**
     * @return deleted objects.
     */
    IPObjectList getDeletedObjects();

    /**
     * @return diffs of the modified fields.
     */
    Set getModifiedDiffs();
}
