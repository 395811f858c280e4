// Stand-in for the host's fact base element that holds one value.
package com.cydevia.qcentre.factbase;

public interface IValueFactElement extends IBaseElement {

    Object getValue();
}
