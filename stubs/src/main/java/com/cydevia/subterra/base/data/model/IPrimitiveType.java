// Stand-in for the host's type of a field holding a plain value (string, number, date, text …).
package com.cydevia.subterra.base.data.model;

public interface IPrimitiveType extends IType {

    /** The Java class name of the values, e.g. "java.lang.String". */
    String getTypeName();

    /** A refinement of the type (e.g. "text/html" for rich text), or null. */
    String getSubtype();
}
