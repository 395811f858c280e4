// Stand-in for the host's structure: named values held in a field of a persistent object.
package com.cydevia.platform.persistence.model;

import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;
import com.cydevia.platform.persistence.IEnumeration;

public interface IStructure extends IHasValues {

    Object getValue(String key);

    void setValue(String key, Object value);

    IStructType getPrototype();

    /** The object whose field holds the structure (null when read without one). */
    IPObject getPObject();

    /** The values by key (a live view). */
    Map getRawData();

    boolean isModified();

    /** The enumeration of the structure's field. */
    IEnumeration getEnumeration(String key);
}
