// Stand-in for the host's index settings of a field.
package com.cydevia.subterra.index.config;

public interface IFieldAttributes {

    /** The name of the object value the field indexes. */
    String getFeatureName();
}
