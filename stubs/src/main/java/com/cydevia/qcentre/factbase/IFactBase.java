// Stand-in for the host's fact base: a tree of facts computed for one build artifact.
package com.cydevia.qcentre.factbase;

import java.util.Date;

public interface IFactBase {

    String getId();

    String getArtifactId();

    String getTag();

    /** Finds the element with the given id anywhere in the tree, or null. */
    IBaseElement findElement(String id);

    void setLastModificationTime(Date time);

    /** The elements at the path of element ids from a root ("a/b/c"; "*" stands for any id). */
    IBaseElement[] find(String path);
}
