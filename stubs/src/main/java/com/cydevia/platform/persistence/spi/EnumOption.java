// Stand-in for the host's plain enumeration option.
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.IEnumOption;

import java.util.Objects;
import java.util.Properties;

public class EnumOption implements IEnumOption {

    private final String enumId;
    private final String id;
    private final String name;
    private final int sequenceNumber;
    private final boolean phantom;
    private final Properties properties;

    /** An option named by its id. */
    public EnumOption(String enumId, String id) {
        this(enumId, id, id, 0, false);
    }

    public EnumOption(String enumId, String id, String name, int sequenceNumber, boolean phantom) {
        this(enumId, id, name, sequenceNumber, phantom, new Properties());
    }

    public EnumOption(String enumId, String id, String name, int sequenceNumber, boolean phantom, Properties properties) {
        this.enumId = enumId;
        this.id = id;
        this.name = name;
        this.sequenceNumber = sequenceNumber;
        this.phantom = phantom;
        this.properties = properties != null ? properties : new Properties();
    }

    @Override
    public String getEnumId() {
        return enumId;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    @Override
    public boolean isPhantom() {
        return phantom;
    }

    /** True where the property "default" is "true". */
    @Override
    public boolean isDefault() {
        return Boolean.parseBoolean(properties.getProperty("default"));
    }

    @Override
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    @Override
    public Properties getProperties() {
        return properties;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IEnumOption && Objects.equals(enumId, ((IEnumOption) o).getEnumId()) && Objects.equals(id, ((IEnumOption) o).getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(enumId, id);
    }

    @Override
    public String toString() {
        return id;
    }
}
