// Stand-in for the host's context in which the work items of a document are loaded lazily at the document's revision, for the current thread while open.
package com.cydevia.platform.persistence.internal;

public class DocumentLazyLoadContext implements AutoCloseable {

    private static final ThreadLocal<String> REVISION = new ThreadLocal<>();

    private final String previous;

    public DocumentLazyLoadContext(String documentRevision) {
        previous = REVISION.get();
        REVISION.set(documentRevision);
    }

    /** The revision of the document being loaded in the current thread, or null outside the context. */
    public static String getDocumentRevision() {
        return REVISION.get();
    }

    @Override
    public void close() {
        REVISION.set(previous);
    }
}
