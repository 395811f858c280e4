// Stand-in for the host persistence's layouter that places new documents of a document persistence module.
package com.cydevia.subterra.persistence.document;

public interface IDocumentLayouter {
}
