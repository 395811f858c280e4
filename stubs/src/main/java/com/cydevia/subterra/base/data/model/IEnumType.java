// Stand-in for the host's type of a field holding an option of an enumeration.
package com.cydevia.subterra.base.data.model;

public interface IEnumType extends IType {

    String getEnumerationId();
}
