// Stand-in for the host index's helpers reading the values of an object's features ("a.b": b of the object a refers to) for index functions.
package com.cydevia.subterra.index.ext;

import com.cydevia.core.util.types.Text;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.IObjectAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class DataObjectIndexUtils {

    private DataObjectIndexUtils() {
    }

    /**
     * The values of the feature: for "a.b.c" the values c of what a and b refer to (objects read through the accessor,
     * structures, lists of either); lists are flattened and missing values left out.
     */
    @SuppressWarnings("rawtypes")
    public static Collection getFeatureValueAsObject(IDataObject object, String feature, boolean custom, IObjectAccessor accessor) {
        String[] path = feature.split("\\.");
        List<Object> current = new ArrayList<>();
        add(current, custom ? object.getCustomValue(path[0]) : object.getValue(path[0]));
        for (int i = 1; i < path.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object holder : current) {
                if (holder instanceof SubterraURI) {
                    IDataObject referred = accessor.getObject((SubterraURI) holder);
                    if (referred != null) {
                        add(next, referred.getValue(path[i]));
                    }
                } else if (holder instanceof IDataObject) {
                    add(next, ((IDataObject) holder).getValue(path[i]));
                } else if (holder instanceof Map) {
                    add(next, ((Map<?, ?>) holder).get(path[i]));
                }
            }
            current = next;
        }
        return current;
    }

    private static void add(List<Object> values, Object value) {
        if (value instanceof Collection) {
            for (Object v : (Collection<?>) value) {
                add(values, v);
            }
        } else if (value != null) {
            values.add(value);
        }
    }

    /** The first value of the feature, null if it has none. */
    public static Object getFirstFeatureValueAsObject(String feature, IDataObject object, IObjectAccessor accessor) {
        Collection<?> values = getFeatureValueAsObject(object, feature, false, accessor);
        return values.isEmpty() ? null : values.iterator().next();
    }

    /** The title the feature names ("title" or "module.title"), or the id of the object it belongs to when it has no title. */
    public static Object getTitleOrId(String feature, IDataObject object, IObjectAccessor accessor) {
        int dot = feature.lastIndexOf('.');
        IDataObject holder = object;
        if (dot >= 0) {
            Object ref = getFirstFeatureValueAsObject(feature.substring(0, dot), object, accessor);
            holder = ref instanceof SubterraURI ? accessor.getObject((SubterraURI) ref) : ref instanceof IDataObject ? (IDataObject) ref : null;
            if (holder == null) {
                return null;
            }
        }
        Object title = holder.getValue(feature.substring(dot + 1));
        if (title instanceof Text) {
            title = ((Text) title).getContent();
        }
        if (title == null || title.toString().trim().isEmpty()) {
            return holder.getValue("id");
        }
        return title;
    }

    /** The value's text in lower case (sorting and searching regardless of case); null for null. */
    public static String transformToLowerCaseValue(Object value) {
        return value == null ? null : value.toString().toLowerCase(Locale.ROOT);
    }
}
