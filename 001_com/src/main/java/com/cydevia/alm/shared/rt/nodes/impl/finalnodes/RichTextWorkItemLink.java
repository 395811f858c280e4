/*
 * Represents a work item link that rich text stores as a span whose id is a macro-style prefix
 * followed by "project/id" and an optional "|display=..." part. InsertCommand builds that id from
 * a JSWorkItem, renders either the icon and global id or a linked id, title and icon, inserts the
 * span, and places the caret after a trailing non-breaking space. When rendering, the node always
 * writes the span with its id. It renders the link only when the target is not SAVE and a field
 * renderer exists; it then parses the id into a WorkItemReference and a display mode and hands
 * both to that renderer.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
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
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichTextWorkItemLink extends RichTextElementImpl {
    /**
     * Insert compares display against DISPLAY_SHORT: null or "short" gives the compact form, and
     * any other value gives the full id-title form.
     */
    public static String DISPLAY_SHORT = "short";
    public static String DISPLAY_LONG = "long";

    public static final String ID_PREFIX = "cydevia_wiki macro name=workitem;params=";
    private static final String DISPLAY_PREFIX = "display=";

    public static class InsertCommand implements RteCommand {
        @NotNull
        private final JSWorkItem workItem;

        private final String display;

        @NotNull
        private final HtmlRange range;
        @NotNull
        protected final UiContext context;

        public InsertCommand(@NotNull JSWorkItem workItem, @Nullable String display, @NotNull HtmlRange range, @NotNull UiContext context) {
            this.workItem = workItem;
            this.display = display;
            this.range = range;
            this.context = context;
        }

        @Override
        @Nullable
        public HtmlRange execute() {
            HtmlElement span = range.getStart().getContainer().createNewElement().span();
            // The id records project, item id and display mode so render can rebuild the link; the
            // inner HTML shows it in the editor at once.
            span.setId(createId());
            span.setInnerHtml(renderWorkItem());

            range.execute().insertNode(span);

            // The trailing non-breaking space and the collapsed range at its end put the caret
            // outside the inserted span.
            HtmlText nbsp = span.createNewTextNode("\u00a0");
            span.getParent().insertChildAfter(nbsp, span);

            return HtmlRange.endOf(nbsp).collapsed();
        }

        @NotNull
        protected String renderWorkItem() {
            IHTMLBuilder builder = (IHTMLBuilder) context.createHtmlBuilderFor().dleEditor();
            if (display == null || DISPLAY_SHORT.equals(display)) {
                workItem.renderIconAndGlobalId(builder, true, true, true);
            } else {
                // Any display other than null or "short" gets the id-title-icon form, rendered as
                // a link that opens in a new window and is allowed to wrap.
                workItem.idTitleIconRenderer(builder).withLink(true).openLinkInNewWindow(true).noWrap(false).render();
            }
            return builder.toString();
        }

        @NotNull
        protected String createId() {
            // Example: project "P1", item "WI-7", display "long" gives ID_PREFIX +
            // "P1/WI-7|display=long". Without display the "|" part is omitted.
            String id = ID_PREFIX + workItem.getProjectId() + "/" + workItem.getId();

            if (display != null) {
                id += ("|" + DISPLAY_PREFIX + display);
            }

            return id;
        }
    }

    /**
     * Set by parseParametersFromId. Later parameters never replace a work item that is already
     * set, so the first recognised one wins.
     */
    private WorkItemReference workItem;
    private String display;

    public RichTextWorkItemLink(@NotNull HtmlElement element, @NotNull RichTextNodeFactory factory) {
        super(element, factory, null);
    }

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

        FieldRichTextRenderer renderer = context.dle().getFieldRenderer();
        // For SAVE, or when no field renderer is available, only the empty span with its id is
        // written.
        if (context.getRenderTarget() == RichTextRenderTarget.SAVE || renderer == null) {
            return;
        }

        parseParametersFromId(context);
        // workItem stays null when the id has nothing after the prefix or no parameter yields a
        // reference; the span is then left empty.
        if (this.workItem != null) {
            renderer.renderWorkItemLink(span.append(), this.workItem, this.display);
        }
    }

    private void parseParametersFromId(@NotNull RichTextRenderingContext context) {
        String parameterString = this.element.getId().substring(ID_PREFIX.length());

        if (StringUtils.isEmptyTrimmed(parameterString)) {
            return;
        }

        // Each "|"-separated part is classified on its own, so the display part may come before or
        // after the work item part.
        String[] parameters = JSSharedUtil.splitStringSimple(parameterString, "|");

        for (String parameter : parameters) {
            parseParameter(parameter, context);
        }
    }

    private void parseParameter(@NotNull String parameter, @NotNull RichTextRenderingContext context) {
        // Examples: "display=long" sets display, "P1/WI-7" gives project "P1" and id "WI-7",
        // "WI-7" takes its project from the context, and anything starting with "uid" is ignored.
        if (parameter.startsWith(DISPLAY_PREFIX)) {
            this.display = parameter.substring(DISPLAY_PREFIX.length());
        // Item id may contain word 'uid' inside, so first test for it's format
        } else if (parameter.contains("/")) {
            parseWorkItemParameter(parameter);
        } else if (!parameter.startsWith("uid")) {
            // Parameters starting with 'uid' are skipped.
            String projectId = getProjectId(context);
            // A bare id needs a project from the context; without one the parameter is dropped.
            if (projectId != null && this.workItem == null) {
                this.workItem = new WorkItemReference(projectId, parameter, null, null);
            }
        }
    }

    @Nullable
    private static String getProjectId(@NotNull RichTextRenderingContext context) {
        // Prefers the project of the work item currently shown, then the project of the document,
        // else null.
        WorkItemReference workItemReference = context.dle().getCurrentWorkItemReference();
        if (workItemReference != null) {
            return workItemReference.projectId();
        } else {
            DocumentReference documentReference = context.getDocumentReference();
            if (documentReference != null) {
                return documentReference.projectId();
            }
        }

        return null;
    }

    private void parseWorkItemParameter(@NotNull String parameter) {
        // Only the first two slash-separated parts are used, as project and item id.
        String[] strings = JSSharedUtil.splitStringSimple(parameter, "/");
        if (this.workItem == null) {
            this.workItem = new WorkItemReference(strings[0], strings[1], null, null);
        }
    }

    @Override
    public void cleanUp() {
    }

}
