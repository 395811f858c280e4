// Stand-in for the host's provider of the parent and child objects of an object.
package com.cydevia.platform.persistence;

import com.cydevia.subterra.base.data.identification.IObjectId;

import java.util.Set;

public interface IObjectHierarchyProvider {

    Set<IObjectId> getChildren(IObjectId id);

    Set<IObjectId> getParents(IObjectId id);
}
