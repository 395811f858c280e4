// Stand-in for the host's holder of named values (persistent objects and structures).
package com.cydevia.platform.persistence.model;

public interface IHasValues {

    Object getValue(String key);

    void setValue(String key, Object value);
}
