/*
 * An iterator that yields exactly one token, made by the subclass's createToken when the iterator
 * is constructed; after next returns it, hasNext is false. createToken runs inside the superclass
 * constructor, before subclass field initializers, so it cannot rely on subclass fields. If it
 * returns null the iterator is empty from the start, and next throws UnsupportedOperationException
 * whenever no token remains.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import java.util.Iterator;

public abstract class SingleElementTokenIterator implements Iterator<RichTextToken> {
    private RichTextToken token;

    public SingleElementTokenIterator() {
        this.token = createToken();
    }

    protected abstract RichTextToken createToken();

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public RichTextToken next() {
        RichTextToken result = this.token;
        if (result != null) {
            this.token = null;
            return result;
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public boolean hasNext() {
        if (this.token != null) {
            return true;
        } else {
            return false;
        }
    }
}
