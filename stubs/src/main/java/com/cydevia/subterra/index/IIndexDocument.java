// Stand-in for the host's index document: named fields, each stored (read back from a search) or only searchable.
package com.cydevia.subterra.index;

import java.util.List;

public interface IIndexDocument {

    /** A field of the document. */
    interface IIndexField {

        String getName();

        String getValue();
    }

    /** Adds a field; a tokenized field is searched by its words, another one by its whole value. */
    void addField(String name, String value, boolean stored, boolean tokenized);

    /** The first value of the field, null if the document has none. */
    String getFieldValue(String name);

    /** The fields in the order they were added. */
    List<IIndexField> getFields();
}
