// Stand-in for the host's enumeration option that wraps another option (typed options extend it).
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.IEnumOption;

public class DelegatingOption implements IEnumOption {

    private final IEnumOption option;

    public DelegatingOption(IEnumOption option) {
        this.option = option;
    }

    @Override
    public String getEnumId() {
        return option.getEnumId();
    }

    @Override
    public String getId() {
        return option.getId();
    }

    @Override
    public String getName() {
        return option.getName();
    }

    @Override
    public boolean isPhantom() {
        return option.isPhantom();
    }

    @Override
    public boolean isDefault() {
        return option.isDefault();
    }

    @Override
    public int getSequenceNumber() {
        return option.getSequenceNumber();
    }

    @Override
    public String getProperty(String key) {
        return option.getProperty(key);
    }

    @Override
    public java.util.Properties getProperties() {
        return option.getProperties();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IEnumOption && java.util.Objects.equals(getEnumId(), ((IEnumOption) o).getEnumId())
                && java.util.Objects.equals(getId(), ((IEnumOption) o).getId());
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(getEnumId(), getId());
    }

    @Override
    public String toString() {
        return getId();
    }
}
