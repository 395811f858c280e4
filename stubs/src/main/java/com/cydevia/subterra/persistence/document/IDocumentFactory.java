// Stand-in for the host persistence's factory of documents of a document persistence module.
package com.cydevia.subterra.persistence.document;

public interface IDocumentFactory {
}
