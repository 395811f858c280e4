// Stand-in for the host's sorting of index search results.
package com.cydevia.subterra.index;

public interface IIndexSort {

    /** Sorts by the text of the field's first value; later fields break ties. */
    void addStringField(String field, boolean reverse);
}
