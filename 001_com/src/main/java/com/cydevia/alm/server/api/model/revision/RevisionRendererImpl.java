/*
 * Renders a revision as an HTML decorated label through a fluent set of options. The with...
 * methods only set flags and return this, so they take effect only when called before htmlTo;
 * link, icon and new-window flags come from the base renderer. htmlTo checks read permission
 * first, then adds an optional link and icon, a tooltip, the revision id and optional details, in
 * that order. Full details take precedence over the message-only mode.
 */
package com.cydevia.alm.server.api.model.revision;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.model.revision.Revision;
import com.cydevia.alm.shared.api.model.revision.RevisionRenderer;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class RevisionRendererImpl extends EmptyRenderer<RevisionRenderer> implements RevisionRenderer {

    @NotNull
    private final Revision revision;
    /**
     * When true, appendDetails writes creation date, author and message, and withMessage is
     * ignored.
     */
    private boolean withAllDetails;
    private boolean withMessage;

    public RevisionRendererImpl(@NotNull final UiContext context, @NotNull final Revision revision) {
        super(context);
        this.revision = revision;
    }

    @NotNull
    @Override
    public RevisionRenderer withDetails(final boolean value) {
        this.withAllDetails = value;
        return this;
    }

    @NotNull
    @Override
    public RevisionRenderer withDetails() {
        this.withAllDetails = true;
        return this;
    }

    @NotNull
    @Override
    public RevisionRenderer withMessage(final boolean value) {
        this.withMessage = value;
        return this;
    }

    @NotNull
    @Override
    public RevisionRenderer withMessage() {
        this.withMessage = true;
        return this;
    }

    @Override
    public void htmlTo(@NotNull final HtmlContentBuilder builder) {
        // Without read permission only a not-accessible marker for the reference is written, and
        // no field values are read.
        if (!revision.can().read()) {
            appendNotAccessible(builder, revision.getReference());
            return;
        }
        final HtmlDecoratedLabelBuilder labelBuilder = builder.decoratedLabel();
        if (withLinks) {
            labelBuilder.link(HtmlLinkFactory.fromEncodedUrl(revision.viewUrl()), inNewWindow);
        }
        if (withIcon) {
            // The icon depends on whether the reference points into the default repository; any
            // other repository gets a distinct image.
            String icon = revision.getReference().isDefaultRepository() ? "/cydevia/ria/images/revision.gif"
                    : "/cydevia/ria/images/revision_external.gif";
            labelBuilder.icon(HtmlLinkFactory.fromEncodedRelativeUrl(icon));
        }
        setTooltip(labelBuilder);
        appendId(labelBuilder);
        appendDetails(labelBuilder);
    }

    private void setTooltip(@NotNull final HtmlDecoratedLabelBuilder labelBuilder) {
        String tooltip = revision.getReference().id();
        String message = revision.fields().message().get();
        if (!StringUtils.isEmptyTrimmed(message)) {
            // A blank message leaves the tooltip as the bare id. Otherwise id "1234" with message
            // "Fix build" becomes "1234", then the localized colon text, a space and "Fix build".
            tooltip = tooltip + localization().getString("definition.colon") + " " + message;
        }
        labelBuilder.tooltip(tooltip);
    }

    private void appendId(@NotNull final HtmlDecoratedLabelBuilder labelBuilder) {
        HtmlContentBuilder contentBuilder = labelBuilder.append();
        contentBuilder.text(revision.getReference().id());
    }

    private void appendDetails(@NotNull final HtmlDecoratedLabelBuilder labelBuilder) {
        // With both flags set only the full form is written, as " - " then date, author and
        // message separated by ", ".
        if (withAllDetails) {
            HtmlContentBuilder contentBuilder = labelBuilder.append();
            contentBuilder.text(" - ");
            revision.fields().created().render().htmlTo(contentBuilder);
            contentBuilder.text(", ");
            revision.fields().author().render().htmlTo(contentBuilder);
            contentBuilder.text(", ");
            revision.fields().message().render().htmlTo(contentBuilder);
        } else if (withMessage) {
            HtmlContentBuilder contentBuilder = labelBuilder.append();
            contentBuilder.text(" - ");
            revision.fields().message().render().htmlTo(contentBuilder);
        }
    }
}
