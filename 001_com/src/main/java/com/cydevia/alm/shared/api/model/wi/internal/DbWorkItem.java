package com.cydevia.alm.shared.api.model.wi.internal;

/**
 * Work item read straight from the database.
 */
public interface DbWorkItem extends InternalUpdatableWorkItem {
}
