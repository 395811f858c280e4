/*
 * Navigation queries over administration page extenders for a scope: top-level nodes, the children
 * of a parent given by id or name, and the parent groups.
 */
package com.cydevia.alm.administration.web.server;

import com.cydevia.portal.shared.navigation.IScope;

import java.util.List;

public interface IAdministrationPageExtenderProvider {


    List<AdministrationPageExtender> getRootNodes(IScope scope);

    List<AdministrationPageExtender> getNodesForParentNode(IScope scope, String parentNodeId, String parentNodeName);

    List<AdministrationPageExtender> getParentNodes(IScope scope);

}
