// Stand-in for the host index's document: fields in the order they were added.
package com.cydevia.subterra.index.impl;

import com.cydevia.subterra.index.IIndexDocument;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IndexDocument implements IIndexDocument, Serializable {

    private static final long serialVersionUID = 1L;

    /** A field with how it is indexed. */
    public static final class Field implements IIndexField, Serializable {

        private static final long serialVersionUID = 1L;

        private final String name;
        private final String value;
        private final boolean stored;
        private final boolean tokenized;

        Field(String name, String value, boolean stored, boolean tokenized) {
            this.name = name;
            this.value = value;
            this.stored = stored;
            this.tokenized = tokenized;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }

        public boolean isStored() {
            return stored;
        }

        public boolean isTokenized() {
            return tokenized;
        }
    }

    private final List<Field> fields = new ArrayList<>();

    @Override
    public void addField(String name, String value, boolean stored, boolean tokenized) {
        fields.add(new Field(name, value, stored, tokenized));
    }

    @Override
    public String getFieldValue(String name) {
        for (Field f : fields) {
            if (f.name.equals(name)) {
                return f.value;
            }
        }
        return null;
    }

    @Override
    public List<IIndexField> getFields() {
        return Collections.<IIndexField>unmodifiableList(fields);
    }

    /** The document as a search returns it: its stored fields. */
    IndexDocument storedCopy() {
        IndexDocument copy = new IndexDocument();
        for (Field f : fields) {
            if (f.stored) {
                copy.fields.add(f);
            }
        }
        return copy;
    }

    List<Field> fieldList() {
        return fields;
    }
}
