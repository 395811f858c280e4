// Stand-in for the host document persistence's node access for W3C DOM trees.
package com.cydevia.usdp.persistence.document.impl;

public final class DOMNodeDelegate implements INodeDelegate {

    public static final DOMNodeDelegate INSTANCE = new DOMNodeDelegate();

    private DOMNodeDelegate() {
    }
}
