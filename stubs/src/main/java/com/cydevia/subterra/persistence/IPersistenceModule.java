// Stand-in for the host's module of the persistence engine (objects of some prototypes, or documents below some locations).
package com.cydevia.subterra.persistence;

public interface IPersistenceModule {
}
