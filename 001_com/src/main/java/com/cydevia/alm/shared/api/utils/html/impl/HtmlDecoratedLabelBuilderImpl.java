/*
 * Builds a label as one outer span with a fixed class. Inside the span sit an optional link
 * anchor, then an optional no-wrap span of icon images, then the caller's content. Calls must come
 * in the order link, icon, append: link throws after any of the three, and icon throws after
 * append, with three flags tracking what has run. contentBuilder starts as the span's content and
 * is switched to the anchor's content when a link is set, so icons and later content are nested
 * inside the anchor. finished() renders the span and hands the string to the consumer, after which
 * the checked methods throw.
 */
package com.cydevia.alm.shared.api.utils.html.impl;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlAttributesBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HtmlDecoratedLabelBuilderImpl implements HtmlDecoratedLabelBuilder, HtmlPartBuilder, HtmlPartBuilderParent {
    private static final String noWrapStyle = "white-space:nowrap;";

    @NotNull
    private final HtmlBuilderConsumer consumer;

    @NotNull
    private final HtmlBuilderFactory factory;

    @NotNull
    private final HtmlTagBuilderImpl mainSpanBuilder;

    /**
     * Not final, because handleLink points it at the anchor's content so that later parts are
     * added inside the link.
     */
    @NotNull
    private HtmlContentBuilder contentBuilder;

    /**
     * Created lazily by the first icon call with a non-null URL.
     */
    private HtmlTagBuilder iconContainer;

    /**
     * Holds only icons that had a non-null URL, in the order they were added.
     */
    @NotNull
    private final StrictList<HtmlTagBuilder> icons = new StrictListImpl<>();

    private boolean linkCalled;

    private boolean iconCalled;

    private boolean appendCalled;

    private boolean finished;

    public HtmlDecoratedLabelBuilderImpl(@NotNull HtmlBuilderConsumer consumer, @NotNull HtmlBuilderFactory factory) {
        super();
        ObjectUtils.validateNotNull(consumer, "consumer");
        ObjectUtils.validateNotNull(factory, "factory");
        this.consumer = consumer;
        this.factory = factory;
        this.mainSpanBuilder = new HtmlTagBuilderImpl("span", consumer, factory);
        this.mainSpanBuilder.attributes().className("cydevia-no-style-cleanup");
        this.contentBuilder = this.mainSpanBuilder.append();
    }

    @SuppressWarnings({ "null", "unused" })
    @NotNull
    @Override
    public HtmlDecoratedLabelBuilder link(@Nullable PortalLink link, boolean inNewWindow) {
        // A null link still marks link as called, so a second link call throws; no anchor or href
        // is added in that case.
        HtmlAttributesBuilder attributesBuilder = handleLink(link != null, inNewWindow);
        if (attributesBuilder != null) {
            attributesBuilder.href(link);
        }
        return this;
    }

    @SuppressWarnings({ "null", "unused" })
    @NotNull
    @Override
    public HtmlDecoratedLabelBuilder link(@Nullable HtmlLink link, boolean inNewWindow) {
        HtmlAttributesBuilder attributesBuilder = handleLink(link != null, inNewWindow);
        if (attributesBuilder != null) {
            attributesBuilder.href(link);
        }
        return this;
    }

    @SuppressWarnings("null")
    @Nullable
    private HtmlAttributesBuilder handleLink(boolean linkDefined, boolean inNewWindow) {
        checkFinished();
        // For example, icon(...) then link(...) throws, and so does calling link twice.
        if (this.linkCalled || this.iconCalled || this.appendCalled) {
            throw new IllegalStateException("Called in wrong order "
                + "linkCalled: " + linkCalled
                + " iconCalled: " + this.iconCalled
                + " appendCalled: " + this.appendCalled);
        }
        this.linkCalled = true;
        if (linkDefined) {
            // The anchor is added to the current content, and from then on contentBuilder is the
            // anchor's content.
            HtmlTagBuilder builder = this.contentBuilder.tag().a();
            this.contentBuilder = builder.append();
            HtmlAttributesBuilder attributesBuilder = builder.attributes();
            attributesBuilder.style("font-size:1em;");
            // "_blank" opens the link in a new window; otherwise "_top" targets the top-level
            // frame.
            if (inNewWindow) {
                attributesBuilder.target("_blank");
            } else {
                attributesBuilder.target("_top");
            }
            return attributesBuilder;
        }
        return null;
    }

    @Override
    @SuppressWarnings("null")
    @NotNull
    public HtmlDecoratedLabelBuilder icon(@Nullable HtmlLink iconUrl) {
        return icon(iconUrl, null);
    }

    @SuppressWarnings("null")
    @Override
    @NotNull
    public HtmlDecoratedLabelBuilder icon(@Nullable HtmlLink iconUrl, @Nullable String tooltip) {
        checkFinished();
        // Icons may be added repeatedly, and after a link, but not after append.
        if (this.appendCalled) {
            throw new IllegalStateException("Called in wrong order " + "appendCalled: " + this.appendCalled);
        }
        this.iconCalled = true;
        // A null URL still sets iconCalled, so a later link call throws even though no image was
        // added.
        if (iconUrl != null) {
            HtmlTagBuilder icon = getIconContainer().append().tag().img();
            icon.attributes()
                .src(iconUrl)
                .title(tooltip)
                .dleControlSelectCanceling()
                .dleEventCanceling()
                .contentNotEditable()
                .style("vertical-align:text-bottom;border:0px;margin-right:2px;");
            icons.add(icon);
        }
        return this;
    }

    @SuppressWarnings({ "null" })
    @NotNull
    private HtmlTagBuilder getIconContainer() {
        // Because append forbids further icons, this container is always created before any caller
        // content in the same content builder.
        if (this.iconContainer == null) {
            this.iconContainer = this.contentBuilder.tag().span();
            this.iconContainer.attributes().style(noWrapStyle);
        }
        return this.iconContainer;
    }

    @SuppressWarnings("null")
    @Override
    @NotNull
    public HtmlDecoratedLabelBuilder iconClassName(@Nullable String className) {
        // Only affects icons already added; icons added afterwards do not get the class.
        for (HtmlTagBuilder icon : icons) {
            icon.attributes().className(className);
        }
        return this;
    }

    @SuppressWarnings("null")
    @Override
    @NotNull
    public HtmlDecoratedLabelBuilder tooltip(@Nullable String value) {
        // Unlike link, icon and append, tooltip, styleNoWrap and iconClassName do not call
        // checkFinished here.
        mainSpanBuilder
            .attributes()
            .title(value);
        return this;
    }

    @Override
    @NotNull
    public HtmlDecoratedLabelBuilder styleNoWrap(boolean value) {
        mainSpanBuilder
            .attributes()
            .style(value ? noWrapStyle : null);
        return this;
    }

    @Override
    public void checkFinished() {
        if (this.finished) {
            throw new IllegalStateException("Cannot use the builder after the building was finished.");
        }
    }

    @Override
    public void finished() {
        // A second finished() throws here, before the flag is set.
        checkFinished();
        this.finished = true;
        FormattedStringBuilder builder = consumer.target().createFormattedStringBuilder();
        append(builder);
        consumer.appendHTML(builder.toString());
    }

    @Override
    public void append(@NotNull FormattedStringBuilder result) {
        // Does not check finished; it is the call the owning content builder uses to render this
        // label as one of its children.
        this.mainSpanBuilder.append(result);
    }

    @SuppressWarnings("null")
    @NotNull
    @Override
    public HtmlContentBuilder append() {
        checkFinished();
        // After this, link and icon throw, but append itself may be called again and returns the
        // same content builder.
        this.appendCalled = true;
        return this.contentBuilder;
    }

    @Override
    @NotNull
    public SharedContext context() {
        return this.consumer.getContext();
    }

    @SuppressWarnings("null")
    @Override
    @NotNull
    public HtmlBuilder createNewBuilder() {
        return this.factory.createNewBuilder();
    }

    @SuppressWarnings("null")
    @Override
    @NotNull
    public HtmlFragmentBuilder createNewFragmentBuilder() {
        return this.factory.createNewFragmentBuilder();
    }

    @Override
    @NotNull
    public StrictList<HtmlTagBuilder> iconBuilders() {
        return this.icons;
    }

}
