// Stand-in for the host's conversion between stored field data and field values: references are kept as URIs, enumeration options as their ids.
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IType;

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
        return data;
    }

    /** As wrap, for a custom field. */
    public static Object wrapCustomField(IPObject owner, String key, IType type, Object data) {
        return wrap(owner, key, type, data);
    }

    /** The stored data of the field value. */
    public static Object unwrap(IDataService dataService, IType type, Object value) {
        if (value instanceof IPObject) {
            return ((IPObject) value).getUri();
        }
        if (value instanceof IEnumOption) {
            return ((IEnumOption) value).getId();
        }
        return value;
    }

    /** As unwrap, for a custom field. */
    public static Object unwrapCustomField(IDataService dataService, IType type, Object value) {
        return unwrap(dataService, type, value);
    }
}
