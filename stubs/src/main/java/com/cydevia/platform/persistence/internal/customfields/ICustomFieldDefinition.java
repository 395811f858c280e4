// Stand-in for the host's definition of a custom field as a custom-fields.xml configuration file holds it.
package com.cydevia.platform.persistence.internal.customfields;

public interface ICustomFieldDefinition {

    String getId();

    String getName();

    String getDescription();

    /** The type's name, e.g. "string" or "enum:severity". */
    String getType();

    /** Whether the field holds several values. */
    boolean isMulti();

    String getDefaultValue();

    boolean isRequired();

    /** The id of the field whose value limits this field's allowed values, or null. */
    String getDependsOn();

    /** The id of the mapping of the other field's values to this field's allowed values, or null. */
    String getMapping();
}
