// Stand-in for the host's plain data object: id, prototype and values (serializable, as baseline reports store them).
package com.cydevia.subterra.base.data.object;

import com.cydevia.subterra.base.SubterraURI;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataObject implements IDataObject, java.io.Serializable {

    private final SubterraURI prototypeId;
    final Map<String, Object> values = new LinkedHashMap<>();
    SubterraURI id;

    /** id may be null for an object without id yet. */
    public DataObject(SubterraURI id, SubterraURI prototypeId) {
        this.id = id;
        this.prototypeId = prototypeId;
    }

    DataObject(SubterraURI prototypeId) {
        this(null, prototypeId);
    }

    @Override
    public SubterraURI getId() {
        return id;
    }

    @Override
    public SubterraURI getPrototypeId() {
        return prototypeId;
    }

    @Override
    public Object getValue(String key) {
        return values.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public Map<String, Object> getValues() {
        return values;
    }

    public void setId(SubterraURI id) {
        this.id = id;
    }
}
