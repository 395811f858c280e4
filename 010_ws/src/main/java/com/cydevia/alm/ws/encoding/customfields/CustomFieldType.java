package com.cydevia.alm.ws.encoding.customfields;

import javax.xml.namespace.QName;

/**
 * Definition of a custom field as sent over the web service: its id, name, description, flags, the
 * XML type of its values and its default value in that type.
 */
public class CustomFieldType {

    /**
     * Plain bean: every field starts null or false. Bean serializers read and fill them through
     * these accessors, so renaming one renames the property on the wire.
     */
    private String id;
    private String name;
    private String description;
    private boolean required;
    private boolean multi;
    private String dependsOn;
    private QName type;
    /**
     * Its Java class follows type, hence Object.
     */
    private Object defaultValue;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public String getDependsOn() {
        return dependsOn;
    }

    public void setDependsOn(String dependsOn) {
        this.dependsOn = dependsOn;
    }

    public QName getType() {
        return type;
    }

    public void setType(QName type) {
        this.type = type;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
