// Stand-in for the host's enumeration of persistent objects; the enumeration id "name:argument" hands the argument to the subclass.
package com.cydevia.platform.persistence.internal.spi;

import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.AbstractObjectEnumFactory;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public abstract class InternalObjectEnumeration<T> implements IEnumeration {

    protected final String enumId;
    protected final IContextId contextId;
    protected final Class<T> objectClass;
    /** The text after the first ':' of the enumeration id, or null. */
    protected final String argument;
    /** The most options to list; -1 for no limit. */
    protected int limit = -1;

    protected InternalObjectEnumeration(String enumId, IContextId contextId, Class<T> objectClass) {
        this.enumId = enumId;
        this.contextId = contextId;
        this.objectClass = objectClass;
        int colon = enumId.indexOf(':');
        this.argument = colon < 0 ? null : enumId.substring(colon + 1);
    }

    protected abstract List<T> getObjects();

    protected abstract String getObjectId(T object);

    protected abstract IEnumOption convert(T object);

    protected abstract T getObject(String optionId);

    /** Properties of an option: the object's URI. */
    protected Properties getExtendedProperties(T object, Object controlValue, Object context) {
        Properties p = new Properties();
        if (object instanceof IPObject && ((IPObject) object).getUri() != null) {
            p.setProperty("uri", ((IPObject) object).getUri().toString());
        }
        return p;
    }

    @Override
    public IEnumOption wrapOption(String optionId) {
        T object = getObject(optionId);
        boolean missing = object == null || (object instanceof IPObject && ((IPObject) object).isUnresolvable());
        return missing ? AbstractObjectEnumFactory.createPhantomOption(enumId, optionId) : convert(object);
    }

    @Override
    public IEnumOption wrapOption(String optionId, IPObject pobject) {
        return wrapOption(optionId);
    }

    @Override
    public IEnumOption wrapOption(String optionId, Object controlValue) {
        return wrapOption(optionId);
    }

    @Override
    public IEnumOption getDefaultOption(Object controlValue) {
        return null;
    }

    @Override
    public String getControlKey() {
        return null;
    }

    @Override
    public List getAvailableOptions(Object controlValue) {
        return getAvailableOptions(controlValue, null);
    }

    @Override
    public List getAvailableOptions(Object controlValue, IEnumOption currentValue) {
        List<IEnumOption> result = new ArrayList<>();
        for (T object : getObjects()) {
            result.add(convert(object));
        }
        if (currentValue != null && !result.contains(currentValue)) {
            result.add(currentValue);
        }
        return result;
    }

    @Override
    public List getAllOptions() {
        return getAvailableOptions(null);
    }
}
