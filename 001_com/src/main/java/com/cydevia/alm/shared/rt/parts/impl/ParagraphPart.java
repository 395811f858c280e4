/*
 * Represents one paragraph element of rich text as an editable part. It renders the element as a p
 * tag whose attributes and content depend on the render target, merges the keep-next flag from a
 * client copy, and supplies the formatter factory and key handler that act on this paragraph. A
 * paragraph flagged by markAsLastEmpty, sitting last among several siblings and holding only
 * zero-width spaces, is left out of saved output and re-flagged in the editor. Except for that
 * flagged case, rendering calls cleanUp first, so rendering can change the element itself.
 */
package com.cydevia.alm.shared.rt.parts.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.style.HtmlStyleEnum;
import com.cydevia.alm.shared.html.style.TextAlign;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.RichTextMergeContext;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.actions.AlignmentActionHelper;
import com.cydevia.alm.shared.rt.actions.FormatterFactory;
import com.cydevia.alm.shared.rt.actions.FormattingAction;
import com.cydevia.alm.shared.rt.actions.GeneralFormatterFactory;
import com.cydevia.alm.shared.rt.actions.NormalTextIndentAction;
import com.cydevia.alm.shared.rt.actions.NormalTextOutdentAction;
import com.cydevia.alm.shared.rt.actions.PartAlignmentAction;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextCommentMarker;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.PartIdGenerator;
import com.cydevia.alm.shared.util.HtmlUtils;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

public class ParagraphPart extends NormalTextPart {
    public static final EnumSet<HtmlStyleEnum> ALLOWED_STYLES = EnumSet.of(HtmlStyleEnum.TEXT_ALIGN, HtmlStyleEnum.MARGIN_LEFT);
    /**
     * Attribute that render writes as "true" only when the stored value parses as true; merge
     * copies it from a client part whatever its value.
     */
    public static final String ATTR_KEEP_NEXT = "data-keep-next";
    /**
     * Written by markAsLastEmpty; isReallyEmptyLastParagraph checks only that it is present, not
     * its value.
     */
    public static final String ATTR_LAST_EMPTY = "data-last-empty";

    public ParagraphPart(@NotNull HtmlElement paragraph, @NotNull PartIdGenerator idGenerator, boolean isEditable) {
        super(paragraph, idGenerator, isEditable);
    }

    @Override
    public void render(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context, int knownIndex) {
        render(builder.tag(), context, knownIndex);
    }

    @Override
    public void render(@NotNull final HtmlBuilder builder, @NotNull RichTextRenderingContext context, int knownIndex) {
        render(builder.append(), context, knownIndex);
    }

    /**
     * Both public render overloads end here, differing only in how the tag selector is obtained.
     * For SAVE, a really empty last paragraph produces no output at all; for EDITOR, the flag is
     * written back onto the tag so it survives the round trip.
     */
    private void render(@NotNull final HtmlTagSelector<HtmlTagBuilder> tagSelector, @NotNull RichTextRenderingContext context, int knownIndex) {
        if (context.getRenderTarget() == RichTextRenderTarget.SAVE && isReallyEmptyLastParagraph()) {
            return;
        }

        final HtmlTagBuilder tag = tagSelector.p();

        if (context.getRenderTarget() == RichTextRenderTarget.EDITOR && isReallyEmptyLastParagraph()) {
            tag.attributes().byName(ATTR_LAST_EMPTY, "true");
        } else {
            // cleanUp is skipped for the flagged paragraph, so its zero-width-space content is not
            // normalised away before it reaches the editor.
            cleanUp();
        }
        tag.attributes().id(element.getId());
        if (context.getRenderTarget() == RichTextRenderTarget.EDITOR) {
            // The known index is needed only by the editor, so other targets omit it.
            tag.attributes().lastKnownIndex(knownIndex);
        }

        appendStyle(tag, context.getRenderTarget());
        appendKeepNext(tag);
        appendClass(tag);

        // An empty or whitespace-only paragraph would otherwise collapse. In the editor, a part
        // with no rich-text children gets two zero-width spaces because plain whitespace can be
        // trimmed. For PDF without comment markers, one br is written plus one per br child: a
        // paragraph holding two br tags renders three. Any other case renders the content
        // normally, which keeps comment markers.
        if (HtmlUtils.isEmptyOrOnlyWhitespaceNode(element)) {
            if (content.getChildCount() == 0 && context.getRenderTarget() == RichTextRenderTarget.EDITOR) { // as whitespace can be trimmed
                tag.append().text("\u200b\u200b");
            } else if (context.getRenderTarget().isPdf() && !containsComments()) {
                tag.append().tag().br();
                for (HtmlNode child : element.getChildNodes()) {
                    if (child.is().br()) {
                        // the paragraph can contain several brs
                        tag.append().tag().br();
                    }
                }
            } else {
                renderContent(context, tag.append());
            }
        } else {
            renderContent(context, tag.append());
        }

        tag.finished();
    }

    /**
     * Looks only at the direct children of the content, so a marker nested deeper is not found.
     */
    private boolean containsComments() {
        StrictList<RichTextNode> childNodes = content.getChildNodes();
        for (RichTextNode child : childNodes) {
            if (child instanceof RichTextCommentMarker) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the flag is present, the element has a parent, the parent has more than one
     * child, this element is that parent's last child, and its content is only zero-width spaces.
     * A flagged paragraph that is its parent's only child therefore returns false.
     */
    private boolean isReallyEmptyLastParagraph() {
        if (element.getAttribute().byName(ATTR_LAST_EMPTY) == null) {
            return false;
        }
        HtmlElement parent = element.getParent();
        if (parent == null) {
            return false;
        }
        if (parent.getChildCount() > 1 && parent.getLastChild() == element) {
            return isOnlyIgnoredWhiteSpaces(element);
        } else {
            return false; // only the last child with some other siblings is treated as potentially empty
        }
    }

    /**
     * Recurses into span children and checks text nodes for zero-width spaces only. Any other node
     * kind, such as a br, is skipped and does not make the result false; an element with no
     * children returns true.
     */
    private static boolean isOnlyIgnoredWhiteSpaces(@NotNull final HtmlElement div) {
        for (HtmlNode child : div.getChildNodes()) {
            if (child.is().span()) {
                if (!isOnlyIgnoredWhiteSpaces(child.asElement())) {
                    return false;
                }
            } else if (child.isText()) {
                final String source = child.asText().getData();
                if (!HtmlUtils.isZeroWidthSpacesOnly(source)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void merge(@NotNull RichTextMergeContext context, @NotNull CommonRichTextPart originalPart, @NotNull CommonRichTextPart clientPart) {
        super.merge(context, originalPart, clientPart);

        // Keep-next can only be added here, never removed: a client part without the attribute
        // leaves the existing value unchanged.
        if (clientPart.getElement().getAttribute().byName(ATTR_KEEP_NEXT) != null) {
            element.setAttribute(ATTR_KEEP_NEXT, "true");
        }
    }

    private void appendKeepNext(@NotNull final HtmlTagBuilder tag) {
        String keepNext = element.getAttribute().byName(ATTR_KEEP_NEXT);
        // parseBoolean treats null and any string other than a case-insensitive "true" as false,
        // so no attribute is written for them.
        if (Boolean.parseBoolean(keepNext)) {
            tag.attributes().byName(ATTR_KEEP_NEXT, "true");
        }
    }

    protected void appendClass(@NotNull HtmlTagBuilder tag) {
        tag.attributes().className(element.getAttribute().className());
    }

    @Override
    public String toString() {
        return new StringBuilder("ParagraphPart: ").append(getId()).toString();
    }

    @NotNull
    public ParagraphPartAlignHelper getAlignHelper() {
        return new ParagraphPartAlignHelper(element);
    }

    @Override
    @NotNull
    public FormatterFactory getFormatterFactory(@NotNull final HtmlRange selection) {
        // If the selection does not overlap this paragraph, the factory gets an empty range list;
        // otherwise it gets one range, the overlap narrowed to text boundaries.
        ImmutableStrictList<HtmlRange> ranges = new ImmutableStrictList<HtmlRange>();
        final HtmlRange selectionInsideTheParagraph = selection.intersect(HtmlRange.createForNodeContents(element));
        if (selectionInsideTheParagraph != null) {
            ranges = new ImmutableStrictList<HtmlRange>(selectionInsideTheParagraph.shrinkBoundariesToText());
        }

        return new GeneralFormatterFactory(ranges) {
            @Override
            @NotNull
            protected CommonRichTextPart getPartForChange() {
                return ParagraphPart.this;
            }

            @Override
            protected boolean isInsertAllowed() {
                // Uses the original selection, not the clipped one, so insertion is allowed only
                // for a collapsed caret.
                return selection.isCollapsed();
            }

            @Override
            @NotNull
            public FormattingAction indent(@NotNull CommonEventContextWithParts context) {
                return new NormalTextIndentAction(getRangesForIndentAction(), getPartForChange());
            }

            @Override
            @NotNull
            public FormattingAction outdent(@NotNull CommonEventContextWithParts context) {
                return new NormalTextOutdentAction(getRangesForIndentAction(), getPartForChange());
            }

            @Override
            @NotNull
            public FormattingAction alignLeft(@NotNull CommonEventContextWithParts context) {
                return alignAction(TextAlign.LEFT);
            }

            @Override
            @NotNull
            public FormattingAction alignCenter(@NotNull CommonEventContextWithParts context) {
                return alignAction(TextAlign.CENTER);
            }

            @Override
            @NotNull
            public FormattingAction alignRight(@NotNull CommonEventContextWithParts context) {
                return alignAction(TextAlign.RIGHT);
            }

            @NotNull
            private FormattingAction alignAction(TextAlign align) {
                // All three alignment buttons end here. The ranges are fetched twice: once for the
                // helper bound to this element and once for the action itself.
                return new PartAlignmentAction(new AlignmentActionHelper(getRangesForAlignAction(), ParagraphPart.this.getElement()), getRangesForAlignAction(), align, ParagraphPart.this);
            }
        };
    }

    @Override
    @NotNull
    public PartKeyDownHandlerBase getKeyDownHandler(@NotNull AbstractEvent event, @NotNull HtmlRange selectedRange, @NotNull CommonModel model) {
        // The handler takes the model's command stack, so each key edit becomes an undoable
        // command.
        return new ParagraphPartKeyDownHandler(event.getBasicEvent(), selectedRange, this, model.getCommandStack());
    }

    @NotNull
    public StrictList<HtmlElement> extractInvalidChildren() {
        // reset runs after extraction so the part's state matches the changed element; cleanUp
        // runs only when something was actually removed.
        StrictList<HtmlElement> extractedElements = new InvalidParagraphChildrenExtractor(element).extract();
        reset();
        if (!extractedElements.isEmpty()) {
            cleanUp();
        }
        return extractedElements;
    }

    @Override
    @NotNull
    public String getPartHtmlForSave(@NotNull UiContext uiContext) {
        // For Firefox, a deep clone is saved so the live element is untouched. The last leaf of
        // its subtree is removed only if it is a br, despite the variable name.
        if (uiContext.browserType().isFF()) {
            HtmlElement cloned = (HtmlElement) element.cloneNode(true);
            HtmlNode lastNonBr = HtmlUtils.getLastChildInSubtree(cloned, HtmlUtils.getDefaultLeafSelector());
            if (lastNonBr.is().br()) {
                lastNonBr.removeFromParent();
            }
            return cloned.getOuterHtml();
        } else {
            return super.getPartHtmlForSave(uiContext);
        }
    }

    @NotNull
    public ParagraphPart markAsLastEmpty() {
        getElement().setAttribute(ATTR_LAST_EMPTY, "true");
        return this;
    }
}
