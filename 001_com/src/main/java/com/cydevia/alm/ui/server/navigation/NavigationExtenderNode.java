package com.cydevia.alm.ui.server.navigation;

import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One entry in an extender's navigation tree. Ids only need to be unique among siblings, so a node
 * is identified by the ids on the path from the root.
 */
public abstract class NavigationExtenderNode {

    /**
     * Must be unique across the parent node own children ids.
     */
    @NotNull
    public abstract String getId();

    @NotNull
    public abstract String getLabel();

    /**
     * Must provide a non-null icon URL in format "url(<path/to/icon>)"
     */
    @Nullable
    public abstract String getIconUrl();

    /**
     * Must return null or a URL to a page with special token suitable for server-side processing (dangerous tokens would be sanitized)
     */
    @Nullable
    public abstract String getPageUrl(IContextId scope);

    /**
     * If set to true, the illegal tokens would be substituted locally and right before navigation occurs.
     * Special portal token update (on scope changed) would not be needed in such case.
     * Will work only for an URL supplied by {@link #getPageUrl(IContextId)};
     */
    public abstract boolean requiresToken();

    /**
     * Return an empty list for a leaf, never null. The tree is built by recursing through these
     * lists.
     */
    @NotNull
    public abstract List<NavigationExtenderNode> getChildren();

}
