// Stand-in for the host's context in which objects read from the index come without their date fields filled (for the current thread while open).
// The stand-in reads no objects from an index, so there are no index date fields to leave out: the context changes nothing.
package com.cydevia.subterra.index;

public class DoNotFillDateFieldsContext implements AutoCloseable {

    @Override
    public void close() {
    }
}
