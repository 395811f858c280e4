// Stand-in for the host document persistence's access to the nodes of a document tree (DOM or other).
package com.cydevia.usdp.persistence.document.impl;

public interface INodeDelegate {

    /** The node access documents are read and written with: W3C DOM. */
    final class Factory {

        private Factory() {
        }

        public static INodeDelegate get() {
            return DOMNodeDelegate.INSTANCE;
        }
    }
}
