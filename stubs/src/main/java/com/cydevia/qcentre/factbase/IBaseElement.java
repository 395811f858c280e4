// Stand-in for the host's fact base element (a named, typed node with properties and children).
package com.cydevia.qcentre.factbase;

public interface IBaseElement {

    String getId();

    String getType();

    IFactBase getFactBase();

    IBaseElement getStructuralParent();

    IBaseElement[] getChildren();

    Object getPropertyValue(String name);

    Object getPropertyValue(String name, Object defaultValue);
}
