// Stand-in for the host's base enumeration: subclasses give the options (all, and those available for a controlling value) and the default; ids not among them wrap to phantom options.
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class AbstractEnumeration implements IEnumeration {

    protected final String enumerationId;

    protected AbstractEnumeration(String enumerationId) {
        this.enumerationId = enumerationId;
    }

    /** The option as the enumeration's own option type. */
    protected abstract IEnumOption createTypedWrapper(IEnumOption option);

    /** All options, in order. */
    protected abstract Collection getAllSortedOptions();

    /** The options available where the controlling field holds the option with the id (null: none). */
    protected abstract List getAvailableOptions(String controlValue);

    /** The default option where the controlling field holds the option with the id, or null. */
    public abstract IEnumOption getDefaultOption(String controlValue);

    /** No field controls the options unless a subclass says so. */
    @Override
    public String getControlKey() {
        return null;
    }

    /** The id of the option the object's controlling field holds, or null. */
    protected String getControlValue(IPObject pobject) {
        String key = getControlKey();
        return key == null || pobject == null ? null : idOf(pobject.getValue(key));
    }

    private static String idOf(Object value) {
        if (value instanceof IEnumOption) {
            return ((IEnumOption) value).getId();
        }
        return value == null ? null : value.toString();
    }

    private IEnumOption find(String optionId, Collection options) {
        for (Object o : options) {
            if (((IEnumOption) o).getId().equals(optionId)) {
                return (IEnumOption) o;
            }
        }
        return null;
    }

    private IEnumOption phantom(String optionId) {
        return createTypedWrapper(new EnumOption(enumerationId, optionId, optionId, 0, true));
    }

    @Override
    public IEnumOption wrapOption(String optionId) {
        IEnumOption option = find(optionId, getAllSortedOptions());
        return option != null ? option : phantom(optionId);
    }

    @Override
    public IEnumOption wrapOption(String optionId, IPObject pobject) {
        return wrapOption(optionId, (Object) getControlValue(pobject));
    }

    @Override
    public IEnumOption wrapOption(String optionId, Object controlValue) {
        IEnumOption option = find(optionId, getAvailableOptions(idOf(controlValue)));
        return option != null ? option : wrapOption(optionId);
    }

    @Override
    public IEnumOption getDefaultOption(Object controlValue) {
        return getDefaultOption(idOf(controlValue));
    }

    @Override
    public List getAvailableOptions(Object controlValue) {
        return getAvailableOptions(idOf(controlValue));
    }

    @Override
    public List getAvailableOptions(Object controlValue, IEnumOption currentValue) {
        List result = new ArrayList(getAvailableOptions(idOf(controlValue)));
        if (currentValue != null && !result.contains(currentValue)) {
            result.add(currentValue);
        }
        return result;
    }

    @Override
    public List getAllOptions() {
        return new ArrayList(getAllSortedOptions());
    }
}
