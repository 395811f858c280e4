// Stand-in for the host's module of the persistence engine (objects of some prototypes, or documents below some locations).
package com.cydevia.subterra.persistence;

public interface IPersistenceModule {

    /** Whether a new object may take the id; only modules that give out ids (document modules) answer. */
    default boolean internalCheckNewObjectId(com.cydevia.subterra.base.data.identification.IObjectId objectId, boolean skipObjectIdGapsCheck) {
        throw new java.lang.UnsupportedOperationException(getClass().getName() + " gives out no object ids");
    }
}
