/*
 * Navigation node that can hold child nodes and names a default page.
 */
package com.cydevia.portal.shared.navigation;

import java.util.List;

public interface IFolder extends INode {

    public IPage getDefaultPage();

    public boolean hasChildren();

    public List<INode> getChildren();

    public int getChildCount();
    
}
