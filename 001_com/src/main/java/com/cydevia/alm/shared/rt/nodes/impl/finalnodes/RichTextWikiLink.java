/*
 * Represents a wiki page or document link that rich text stores as a span whose id holds the link
 * parameters after "WIKI_LINK:". InsertCommand parses the typed path with PathParser, builds that
 * span with a rendered anchor inside, inserts it at the range, and returns a caret placed after a
 * trailing non-breaking space. When rendering, the node always writes the span with its id. For
 * targets other than SAVE it re-parses the path and optional label from the id and renders the
 * anchor inside the span. PathParser takes its project and space defaults from the current
 * document reference, and any parts found in the path override them.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.model.wiki.WikiPageReference;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlText;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.nodes.impl.RichTextElementImpl;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;
import com.cydevia.alm.shared.rte.RteCommand;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichTextWikiLink extends RichTextElementImpl {
    public static final String ID_PREFIX = "WIKI_LINK:";

    /**
     * Splits paths of the form "project/space.name". Its fields start from the document reference,
     * so a path without a project or space part keeps those defaults.
     */
    public static class PathParser implements IsSerializable, Serializable {
        public String projectId;
        public String spaceName;
        public String name;

        public PathParser() {

        }

        /**
         * A null reference leaves every field null, so only the path can supply values.
         */
        public PathParser(@Nullable DocumentReference documentReference) {
            if (documentReference != null) {
                this.projectId = documentReference.projectId();
                this.spaceName = documentReference.spaceReference().spacePath();
            }
        }

        /**
         * Example: " P1/Space.Page.x " is trimmed, the first slash gives projectId "P1" and leaves
         * "Space.Page.x", and the first dot gives spaceName "Space" and name "Page.x". A path of
         * just "Page" sets only name.
         */
        public void parsePath(@NotNull String path) {
            path = path.trim();

            int index = path.indexOf('/');
            if (index >= 0) {
                projectId = StringUtils.getNullOrNotEmpty(path.substring(0, index));
                path = path.substring(index + 1);
            }

            // Only the first dot after the project part splits, so later dots stay in the name.
            index = path.indexOf('.');
            if (index >= 0) {
                spaceName = path.substring(0, index);
                name = path.substring(index + 1);
            } else {
                name = path;
            }
        }

        /**
         * Both execute and render skip the link when this is false, for example for the path
         * "P1/Space.", whose name is empty.
         */
        public boolean isNameDefined() {
            return !StringUtils.isEmpty(name);
        }

        @NotNull
        private PortalLink createLink(@NotNull SharedContext context) {
            if (StringUtils.isEmptyTrimmed(projectId)) {
                return context.createPortalLink().repository().wiki(spaceName, name);
            } else {
                return context.createPortalLink().project(projectId).document(spaceName, name);
            }
        }
    }

    public static class InsertCommand implements RteCommand {
        @NotNull
        private final String path;
        /**
         * Optional link text
         */
        private final String label;
        /**
         * Page title
         */
        private final String title;
        @NotNull
        private final HtmlRange range;
        @NotNull
        private final UiContext context;
        /**
         * Parsed once in the constructor, so execute and renderLink only read its fields.
         */
        private final PathParser pathParser;

        public InsertCommand(@NotNull String path, @Nullable String label, @Nullable String title,
                             @NotNull HtmlRange range, @NotNull UiContext context, @Nullable DocumentReference documentReference) {
            this.path = path;
            this.label = label;
            this.title = title;
            this.range = range;
            this.context = context;

            pathParser = new PathParser(documentReference);
            pathParser.parsePath(path);
        }

        @Override
        @Nullable
        public HtmlRange execute() {
            // Without a page name nothing is inserted, and the null result tells the caller there
            // is no new caret position.
            if (!pathParser.isNameDefined()) {
                return null;
            }

            HtmlElement span = range.getStart().getContainer().createNewElement().span();
            // The id carries the path and label so render can rebuild the link later. The inner
            // HTML gives an anchor to show at once in the editor.
            span.setId(createId());
            span.setInnerHtml(renderLink());

            range.execute().insertNode(span);

            // The non-breaking space after the span gives the caret a place outside the link. The
            // collapsed range at its end lets typing continue after the link instead of inside it.
            HtmlText nbsp = span.createNewTextNode("\u00a0");
            span.getParent().insertChildAfter(nbsp, span);

            return HtmlRange.endOf(nbsp).collapsed();
        }

        @NotNull
        private String renderLink() {
            IHTMLBuilder builder = (IHTMLBuilder) context.createHtmlBuilderFor().dleEditor();

            HtmlTagBuilder anchor = builder.append().a();
            anchor.attributes().href(pathParser.createLink(context)).target("_top").className("descriptionLink");
            // Link text is the label if given, otherwise the title, otherwise the parsed page
            // name.
            anchor.append().text((label != null ? label : (title != null ? title : pathParser.name)));
            anchor.finished();

            return builder.toString();
        }

        @NotNull
        private String createId() {
            // The raw path is stored, not the parsed parts, so defaults come from the document
            // reference at render time. Example: path "P1/Space.Page" with label "Intro" gives
            // "WIKI_LINK:P1/Space.Page|Intro".
            String id = ID_PREFIX + path;

            if (label != null) {
                id += "|" + label;
            }

            return id;
        }
    }

    /**
     * Filled by parseParametersFromId during each non-SAVE render. pathParser stays null if the id
     * holds nothing after the prefix.
     */
    private PathParser pathParser;
    private String label;
    private WikiPageReference wikiPageReference;

    public RichTextWikiLink(@NotNull HtmlElement element, @NotNull RichTextNodeFactory factory) {
        super(element, factory, null);
    }

    /**
     * Recognises the node by element type and id prefix alone, so any span whose id starts with
     * "WIKI_LINK:" is treated as a wiki link.
     */
    public static boolean is(@Nullable HtmlNode node) {
        if (node != null && node.is().span()) {
            String id = node.getId();
            if (id.startsWith(ID_PREFIX)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void render(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        HtmlTagBuilder span = builder.tag().span();
        span.attributes().id(this.element.getId());

        // For SAVE only the empty span with its id is written, so the stored content never holds
        // the rendered anchor.
        if (context.getRenderTarget() == RichTextRenderTarget.SAVE) {
            return;
        }

        parseParametersFromId(context);

        if (pathParser != null && pathParser.isNameDefined()) {
            renderContent(span.append(), context);
        }
    }

    private void renderContent(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        HtmlTagBuilder anchor = builder.tag().a();
        PortalLink link = pathParser.createLink(builder.context());
        anchor.attributes().href(link).target("_top").className("descriptionLink");

        // A label stored in the id wins. Otherwise the field renderer, when present, renders the
        // title for wikiPageReference. Without a renderer the bare page name is used.
        if (this.label != null) {
            anchor.append().text(this.label);
        } else {
            FieldRichTextRenderer renderer = context.dle().getFieldRenderer();
            if (renderer != null) {
                renderer.renderWikiPageOrDocumentTitle(anchor.append(), this.wikiPageReference);
            } else {
                anchor.append().text(pathParser.name);
            }
        }
    }

    /**
     * Example: id "WIKI_LINK:Space.Page|My label" in a document of project P1 gives projectId
     * "P1", spaceName "Space", name "Page" and label "My label". Only the first two "|"-separated
     * parts are read.
     */
    private void parseParametersFromId(@NotNull RichTextRenderingContext context) {
        String parameterString = element.getId().substring(ID_PREFIX.length());

        if (StringUtils.isEmptyTrimmed(parameterString)) {
            return;
        }

        String[] parameters = JSSharedUtil.splitStringSimple(parameterString, "|");

        pathParser = new PathParser(context.getDocumentReference());
        pathParser.parsePath(parameters[0]);

        if (parameters.length > 1) {
            this.label = parameters[1];
        }

        this.wikiPageReference = new WikiPageReference(new SpaceReference(pathParser.projectId, pathParser.spaceName), pathParser.name, null, null);
    }

    @Override
    public void cleanUp() {
    }

}
