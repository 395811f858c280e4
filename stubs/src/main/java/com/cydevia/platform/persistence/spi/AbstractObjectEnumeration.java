// Stand-in for the host's base enumeration whose options stand for persistent objects; the enumeration id "name:argument" hands the argument to the subclass.
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObject;

import java.util.List;

public abstract class AbstractObjectEnumeration implements IEnumeration<IEnumOption> {

    protected final String enumId;
    /** The text after the first ':' of the enumeration id, or null. */
    protected final String argument;
    /** The most options to list; -1 for no limit. */
    protected int limit = -1;

    protected AbstractObjectEnumeration(String enumId) {
        this.enumId = enumId;
        int colon = enumId.indexOf(':');
        this.argument = colon < 0 ? null : enumId.substring(colon + 1);
    }

    /** The option of the object. */
    public abstract IEnumOption wrapObject(IPObject object);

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
    public List<IEnumOption> getAvailableOptions(Object controlValue) {
        return getAvailableOptions(controlValue, null);
    }

    @Override
    public List<IEnumOption> getAllOptions() {
        return getAvailableOptions(null);
    }

    /** The option of an object the enumeration no longer holds: its id as its name. */
    public static IEnumOption createPhantomOption(String enumId, String optionId) {
        return new EnumOption(enumId, optionId, optionId, -1, true);
    }
}
