/*
 * A navigation node that holds child nodes and an optional default page, from which it takes its
 * portal site. setChildren makes this folder the parent of each child, and getChild searches the
 * list by id. The child count is a separate value set by setChildCount and is not derived from the
 * list, so it can differ from getChildren().size().
 */
package com.cydevia.portal.internal.shared.navigation;

import com.cydevia.portal.shared.navigation.IFolder;
import com.cydevia.portal.shared.navigation.INode;
import com.cydevia.portal.shared.navigation.IPage;

import java.util.ArrayList;
import java.util.List;

public class Folder extends Node implements IFolder  
{
   protected IPage defaultPage;
   protected ArrayList<INode> children;
   protected int childCount;
   
   public Folder()
   {
      super();
   }
   
   public Folder(String id, String iconUrl, String name, String urlHash,
         String inaccesibleMsg, boolean isVisibleInTopics, IPage defaultPage) 
   {
      super(id, iconUrl, name, null, urlHash, inaccesibleMsg, isVisibleInTopics);
      this.defaultPage = defaultPage;
      // The folder joins the default page's portal site; with no default page the site is not set
      // here.
      if (defaultPage != null)
      {
         setPortalSite(defaultPage.getPortalSite());
      }
   }
   
   public Folder(String inaccesibleMsg, boolean isVisibleInTopics, Page defaultPage)
   {
      // The folder reuses the page's id, icon, name and URL hash; a null page throws
      // NullPointerException at this point.
      this(defaultPage.id, defaultPage.iconUrl, defaultPage.name, defaultPage.urlHash, inaccesibleMsg,
            isVisibleInTopics, defaultPage);
      setPortalSite(defaultPage.getPortalSite());
   }
   
   @Override
   public IPage getDefaultPage()
   {
      return defaultPage;
   }

   public void setDefaultPage(IPage defaultPage)
   {
      this.defaultPage = defaultPage;
      if (defaultPage != null)
      {
         setPortalSite(defaultPage.getPortalSite());
      }
   }

   @Override
   public List<INode> getChildren()
   {
      return children;
   }

   public void setChildren(ArrayList<INode> children)
   {
      this.children = children;
      if (children != null)
      {
         for (INode iNode : children)
         {
            // Every child must be a Node, otherwise the cast throws ClassCastException.
            Node node = (Node)iNode;
            node.setParent(this);
         }
      }
   }
   
   @Override
   public boolean hasChildren()
   {
      if (children != null && children.size() > 0)
      {
         return true;
      }
      else
      {
         return false;
      }
   }
   
   public INode getChild(String childId)
   {
      // Linear search that returns the first child with a matching id; a null id or a null child
      // list gives null.
      if (childId != null && children != null)
      {         
         for (INode child : children)
         {
            if(childId.equals(child.getID()))
            {
               return child;
            }
         }         
      } 
      return null;
   }
   
   @Override
   public boolean isFolder()
   {
      return true;
   }

   @Override
   public int getChildCount()
   {
      return childCount;
   }

   public void setChildCount(int childCount)
   {
      this.childCount = childCount;
   }
   
   @Override
   public String toString()
   {
      return "Folder [id=" + id + " name=" + name +" title=" + title + "]";
   }
}
