/*
 * Base navigation node holding identity, display and access fields, plus links to its parent
 * folder and portal site. getPath builds paths by walking parent links upward, so a node's path
 * depends on setParent having been called. Equality compares parent, id, kind, topic visibility
 * and the inaccessible message, but not name, title, icon or URL hash. Subclasses override
 * isFolder and isPage; here both report false.
 */
package com.cydevia.portal.internal.shared.navigation;

import com.cydevia.portal.shared.navigation.IFolder;
import com.cydevia.portal.shared.navigation.INode;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.portal.shared.navigation.IPortalSite;
import com.cydevia.reina.web.shared.JSSharedUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("serial")
public class Node implements INode {
    
	protected IFolder parent;
    protected String id;
    protected String iconUrl;
    protected String name;
    protected IPortalSite portalSite;
    protected String urlHash;
    protected String inaccesibleMsg;
    protected boolean isVisibleInTopics;
    protected String title;
    
    public Node(){};
    
    public Node(String id, String iconUrl, String name, @Nullable String title, String urlHash,
		String inaccesibleMsg, boolean isVisibleInTopics) {
		this.id = id;
		this.iconUrl = iconUrl;
		this.name = name;
		this.title = title;
		this.urlHash = urlHash;
		this.inaccesibleMsg = inaccesibleMsg;
		this.isVisibleInTopics = isVisibleInTopics;
	}

	public String getIconUrl() {
        return iconUrl;
    }

    public String getID() {
        return id;
    }

    public boolean isVisibleInTopics() {
        return isVisibleInTopics; 
    }

    public String getName() {
        return name;
    }

    public IPortalSite getPortalSite() {
        return portalSite;
    }

    public void setPortalSite(IPortalSite portalSite) {
        this.portalSite = portalSite;
    }
    
    public String getUrlHash() {
        return urlHash;
    }

    public void setUrlHash(@NotNull String urlHash) {
        this.urlHash = urlHash;
    }

    /**
     * Builds the path recursively from the parent chain. A parent with a null id, such as a root,
     * adds nothing, so a child of the root has its id as its path. A folder's default page that
     * shares the folder's id takes the folder's path instead of adding itself: under folder path
     * "docs", id "docs" gives "docs", while any other child "intro" gives "docs/intro".
     */
    public String getPath() {
        if (parent == null || parent.getID() == null) {
            return id;
        }
        else {
            IPage defaultPage = parent.getDefaultPage();
            if (defaultPage != null && defaultPage.equals(this) && parent.getID().equals(id)) {
                return parent.getPath();
            }
            else {
                return parent.getPath() + "/" + id;
            }
        }
    }

    public INode getParent() {
        return parent;
    }

    public void setParent(IFolder parent) {
        this.parent = parent;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Node) {
            Node other = (Node)obj;
            if (JSSharedUtil.areEqual(parent, other.parent) &&
                    JSSharedUtil.areEqual(id, other.id ) &&
                    isFolder() == other.isFolder () &&
                    isVisibleInTopics() == other.isVisibleInTopics() && 
                    JSSharedUtil.areEqual(inaccesibleMsg, other.inaccesibleMsg)) {

                return true;
            }
        }

        return false;
    }

    public String getInaccesibleMsg() {
        return inaccesibleMsg;
    }

    public boolean isFolder() {
        return false;
    }

    public boolean isPage() {
        return false;
    }

    public @Nullable String getTitle() {
    	return title;
    }

    /**
     * Falls back to name only when title is null; an empty title is still returned.
     */
    public @NotNull String getTitleOrName() {
    	if (title != null) {
    		return title;
    	} else {
    		return name;
    	}
    }

	@Override
	public void setTitle(@Nullable String title) {
		this.title = title;
	}
	

}
