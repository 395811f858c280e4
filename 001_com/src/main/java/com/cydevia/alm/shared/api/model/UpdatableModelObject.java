/*
 * Model object whose changes are written back by calling save.
 */
package com.cydevia.alm.shared.api.model;

public interface UpdatableModelObject extends ModelObject {

    void save();
}
