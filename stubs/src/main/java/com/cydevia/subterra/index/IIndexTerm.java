// Stand-in for the host's index term: a field and one value of it.
package com.cydevia.subterra.index;

public interface IIndexTerm {

    String getField();

    String getText();

    /** The field (as getField). */
    default String getName() {
        return getField();
    }

    /** The value (as getText). */
    default String getValue() {
        return getText();
    }
}
