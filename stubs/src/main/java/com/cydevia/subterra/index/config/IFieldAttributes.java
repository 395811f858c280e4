// Stand-in for the host's index settings of a field.
package com.cydevia.subterra.index.config;

public interface IFieldAttributes {

    /** The name of the object value the field indexes. */
    String getFeatureName();

    /** Whether the feature is a custom field of the object (the stand-in keeps custom fields among the values). */
    default boolean isCustomFeature() {
        return false;
    }
}
