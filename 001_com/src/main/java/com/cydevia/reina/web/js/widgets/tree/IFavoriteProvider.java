package com.cydevia.reina.web.js.widgets.tree;

/**
 * Links the tree with a facade that decides which nodes are shown and starred.
 */
public interface IFavoriteProvider<T> {

    /**
     * Should return true if the node is visible, i.e. should be shown.
     */
    public boolean isNodeVisible(T node);

    /**
     * Should return true if the node is starred.
     */
    public boolean isNodeFavorite(T node);

    /**
     * Should return true if the node can be starred.
     */
    public boolean canNodeBeFavorite(T node);

    /**
     * Stars or unstars the node.
     */
    public void setNodeFavorite(final T node, final boolean favorite);

    /**
     * Switches the facade to showing more nodes.
     */
    public void showMore();

    /**
     * Switches the facade to showing fewer nodes.
     */
    public void showLess();

    /**
     * Should return true if facade is in state "showing more nodes".
     */
    public boolean isShowingMore();
}
