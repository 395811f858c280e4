package com.cydevia.portal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * An enumeration a field can use: its id, its display name and, for enumerations built by a
 * factory, the name of the parameter the factory takes.
 */
public class EnumTypeData implements IsSerializable, Serializable {

    /**
     * For Java serialization, as the class is also Serializable.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String parameterName;

    /**
     * GWT serialization creates instances through a no-argument constructor. Because it is
     * private, other code has to give an id and a name.
     */
    @SuppressWarnings("unused")
    private EnumTypeData() {
    }

    /**
     * No parameter name, so hasParameter gives false.
     */
    public EnumTypeData(String id, String name) {
        this(id, name, null);
    }

    public EnumTypeData(String id, String name, String parameterName) {
        this.id = id;
        this.name = name;
        this.parameterName = parameterName;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getParameterName() {
        return parameterName;
    }

    public boolean hasParameter() {
        return parameterName != null;
    }

    /**
     * The enumeration id as mappings between enumerations name it.
     */
    public String getType() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal by id only; a null id equals nothing.
        return obj instanceof EnumTypeData && id != null && id.equals(((EnumTypeData) obj).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        // The display name, so lists show it.
        return name;
    }
}
