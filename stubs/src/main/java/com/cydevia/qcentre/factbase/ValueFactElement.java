// Stand-in for the host's single-value fact element implementation.
package com.cydevia.qcentre.factbase;

public class ValueFactElement extends BaseElement implements IValueFactElement {

    private Object value;

    public ValueFactElement(FactBase factBase, BaseElement parent, String id, String type, Object value) {
        super(factBase, parent, id, type);
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
