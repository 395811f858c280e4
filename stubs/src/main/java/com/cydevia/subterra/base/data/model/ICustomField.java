// Stand-in for the host's definition of a custom field (id, name, type) of objects of a type in a context.
package com.cydevia.subterra.base.data.model;

public interface ICustomField {

    String getId();

    String getName();

    IType getType();

    boolean isRequired();

    /** The description shown to users; null for a field defined without one. */
    default String getDescription() {
        return null;
    }

    /** The id of the field whose value limits this field's allowed values; null for a field depending on none. */
    default String getDependsOn() {
        return null;
    }

    /** Whether the field holds several values. */
    default boolean isMulti() {
        return false;
    }

    /** The value a new object gets in the field; null for a field defined without one. */
    default Object getDefaultValue() {
        return null;
    }

    /** The mapping of the other field's values to this field's allowed values; null for a field depending on none. */
    default IRelationMapping getDependencyMapping() {
        return null;
    }
}
