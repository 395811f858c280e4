package com.cydevia.alm.ui.server.navigation;

import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extension point that adds one top-level entry to portal navigation. It supplies an id, a label,
 * an optional icon, a page URL per context and a tree of nodes per scope.
 */
public abstract class NavigationExtender {

    @NotNull
    public abstract String getId();

    @NotNull
    public abstract String getLabel();

    @Nullable
    public abstract String getIconUrl();

    @Nullable
    public abstract String getPageUrl(IContextId contextId);

    /**
     * If set to true, the illegal tokens would be substituted locally and right before navigation occurs.
     * Special portal token update (on scope changed) would not be needed in such case.
     * Will work only for an URL supplied by {@link #getPageUrl(IContextId)};
     */
    public abstract boolean requiresToken();

    @NotNull
    public abstract List<NavigationExtenderNode> getRootNodes(@NotNull IContextId scope);

}
