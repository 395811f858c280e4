// Stand-in for the host OOXML library's node of a Word document tree as visitors see it: the docx4j object and its parent.
package com.cydevia.ooxml.wml;

public class WmlNode<T> {

    private final T node;
    private final WmlNode<?> parent;

    public WmlNode(T node, WmlNode<?> parent) {
        this.node = node;
        this.parent = parent;
    }

    public T getNode() {
        return node;
    }

    /** Null for the node a walk started at. */
    public WmlNode<?> getParent() {
        return parent;
    }
}
