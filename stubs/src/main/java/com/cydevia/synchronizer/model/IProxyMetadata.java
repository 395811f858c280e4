// Stand-in for the host synchronizer's metadata of one side of a synchronization: item types, their fields and which field types fit together.
package com.cydevia.synchronizer.model;

import com.cydevia.synchronizer.mapping.FieldType;

import java.util.Collection;
import java.util.Map;

public interface IProxyMetadata {

    /** The item types. */
    Collection<Option> getTypes();

    /** The fields of each item type, by type id. */
    Map<String, Collection<FieldDefinition>> getFieldDefinitions();

    /** For each field type, the field types a value of it may be written to. */
    Map<FieldType, Collection<FieldType>> getCompatibleFieldsFrom();
}
