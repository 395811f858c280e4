/*
 * Models a comment anchor inside rich text and chooses its output per render target: nothing for
 * PDF export or print, a bare span carrying the id when saving, and an img icon otherwise, with a
 * title taken from the field renderer. The static helpers is, getCommentIdFromElementId,
 * renderIcon and createNewCommentMarker all work on the raw element id, which must begin with
 * ID_PREFIX. During render, a references collector shared through the DLE context records each
 * comment id. While that collector holds an id, a second marker with the same id is skipped. For
 * word iteration the marker yields one token wrapping itself. That token compares by comment id,
 * can be cloned, and inserts nodes right after the marker.
 */
package com.cydevia.alm.shared.rt.nodes.impl.finalnodes;

import com.cydevia.alm.shared.SharedConfigProperties;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlAttributesBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.dle.DlePersistContext;
import com.cydevia.alm.shared.dle.DleReferencesCollector;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.clipboard.RichTextPasteContext;
import com.cydevia.alm.shared.rt.nodes.RichTextElement;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.RichTextElementImpl;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Rich-text node for a comment anchor: an img or span whose id is "cydevia-comment:" followed by
 * the comment id. It renders as an icon in the editor, as a bare span on save, and not at all for
 * print or PDF export.
 */
public class RichTextCommentMarker extends RichTextElementImpl {
    /**
     * Configuration key read by isPlaceCommentsDirectly, which treats a missing value as false.
     */
    public static final String COM_CYDEVIA_PLACE_COMMENTS_DIRECTLY = "com.cydevia.placeCommentsDirectly";

    /**
     * Matches exactly the nodes accepted by is(), so tree queries over HtmlNode can pick out
     * comment markers.
     */
    public static final ModelNodeSelector SELECTOR = new ModelNodeSelector<HtmlNode>() {
        @Override
        public boolean matches(@NotNull HtmlNode node) {
            return RichTextCommentMarker.is(node);
        }
    };

    private static final String ICON = "/cydevia/ria/images/control/comment.png";
    private static final String ICON_RESOLVED = "/cydevia/ria/images/control/comment_resolved.png";
    private static final String ICON_SELECTED = "/cydevia/ria/images/control/comment_selected.gif";

    public static final String ID_PREFIX = "cydevia-comment:";

    public static final String CLASSNAME = "cydevia-dle-comment-icon";
    public static final String CLASSNAME_RESOLVED = "cydevia-dle-comment-resolved-icon";
    public static final String CLASSNAME_SIGNATURE = "cydevia-dle-comment-signature";
    public static final String CLASSNAME_SIGNATURE_RESOLVED = "cydevia-dle-comment-signature-resolved";

    /**
     * Built once from the paths returned by getIcon; renderIcon only ever chooses between these
     * two links, so rendered markers never carry the selected image.
     */
    private static final HtmlLink ICON_LINK = HtmlLinkFactory.fromEncodedRelativeUrl(getIcon(false, false));
    private static final HtmlLink ICON_RESOLVED_LINK = HtmlLinkFactory.fromEncodedRelativeUrl(getIcon(true, false));

    public RichTextCommentMarker(@NotNull HtmlElement element, @NotNull RichTextNodeFactory factory) {
        super(element, factory, null);
    }

    /**
     * Selected wins over resolved: getIcon(true, true) returns the selected image, and
     * getIcon(true, false) returns the resolved one.
     */
    public static String getIcon(boolean resolved, boolean selected) {
        return selected ? ICON_SELECTED : resolved ? ICON_RESOLVED : ICON;
    }

    /**
     * Selection forces the unresolved class names. For example, resolved with a signature and not
     * selected gives "cydevia-dle-comment-resolved-icon cydevia-dle-comment-signature-resolved",
     * while the same with selected gives "cydevia-dle-comment-icon cydevia-dle-comment-signature".
     */
    public static String getClassName(boolean resolved, boolean signature, boolean selected) {
        String className = (resolved && !selected) ? CLASSNAME_RESOLVED : CLASSNAME;
        if (signature) {
            className += " " + (resolved && !selected ? CLASSNAME_SIGNATURE_RESOLVED : CLASSNAME_SIGNATURE);
        }
        return className;
    }

    public static boolean is(@Nullable HtmlNode node) {
        // Both the tag and the prefix must match; a div whose id starts with the prefix is not
        // treated as a marker.
        if ((node != null) && (node.is().img() || node.is().span()) && node.getId().startsWith(ID_PREFIX)) {
            return true;
        }
        return false;
    }

    @Override
    public void cleanUp() {
        // Anything nested inside the marker is re-inserted into the parent directly after the
        // marker, so that text is kept. The child list is copied first, so the insertion works
        // from a fixed snapshot.
        if (getParent() != null && getChildCount() > 0) {
            int index = getParent().getIndexOfChild(this) + 1;
            StrictList<RichTextNode> childNodes = new StrictListImpl<>(getChildNodes());
            getParent().getChildNodes().addAll(index, childNodes);
        }
    }

    @Override
    public void processForPasting(@NotNull RichTextPasteContext pasteContext) {
        // A marker pasted from another document is dropped. A marker pasted within the same
        // document is kept only if no other element already holds its id.
        if (!pasteContext.isFromSameDocument()) {
            removeFromParent();
        } else {
            final String elementId = element.getId();
            // The id is cleared for the lookup so the pasted element cannot find itself, and it is
            // restored before any removal or src repair.
            element.setId(null);
            final HtmlElement existingElement = pasteContext //
                    .getEventContext() //
                    .getElementById(elementId);
            element.setId(elementId);
            if (existingElement != null) {
                removeFromParent();
            } else {
                final String src = element.getAttribute().src();
                if (HtmlUtils.isDamagedUrlString(src)) {
                    element.setAttribute("src", HtmlUtils.fixDamagedUrlString(src));
                }
            }
        }
    }

    @Override
    public void render(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        // These targets return before the collector is touched, so print and PDF output never
        // register comment ids.
        if ((context.getRenderTarget() == RichTextRenderTarget.PDF_EXPORT) ||
                (context.getRenderTarget() == RichTextRenderTarget.PRINT)) {
            return;
        }

        final DleReferencesCollector referencesCollector = context.dle().getReferencesCollector();

        // Skips a comment already rendered through this collector, and every marker while the
        // current work item counts as external.
        if (referencesCollector.getReferencedCommentsIds().contains(getCommentId()) ||
                referencesCollector.isExternalWorkItem(context.dle().getCurrentWorkItemReference())) {
            return;
        }

        // Recorded before the save/editor split, so both paths mark the id as rendered, including
        // the editor path's later early returns.
        referencesCollector.addReferencedCommentId(getCommentId());

        if (context.getRenderTarget() == RichTextRenderTarget.SAVE) {
            renderForSave(builder, context);
        } else {
            String title = null;
            boolean resolved = false;
            boolean signatureComment = false;
            final FieldRichTextRenderer renderer = context.dle().getFieldRenderer();
            final DocumentReference documentReference = context.getDocumentReference();
            // Without a renderer or a document reference, the title falls back to the element's
            // title attribute, and resolved and signature stay false.
            if (renderer != null && documentReference != null) {
                title = renderer.getDocumentCommentPlainText(documentReference, getCommentId());
                // A null plain text from the renderer leaves the marker out of the output,
                // although its id was already recorded above.
                if (title == null) {
                    return;
                }
                resolved = renderer.isDocumentCommentResolved(documentReference, getCommentId());
                signatureComment = renderer.isSignatureComment(documentReference, getCommentId());
            }

            // Resolved markers are hidden when the DLE context excludes resolved comment marks.
            if (resolved && //
                    ((context.getRenderTarget() == RichTextRenderTarget.PDF_EXPORT) ||
                            context.dle().areResolvedCommentMarksExcluded())) {
                return;
            }

            if (title == null) {
                title = element.getAttribute().title();
            }

            String titlePrefix = "";
            // When rendering an old version, each comment's resolved state is stored in the DLE
            // context. When rendering the current version, that stored state is compared with the
            // present one. For example, stored false and now true gives "<resolved text><colon
            // text> <title>", and the reverse uses the reopened text. With no stored state, no
            // prefix is added.
            if (context.dle().isOldVersionOfDocument()) {
                context.dle().setCommentStatus(getCommentId(), resolved);
            } else {
                final Boolean oldResolved = context.dle().getCommentStatus(getCommentId());
                if (oldResolved != null && oldResolved.booleanValue() != resolved) {
                    final SharedLocalization localization = context.getUiContext().localization();
                    titlePrefix = resolved
                            ? localization.getString("form.workitem.message.comment.resolved")
                            : localization.getString("form.workitem.message.comment.reopened");
                    titlePrefix += localization.getString("definition.colon") + " ";
                }
            }

            renderIcon(builder, element.getId(), titlePrefix + title, resolved, signatureComment);
        }
    }

    private void renderForSave(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        String elementId = element.getId();

        final DlePersistContext persistContext = context.dle().getPersistContext();
        // Throws IllegalArgumentException if the id lacks the prefix.
        final String commentId = getCommentIdFromElementId(elementId);
        // Not yet persisted comments have ids starting with "-"
        if (commentId.startsWith("-") && persistContext != null) {
            // A temporary id is swapped for its persistent one. If the mapping is empty or blank,
            // the marker is left out of the saved HTML. Without a persist context, the temporary
            // id is saved as it is.
            String persistentCommentId = persistContext.getPersistentCommentId(commentId);

            if (StringUtils.isEmptyTrimmed(persistentCommentId)) {
                return;
            } else {
                elementId = ID_PREFIX + persistentCommentId;
            }
        }

        // The saved form is only an empty span with the id; the icon, title and state are rebuilt
        // from the renderer at display time.
        builder.tag().span().attributes().id(elementId);
    }

    public static void renderIcon(@NotNull HtmlContentBuilder builder, @NotNull String elementId,
            @Nullable String title,
            boolean resolved,
            boolean signature) {

        // The icon is marked non-editable and cancels DLE control selection. Its class is always
        // computed with selected set to false.
        HtmlAttributesBuilder attributes = builder.tag().img().attributes();
        attributes.id(elementId) //
                .title(title) //
                .contentNotEditable() //
                .dleControlSelectCanceling();
        attributes.src(resolved
                ? ICON_RESOLVED_LINK
                : ICON_LINK);
        attributes.className(getClassName(resolved, signature, false));
    }

    @NotNull
    public static HtmlElement createNewCommentMarker(@NotNull String commentId, @NotNull HtmlElement workingDiv,
            @NotNull UiContext context, boolean signature) {
        // Overwrites workingDiv's inner HTML with the freshly rendered icon, then looks the new
        // element up by its id inside workingDiv.
        final String elementId = ID_PREFIX + commentId;
        final HtmlBuilder builder = context.createHtmlBuilderFor().dleEditor();
        final HtmlFragmentBuilder fragmentBuilder = builder.appendFragment();
        renderIcon(fragmentBuilder, elementId, null, false, signature);
        fragmentBuilder.finished();
        workingDiv.setInnerHtml(builder.toString());
        return ObjectUtils.notNull(workingDiv.findChildElementById(elementId));
    }

    @NotNull
    public String getCommentId() {
        return getCommentIdFromElementId(element.getId());
    }

    @NotNull
    public static String getCommentIdFromElementId(@NotNull String elementId) {
        // Example: "cydevia-comment:42" gives "42", and a temporary "cydevia-comment:-3" gives
        // "-3".
        if (!elementId.startsWith(ID_PREFIX)) {
            throw new IllegalArgumentException(elementId);
        }
        return elementId.substring(ID_PREFIX.length());
    }

    public RichTextCommentMarker cloneMarker() {
        // Deep-clones the element and reuses the same factory; the clone is built with no parent
        // of its own.
        return new RichTextCommentMarker(((HtmlElement) element.cloneNode(true)), this.factory);
    }

    @Override
    @NotNull
    public Iterator<RichTextToken> getWordIterator(@NotNull UiContext context) {
        // The whole marker counts as a single token in word iteration, regardless of any content
        // inside it.
        return new SingleElementTokenIterator() {
            @Override
            protected RichTextToken createToken() {
                return new RichTextCommentTokenImpl(RichTextCommentMarker.this);
            }
        };
    }

    private static class RichTextCommentTokenImpl implements RichTextCommentToken {

        private final RichTextCommentMarker comment;

        public RichTextCommentTokenImpl(@NotNull RichTextCommentMarker comment) {
            this.comment = comment;
        }

        @Override
        public boolean isEqual(@NotNull RichTextToken another) {
            // Tokens compare by comment id, not by object identity, so a token built from a cloned
            // marker equals the original.
            if (another instanceof RichTextCommentTokenImpl &&
                    ((RichTextCommentTokenImpl) another ).getComment().getCommentId().equals(getComment().getCommentId())) {
                return true;
            }
            return false;
        }

        @Override
        public void insert(@NotNull RichTextNode node) {
            // Requires the marker to be attached to a parent; the node lands immediately after the
            // marker.
            final RichTextElement parent = getComment().getParent();
            final int index = parent.getIndexOfChild(getComment()) + 1;
            parent.insertChild(index, node);
        }

        @Override
        @NotNull
        public RichTextCommentMarker getComment() {
            return comment;
        }

        @Override
        public String toString() {
            return getComment().toString();
        }

        @Override
        @NotNull
        public RichTextCommentToken cloneToken() {
            // Wraps a deep clone of the marker, so the new token is independent of the original
            // node yet still isEqual to it.
            return new RichTextCommentTokenImpl(getComment().cloneMarker());
        }
    }

    public static boolean isPlaceCommentsDirectly(@NotNull SharedConfigProperties config) {
        return config.getBoolean(COM_CYDEVIA_PLACE_COMMENTS_DIRECTLY, false);
    }
}
