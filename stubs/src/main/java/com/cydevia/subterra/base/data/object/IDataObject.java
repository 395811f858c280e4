// Stand-in for the host's raw persistent data: an id (URI), a prototype and named values.
package com.cydevia.subterra.base.data.object;

import com.cydevia.subterra.base.SubterraURI;

import java.util.Map;

public interface IDataObject {

    /** Null until the object has an id. */
    SubterraURI getId();

    SubterraURI getPrototypeId();

    Object getValue(String key);

    void setValue(String key, Object value);

    /** All values by key (a live view). */
    Map<String, Object> getValues();

    /** The URI of the object's prototype (as getPrototypeId). */
    default SubterraURI getPrototype() {
        return getPrototypeId();
    }

    default void removeKey(String key) {
        getValues().remove(key);
    }

    /** The value of the custom field (custom fields are kept among the values). */
    default Object getCustomValue(String key) {
        return getValue(key);
    }

    default void removeCustomKey(String key) {
        removeKey(key);
    }

    /** The keys of the values. */
    default java.util.Set<String> getKeySet() {
        return getValues().keySet();
    }
}
