// Stand-in for the host persistence's entry of an object's history: the revision it was stored in.
package com.cydevia.subterra.persistence;

public class HistoryRevision {

    private final String revision;

    public HistoryRevision(String revision) {
        this.revision = revision;
    }

    public String getRevision() {
        return revision;
    }
}
