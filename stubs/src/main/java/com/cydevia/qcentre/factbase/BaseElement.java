// Stand-in for the host's fact base element implementation; value and trend elements extend it.
package com.cydevia.qcentre.factbase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BaseElement implements IBaseElement {

    private final FactBase factBase;
    private final BaseElement parent;
    private final String id;
    private final String type;
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private final List<BaseElement> children = new ArrayList<>();

    public BaseElement(FactBase factBase, BaseElement parent, String id, String type) {
        this.factBase = factBase;
        this.parent = parent;
        this.id = id;
        this.type = type;
        if (parent != null) {
            parent.children.add(this);
        } else {
            factBase.addRootElement(this);
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public IFactBase getFactBase() {
        return factBase;
    }

    @Override
    public IBaseElement getStructuralParent() {
        return parent;
    }

    @Override
    public IBaseElement[] getChildren() {
        return children.toArray(new IBaseElement[0]);
    }

    @Override
    public Object getPropertyValue(String name) {
        return properties.get(name);
    }

    @Override
    public Object getPropertyValue(String name, Object defaultValue) {
        Object value = properties.get(name);
        return value != null ? value : defaultValue;
    }

    public void setPropertyValue(String name, Object value) {
        properties.put(name, value);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    IBaseElement find(String elementId) {
        if (id != null && id.equals(elementId)) {
            return this;
        }
        for (BaseElement child : children) {
            IBaseElement found = child.find(elementId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
