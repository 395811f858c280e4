// Stand-in for the host's mapping between the values of two types (e.g. one enumeration's options to another's).
package com.cydevia.subterra.base.data.model;

import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;

public interface IRelationMapping {

    String getId();

    String getName();

    /** The type the mapping goes from. */
    IType getFrom();

    /** The type the mapping goes to. */
    IType getTo();

    /** Where the mapping is configured; null where it is not stored yet. */
    ILocation getLocation();

    Collection<? extends IValueMapping> getValueMappings();

    /** The values of the to-type that the from-value with the id maps to (for null: every mapped value). */
    Collection<? extends Object> getFilteredValues(String filter);
}
