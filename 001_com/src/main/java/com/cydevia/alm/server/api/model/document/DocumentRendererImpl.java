/*
 * Renders a document as an HTML decorated label. Unreadable documents get a not-accessible marker
 * for their current reference. Readable ones can get a link, a revision or baseline icon and a
 * type icon (with a fallback image), then the document name. A tooltip shows the project / space /
 * document path. The link, new-window and icon flags come from the base renderer, and withSpace
 * controls whether the space name prefixes the visible name.
 */
package com.cydevia.alm.server.api.model.document;

import com.cydevia.alm.server.api.model.ModelObjectRenderer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentRenderer;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.project.Project;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.core.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

public final class DocumentRendererImpl extends ModelObjectRenderer<DocumentRenderer> implements DocumentRenderer {

    /**
     * Joins the parts of both the tooltip path and the visible space prefix.
     */
    private static final String pathSeparator = " / ";

    @NotNull
    private final InternalDocument document;
    private boolean withSpace;

    public DocumentRendererImpl(@NotNull UiContext context, @NotNull InternalDocument document) {
        // The base renderer receives the revision requested by the document's reference.
        super(context, document.getReference().requestedRevision());
        this.document = document;
    }

    @Override
    public void htmlTo(@NotNull HtmlContentBuilder out) {
        if (!document.can().read()) {
            // The marker uses the reference to the current document rather than the requested
            // revision.
            appendNotAccessible(out, document.getReferenceToCurrent());
        }
        else {
            HtmlDecoratedLabelBuilder decoratedLabelBuilder = out.decoratedLabel();
            if (withLinks) {
                decoratedLabelBuilder.link(document.getReference().createLink(context), inNewWindow);
            }
            if (withIcon) {
                appendRevisionAndBaselineIcon(decoratedLabelBuilder);
                EnumOption type = document.fields().type().getIfCan();
                // A null type falls back to the generic document image. Otherwise only the type's
                // icon is drawn, with its text turned off.
                if (type == null) {
                    decoratedLabelBuilder.icon(HtmlLinkFactory.fromEncodedRelativeUrl("/cydevia/ria/images/topicIconsSmall/document.png"));
                }
                else {
                    type.render().withText(false).htmlTo(decoratedLabelBuilder.append());
                }
            }
            // Name text is appended after the icons, so the icons come first in the label.
            appendParts(decoratedLabelBuilder);
        }
    }

    private void appendParts(@NotNull HtmlDecoratedLabelBuilder decoratedLabelBuilder) {
        HtmlContentBuilder out = decoratedLabelBuilder.append();
        StringBuilder fullPathBuilder = new StringBuilder();
        // Example: project Alpha, space Specs, document Reqs gives the tooltip "Alpha / Specs /
        // Reqs".
        fullPathBuilder.append(((Project) ObjectUtils.notNull(document.fields().project().getIfCan())).label()).append(pathSeparator);
        String spaceName = document.fields().moduleFolder().spaceLabel();
        fullPathBuilder.append(spaceName).append(pathSeparator);

        // The tooltip always contains the space, but the visible text gets it only when withSpace
        // is on and the space is not the default one. The example above would then show "Specs /
        // Reqs".
        if (withSpace && !document.getReference().spaceReference().isDefault()) {
            out.text(spaceName + pathSeparator);
        }

        String docName = document.label();
        fullPathBuilder.append(docName);
        decoratedLabelBuilder.tooltip(fullPathBuilder.toString());
        out.text(docName);
    }

    @NotNull
    @Override
    public DocumentRenderer withSpace(boolean flag) {
        this.withSpace = flag;
        return this;
    }

    @NotNull
    @Override
    public DocumentRenderer withSpace() {
        this.withSpace = true;
        return this;
    }

}
