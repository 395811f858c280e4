// Stand-in for the host's value type that a custom field may be given (its id as custom-fields.xml names it).
package com.cydevia.platform.persistence;

public interface ICustomFieldType {

    /** The name shown for the type. */
    String getName();

    /** The id of the type in custom-fields.xml ("string", "integer" …). */
    String getTypeId();
}
