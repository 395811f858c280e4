package com.cydevia.alm.ws.client.types.tracker;

import com.cydevia.alm.ws.client.types.Property;

/**
 * An enumeration option with its properties, as the web services send it.
 */
public class EnumOption implements java.io.Serializable {

    private String enumId;
    private String id;
    private String name;
    private int sequenceNumber;
    /**
     * The field takes an underscore because default is a Java keyword; the bean property is still
     * "default", by isDefault and setDefault.
     */
    private boolean _default;
    private boolean hidden;
    private boolean phantom;
    /**
     * The properties come as ArrayOfProperty, each Property in its own element.
     */
    private Property[] properties;

    public EnumOption() {
    }

    public String getEnumId() {
        return enumId;
    }

    public void setEnumId(String enumId) {
        this.enumId = enumId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public boolean isDefault() {
        return _default;
    }

    public void setDefault(boolean _default) {
        this._default = _default;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isPhantom() {
        return phantom;
    }

    public void setPhantom(boolean phantom) {
        this.phantom = phantom;
    }

    public Property[] getProperties() {
        return properties;
    }

    public void setProperties(Property[] properties) {
        this.properties = properties;
    }
}
