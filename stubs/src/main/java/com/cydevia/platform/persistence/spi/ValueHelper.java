// Stand-in for the host's conversion between stored field data and field values: references are kept as URIs, enumeration options as their ids,
// structures as the map of their stored values.
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ValueHelper {

    private ValueHelper() {
    }

    /** The value of the field of the owner that the stored data stands for. */
    public static Object wrap(IPObject owner, String key, IType type, Object data) {
        if (data instanceof SubterraURI) {
            return owner.getDataSvc().getInstance((SubterraURI) data);
        }
        if (data instanceof String && type instanceof IEnumType) {
            return owner.getDataSvc().getEnumerationForEnumId((IEnumType) type, owner.getContextId()).wrapOption((String) data, owner);
        }
        if (data instanceof Map && type instanceof IStructType) {
            return StructureRegistry.wrap(owner, ((IStructType) type).getStructTypeId(), data);
        }
        return data;
    }

    /** As wrap, for a custom field. */
    public static Object wrapCustomField(IPObject owner, String key, IType type, Object data) {
        return wrap(owner, key, type, data);
    }

    /** The stored data of the field value. */
    public static Object unwrap(IDataService dataService, IType type, Object value) {
        if (value instanceof IPObject && ((IPObject) value).getUri() != null) {
            return ((IPObject) value).getUri();
        }
        if (value instanceof IEnumOption) {
            return ((IEnumOption) value).getId();
        }
        if (value instanceof IStructure || value instanceof Map) {
            Map<Object, Object> data = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) (value instanceof Map ? value : ((IStructure) value).getRawData())).entrySet()) {
                data.put(e.getKey(), unwrap(dataService, null, e.getValue()));
            }
            return data;
        }
        if (value instanceof List) {
            List<Object> data = new ArrayList<>();
            for (Object item : (List<?>) value) {
                data.add(unwrap(dataService, null, item));
            }
            return data;
        }
        return value;
    }

    /** As unwrap, for a custom field. */
    public static Object unwrapCustomField(IDataService dataService, IType type, Object value) {
        return unwrap(dataService, type, value);
    }
}
