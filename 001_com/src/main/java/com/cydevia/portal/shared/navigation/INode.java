package com.cydevia.portal.shared.navigation;

import com.google.gwt.user.client.rpc.IsSerializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A navigation tree node shared with the client; the constants are identifiers for the shortcut
 * groups.
 */
public interface INode extends IsSerializable {

    public static final String GLOBAL_SHORTCUTS = "global_shortcuts";
    public static final String PROJECT_SHORTCUTS = "project_shortcuts";
    public static final String USER_SHORTCUTS = "user_shortcuts";
    public static final String FAVORITES_SHORTCUTS = "favorites_shortcuts";

    /**
     * Gets hash part of URL.
     * 
     * @return Hash part of URL as <code>String</code>
     */
    public String getUrlHash();

    public void setUrlHash(@NotNull String urlHash);

    /**
     * Gets path of node.
     * 
     * @return Path as <code>String</code>.
     */
    public String getPath();

    public String getID();

    public String getName();

    @Nullable
    public String getTitle();

    /**
     * Non-null, unlike getTitle, which may return null.
     */
    @NotNull
    public String getTitleOrName();

    public void setTitle(@Nullable String title);

    /**
     * Gets icon URL for this node
     * 
     * @return Icon URL as <code>String</code>.
     */
    public String getIconUrl();

    public boolean isVisibleInTopics();

    /**
     * Gets the message for an inaccessible node.
     * 
     * @return <code>String</code>
     */
    public String getInaccesibleMsg();

    public IPortalSite getPortalSite();

    public boolean isFolder();

    public boolean isPage();

    public INode getParent();

}
