/*
 * Writes one work item into an HTML builder as a decorated label with icon, tooltip, an optional
 * link and either its id and title or a plain label. Callers set options through the chained
 * setters and then call render(). The link comes from the work item's WorkItemLinkCreator, bound
 * to the builder's context, or to the factory's context when the builder has none.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Renders work item with id, title (optional) and icon.
 * In other words it fills decorated label with all necessary data
 */
public class WorkItemIdTitleIconRenderer {
    @NotNull
    private final JSWorkItem workItem;
    @NotNull
    private final IHTMLBuilder builder;
    /**
     * Defaults: no link, wrapping allowed, the link opens in the same window, the id is struck
     * through and the title is shown.
     */
    private boolean withLink;
    private boolean noWrap;
    private boolean openLinkInNewWindow;
    private boolean strikeThroughID = true;
    private boolean withTitle = true;
    private Map<String, String> linkParameters;
    @NotNull
    private final UiContext context;

    public WorkItemIdTitleIconRenderer(@NotNull JSWorkItem workItem, @NotNull IHTMLBuilder builder) {
        this.workItem = workItem;
        this.builder = builder;
        final UiContext context = builder.getContext();
        this.context = context != null ? context : UiContextFactory.getInstance();
    }

    @NotNull
    public WorkItemIdTitleIconRenderer withLink(boolean withLink) {
        this.withLink = withLink;
        return this;
    }

    @NotNull
    public WorkItemIdTitleIconRenderer noWrap(boolean noWrap) {
        this.noWrap = noWrap;
        return this;
    }

    @NotNull
    public WorkItemIdTitleIconRenderer openLinkInNewWindow(boolean newWindow) {
        this.openLinkInNewWindow = newWindow;
        return this;
    }

    @NotNull
    public WorkItemIdTitleIconRenderer strikeThroughID(boolean strikeThrough) {
        this.strikeThroughID = strikeThrough;
        return this;
    }

    public WorkItemIdTitleIconRenderer withTitle(boolean withTitle) {
        this.withTitle = withTitle;
        return this;
    }

    @NotNull
    public WorkItemIdTitleIconRenderer linkParameters(@NotNull Map<String, String> parameters) {
        this.linkParameters = parameters;
        return this;
    }

    public void render() {
        // A builder that cannot host the new label API gets the output indirectly: the label is
        // rendered into a fresh builder taken from the context, and that builder's finished HTML
        // is appended as one string.
        if (builder.canUseNewBuilder()) {
            renderInternal(builder);
        } else {
            // new builder is not supported in this case. Lets prepare full rendering using builder workaround:
            IHTMLBuilder newBuilder = (IHTMLBuilder)context.createHtmlBuilderFor().gwt();
            renderInternal(newBuilder);
            builder.appendHtml(newBuilder.toString());
        }
    }

    private void renderInternal(@NotNull IHTMLBuilder builder) {
        PortalLink link = null;
        // The link stays null when links are off, and also when the creator finds no project or id
        // in the item's URI; the label is then built with a null link.
        if (withLink) {
            final WorkItemLinkCreator linkCreator = workItem.linkCreator(context);
            if (linkParameters != null && !linkParameters.isEmpty()) {
                linkCreator.withParameters(linkParameters);
            }
            link = linkCreator.create();
        }

        final HtmlDecoratedLabelBuilder labelBuilder = builder.appendDecoratedLabel();
        labelBuilder.tooltip(workItem.getTooltip())
                .styleNoWrap(noWrap)
                .link(link, openLinkInNewWindow)
                .icon(workItem.getIconLink());

        // label
        labelBuilder.append().html(withTitle ? workItem.getIdAndTitleHTML(builder, strikeThroughID) : workItem.handleLabel(null));

        // finished() ends the label after all its content has been appended.
        labelBuilder.finished();
    }
}
