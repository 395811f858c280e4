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

    /** The custom values whose keys no custom field of the object defines (the stand-in keeps every custom value it is given, so none). */
    default java.util.Set<String> getIncompatibleCustomKeySet() {
        return java.util.Collections.emptySet();
    }

    /** Sets the value of the custom field (custom fields are kept among the values). */
    default void setCustomValue(String key, Object value) {
        setValue(key, value);
    }

    /** The keys of the custom values: the keys of the values that the object's prototype (of the platform's data service) does not define. */
    default java.util.Set<String> getCustomKeySet() {
        String uri = getPrototypeId().toString();
        String protoName;
        try {
            protoName = java.net.URLDecoder.decode(uri.substring(uri.lastIndexOf(':') + 1), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        java.util.Set<String> result = new java.util.LinkedHashSet<>(getValues().keySet());
        result.removeAll(com.cydevia.platform.core.PlatformContext.getPlatform().lookupService(com.cydevia.platform.persistence.IDataService.class)
                .getPrototype(protoName).getKeyNames());
        result.remove("id");
        return result;
    }
}
