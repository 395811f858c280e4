// Stand-in for the host's data object helpers.
package com.cydevia.subterra.base.data.object;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.model.IDataPrototypeProvider;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DataObjectUtils {

    private DataObjectUtils() {
    }

    public static IDataObject createDataObject(SubterraURI prototypeId) {
        return new DataObject(prototypeId);
    }

    /** Gives the object its id; the resolver and prototype provider check that the id names an object of the object's prototype. */
    public static void setDataObjectId(IDataObject object, SubterraURI uri, IObjectResolver resolver, IDataPrototypeProvider provider) {
        String protoName = resolver.getObjectIdForSubterraURI(uri).getLocalId().getPrototypeName();
        if (!provider.getDataPrototype(protoName).getId().equals(object.getPrototypeId())) {
            throw new IllegalArgumentException("URI " + uri + " does not name an object of prototype " + object.getPrototypeId());
        }
        ((DataObject) object).id = uri;
    }

    /** A copy of the object (id, prototype and values; lists, maps and structures copied too). */
    public static IDataObject cloneDataObject(IDataObject object) {
        DataObject copy = new DataObject(object.getPrototypeId());
        copy.id = object.getId();
        for (Map.Entry<String, Object> e : object.getValues().entrySet()) {
            copy.values.put(e.getKey(), cloneValue(e.getValue()));
        }
        return copy;
    }

    /** A copy of the map with its lists, maps and structures copied too. */
    public static Map cloneMap(Map map) {
        Map<Object, Object> copy = new LinkedHashMap<>();
        for (Object o : map.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            copy.put(e.getKey(), cloneValue(e.getValue()));
        }
        return copy;
    }

    private static Object cloneValue(Object value) {
        if (value instanceof java.util.List) {
            java.util.List<Object> copy = new java.util.ArrayList<>();
            for (Object o : (java.util.List<?>) value) {
                copy.add(cloneValue(o));
            }
            return copy;
        }
        if (value instanceof Map) {
            return cloneMap((Map) value);
        }
        if (value instanceof com.cydevia.platform.persistence.model.IStructure) {
            com.cydevia.platform.persistence.model.IStructure s = (com.cydevia.platform.persistence.model.IStructure) value;
            return com.cydevia.platform.persistence.spi.StructureRegistry.createStructure(s.getPObject(),
                    s.getPrototype().getStructTypeId(), cloneMap(s.getRawData()));
        }
        return value;
    }

    /** Whether the prototype is the other one (the stand-in's prototypes have no subtypes); false when either is null. */
    public static boolean isSubtypeOf(com.cydevia.subterra.base.data.model.IDataPrototype prototype, com.cydevia.subterra.base.data.model.IDataPrototype superPrototype, IDataPrototypeProvider provider, IObjectResolver resolver) {
        return prototype != null && superPrototype != null && prototype.getId().equals(superPrototype.getId());
    }

    /** A copy of the collection with its lists, maps and structures copied too. */
    public static java.util.Collection cloneCollection(java.util.Collection collection) {
        java.util.List<Object> copy = new java.util.ArrayList<>();
        for (Object o : collection) {
            copy.add(cloneValue(o));
        }
        return copy;
    }

    /** A new object of the prototype with the values. */
    public static IDataObject createDataObject(SubterraURI prototypeId, java.util.Map<String, Object> values) {
        IDataObject object = new DataObject(prototypeId);
        object.getValues().putAll(values);
        return object;
    }

    /** The object as located object: itself where it is one, else a view of its "location" value. */
    public static ILocatedDataObject getLocatedDataObjectExtension(final IDataObject object) {
        if (object instanceof ILocatedDataObject) {
            return (ILocatedDataObject) object;
        }
        return new ILocatedDataObject() {
            @Override
            public com.cydevia.subterra.base.location.ILocation getLocation() {
                return (com.cydevia.subterra.base.location.ILocation) object.getValue("location");
            }
        };
    }
}
