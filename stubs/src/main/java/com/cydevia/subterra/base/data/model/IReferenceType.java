// Stand-in for the host's type of a field referring to another persistent object.
package com.cydevia.subterra.base.data.model;

public interface IReferenceType extends IType {

    /** The name of the prototype of the referred objects. */
    String getPrototype();
}
