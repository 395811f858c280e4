// Stand-in for the host's address of an element of a fact base: fact base id, tag (null: the latest), build artifact and element id.
package com.cydevia.qcentre.factbase;

import com.cydevia.qcentre.factbase.serialization.IFactBaseRepository;

import java.io.IOException;

public class FactBaseURI {

    private final String factBaseId;
    private final String tag;
    private final String artifactId;
    private final String elementId;

    public FactBaseURI(String factBaseId, String tag, String artifactId, String elementId) {
        this.factBaseId = factBaseId;
        this.tag = tag;
        this.artifactId = artifactId;
        this.elementId = elementId;
    }

    /** The element from the repository's fact base; null where the fact base or the element does not exist. */
    public IBaseElement getElement(IFactBaseRepository repository) {
        if (!repository.exists(factBaseId, artifactId, tag, false)) {
            return null;
        }
        try {
            IFactBase factBase = repository.loadFactBase(factBaseId, artifactId, tag, false);
            return factBase == null ? null : factBase.findElement(elementId);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read fact base " + factBaseId + " of " + artifactId, e);
        }
    }

    @Override
    public String toString() {
        return factBaseId + (tag == null ? "" : "@" + tag) + "/" + artifactId + "#" + elementId;
    }
}
