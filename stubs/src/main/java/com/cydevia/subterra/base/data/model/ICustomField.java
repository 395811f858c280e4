// Stand-in for the host's definition of a custom field (id, name, type) of objects of a type in a context.
package com.cydevia.subterra.base.data.model;

public interface ICustomField {

    String getId();

    String getName();

    IType getType();

    boolean isRequired();
}
