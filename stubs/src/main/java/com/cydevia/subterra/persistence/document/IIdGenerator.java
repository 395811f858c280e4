// Stand-in for the host persistence's generator of new object ids within a document storage.
package com.cydevia.subterra.persistence.document;

public interface IIdGenerator {
}
