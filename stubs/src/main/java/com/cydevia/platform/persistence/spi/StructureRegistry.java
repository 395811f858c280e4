// Stand-in only: what the host's prototype definitions say about structures: the structure type of a field of a prototype and the factory of each structure type.
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StructureRegistry {

    private static final Map<String, String> typeOfField = new ConcurrentHashMap<>();
    private static final Map<String, DefaultStructureFactory> factories = new ConcurrentHashMap<>();

    private StructureRegistry() {
    }

    /** The field (key) of objects of the prototype holds structures of the type. */
    public static void registerField(String prototypeName, String key, String structTypeId) {
        typeOfField.put(prototypeName + "." + key, structTypeId);
    }

    public static void registerFactory(String structTypeId, DefaultStructureFactory factory) {
        factories.put(structTypeId, factory);
    }

    /** The structure type of the field; fails for a field that holds no structures. */
    public static String getStructTypeId(String prototypeName, String key) {
        String id = typeOfField.get(prototypeName + "." + key);
        if (id == null) {
            throw new IllegalArgumentException("No structure in field " + key + " of " + prototypeName);
        }
        return id;
    }

    /** A structure of the type over the values, made by the type's factory (a plain one without). */
    public static IStructure createStructure(IPObject owner, final String structTypeId, Map values) {
        DefaultStructureFactory factory = factories.getOrDefault(structTypeId, new DefaultStructureFactory());
        IStructType type = new IStructType() {
            @Override
            public String getStructTypeId() {
                return structTypeId;
            }

            @Override
            public String toString() {
                return structTypeId;
            }
        };
        return factory.createStructure(owner, type, false, values != null ? values : new HashMap());
    }

    private static final java.util.Set<String> listFields = ConcurrentHashMap.newKeySet();

    /** The field (key) of the prototype or structure type holds a list of plain values (not references), read and changed in place; it starts empty. */
    public static void registerListField(String ownerName, String key) {
        listFields.add(ownerName + "." + key);
    }

    public static boolean isListField(String ownerName, String key) {
        return listFields.contains(ownerName + "." + key);
    }

    /** The structure type of the field, or null where the field holds no structures. */
    public static String findStructTypeId(String prototypeName, String key) {
        return typeOfField.get(prototypeName + "." + key);
    }

    /** A stored map as a structure of the type over it (a list as a list of such); structures and other values stay as they are. */
    @SuppressWarnings("unchecked")
    public static Object wrap(IPObject owner, String structTypeId, Object stored) {
        if (stored instanceof Map) {
            // its own fields of structures are read back as maps too: wrapped in place (lists of them item by item)
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) stored).entrySet()) {
                String inner = findStructTypeId(structTypeId, String.valueOf(e.getKey()));
                if (inner != null && e.getValue() instanceof java.util.List) {
                    for (java.util.ListIterator<Object> it = ((java.util.List<Object>) e.getValue()).listIterator(); it.hasNext();) {
                        Object item = it.next();
                        if (item instanceof Map) {
                            it.set(wrap(owner, inner, item));
                        }
                    }
                } else if (inner != null && e.getValue() instanceof Map) {
                    e.setValue(wrap(owner, inner, e.getValue()));
                }
            }
            return createStructure(owner, structTypeId, (Map) stored);
        }
        if (stored instanceof java.util.List) {
            java.util.List<Object> result = new java.util.ArrayList<>();
            for (Object o : (java.util.List<?>) stored) {
                result.add(wrap(owner, structTypeId, o));
            }
            return result;
        }
        return stored;
    }
}
