/*
 * Typed model object base that is also updatable; it redeclares save from UpdatableModelObject.
 */
package com.cydevia.alm.shared.api.model;

public interface UpdatableModelObjectBase<T extends ModelObjectBase<T, R>, R extends ModelObjectReferenceBase<T, R>>
        extends ModelObjectBase<T, R>, UpdatableModelObject {

    void save();
}
