/*
 * A message about a widget action, published under a topic named after this class. It refers to
 * its target either as a GWT DOM node or as an HtmlNode, and carries a flag for a popup progress
 * indicator and an optional action id.
 */
package com.cydevia.alm.shared.rpe.events;

import com.google.gwt.dom.client.Node;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WidgetActionMessage {
    public static final String topic = WidgetActionMessage.class.getName();

    @Nullable
    private final Node referenceNode;
    @Nullable
    private final HtmlNode referenceHtmlNode;

    boolean showPopupProgressIndicator;
    @Nullable
    final String actionId;

    /**
     * Each constructor sets exactly one of the two reference fields and leaves the other null.
     */
    public WidgetActionMessage(@NotNull Node referenceNode, boolean showPopupProgressIndicator, @Nullable String actionId) {
        this.referenceNode = referenceNode;
        this.referenceHtmlNode = null;
        this.showPopupProgressIndicator = showPopupProgressIndicator;
        this.actionId = actionId;
    }

    public WidgetActionMessage(@NotNull HtmlNode referenceHtmlNode, boolean showPopupProgressIndicator, @Nullable String actionId) {
        this.referenceNode = null;
        this.referenceHtmlNode = referenceHtmlNode;
        this.showPopupProgressIndicator = showPopupProgressIndicator;
        this.actionId = actionId;
    }

    @NotNull
    public HtmlNode getHtmlNode(@NotNull RpeEventContext context) {
        return referenceNode != null ? context.getHtmlNode(referenceNode) : ObjectUtils.notNull(referenceHtmlNode);
    }
}
