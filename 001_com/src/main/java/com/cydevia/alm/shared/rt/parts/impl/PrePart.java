/*
 * Renders a text part as an HTML pre element and supplies its editing behaviour. Both public
 * render overloads turn their builder into a tag selector and share one private render path. That
 * path cleans up the part, then writes the id, the editor-only index, the margin style and finally
 * the content. Formatting requests apply only to the part's own text inside the selection. Indent
 * and outdent reuse the normal-text actions, and alignment requests get a placeholder action.
 * Delete or backspace always acts on the whole content range.
 */
package com.cydevia.alm.shared.rt.parts.impl;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.actions.FormatterFactory;
import com.cydevia.alm.shared.rt.actions.FormattingAction;
import com.cydevia.alm.shared.rt.actions.GeneralFormatterFactory;
import com.cydevia.alm.shared.rt.actions.NormalTextIndentAction;
import com.cydevia.alm.shared.rt.actions.NormalTextOutdentAction;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.PartIdGenerator;

import org.jetbrains.annotations.NotNull;

public class PrePart extends NormalTextPart {

    public PrePart(@NotNull final HtmlElement element, @NotNull final PartIdGenerator idGenerator, final boolean editable) {
        super(element, idGenerator, editable);
    }

    /**
     * This overload only adapts the content builder: tag() yields the selector that the shared
     * private render writes the pre tag into.
     */
    @Override
    public void render(@NotNull final HtmlContentBuilder builder, @NotNull final RichTextRenderingContext context,
                       final int insertionLevel) {
        render(builder.tag(), context, insertionLevel);
    }

    /**
     * Same as the content-builder overload, except that the selector comes from append() on the
     * plain HtmlBuilder.
     */
    @Override
    public void render(@NotNull final HtmlBuilder builder, @NotNull final RichTextRenderingContext context,
                       final int insertionLevel) {
        render(builder.append(), context, insertionLevel);
    }

    private void render(@NotNull final HtmlTagSelector<HtmlTagBuilder> tagSelector,
                        @NotNull final RichTextRenderingContext context, final int insertionLevel) {
        // Runs before any markup is written, so the rendered id, style and content reflect the
        // element after clean-up.
        cleanUp();

        final HtmlTagBuilder tag = tagSelector.pre();
        tag.attributes().id(element.getId());

        // The insertion level is written as lastKnownIndex only for the editor target; other
        // targets render no index, so values such as the -1 from RichTextUtil.renderPart appear
        // only in editor output.
        if (context.getRenderTarget() == RichTextRenderTarget.EDITOR) {
            tag.attributes().lastKnownIndex(insertionLevel);
        }
        appendStyle(tag, context.getRenderTarget());

        // The content goes inside the pre tag, and finished() closes the tag afterwards, so this
        // order decides the nesting.
        renderContent(context, tag.append());

        tag.finished();
    }

    /**
     * Only the left margin is taken from the element's style, and the render target is not
     * consulted. If the margin appends nothing, no style attribute is written, rather than an
     * empty one.
     */
    @Override
    protected void appendStyle(@NotNull HtmlTagBuilder tag, @NotNull RichTextRenderTarget richTextRenderTarget) {
        StringBuilder builder = new StringBuilder();
        element.getStyle().getMarginLeft().appendTo(builder);
        if (builder.length() > 0) {
            tag.attributes().style(builder.toString());
        }
    }

    @Override
    public String toString() {
        return new StringBuilder("PrePart: ").append(getId()).toString();
    }

    @Override
    @NotNull
    public FormatterFactory getFormatterFactory(@NotNull final HtmlRange selection) {
        // Starts empty, so a selection lying wholly outside this part yields a factory with no
        // ranges to format.
        ImmutableStrictList<HtmlRange> originalSelections = new ImmutableStrictList<>();
        // Clips the selection to this element's contents, and a null result means they don't
        // overlap. For example, a selection spanning this part and the next keeps only the piece
        // inside the pre, which is then shrunk to its text.
        final HtmlRange htmlRange = selection.intersect(HtmlRange.createForNodeContents(element));
        if (htmlRange != null) {
            originalSelections = new ImmutableStrictList<>(htmlRange.shrinkBoundariesToText());
        }
        return new GeneralFormatterFactory(originalSelections) {

            // Every action this factory builds targets this part.
            @Override
            @NotNull
            protected CommonRichTextPart getPartForChange() {
                return PrePart.this;
            }

            // Inserting is allowed only when the caller's original, unclipped selection is
            // collapsed to a caret.
            @Override
            protected boolean isInsertAllowed() {
                return selection.isCollapsed();
            }

            // Indent and outdent reuse the normal-text actions over the ranges that the base
            // factory derives for indentation.
            @Override
            @NotNull
            public FormattingAction indent(@NotNull final CommonEventContextWithParts commonEventContext) {
                return new NormalTextIndentAction(getRangesForIndentAction(), getPartForChange());
            }

            @Override
            @NotNull
            public FormattingAction outdent(@NotNull final CommonEventContextWithParts commonEventContext) {
                return new NormalTextOutdentAction(getRangesForIndentAction(), getPartForChange());
            }

            // Alignment is not applied to pre text: all three alignment requests return
            // FormattingAction.FAKE instead of a real alignment action.
            @Override
            @NotNull
            public FormattingAction alignLeft(@NotNull final CommonEventContextWithParts commonEventContext) {
                return FormattingAction.FAKE;
            }

            @Override
            @NotNull
            public FormattingAction alignCenter(@NotNull final CommonEventContextWithParts commonEventContext) {
                return FormattingAction.FAKE;
            }

            @Override
            @NotNull
            public FormattingAction alignRight(@NotNull final CommonEventContextWithParts commonEventContext) {
                return FormattingAction.FAKE;
            }
        };
    }

    @Override
    @NotNull
    public PartKeyDownHandlerBase getKeyDownHandler(@NotNull final AbstractEvent event,
                                                    @NotNull final HtmlRange selectedRange, @NotNull final CommonModel model) {
        // Delete and backspace work on this part's whole content range whatever range is selected;
        // only this method is overridden, so every other key behaviour comes from the base
        // handler.
        return new PartKeyDownHandlerBase(event.getBasicEvent(), selectedRange, this, model.getCommandStack()) {
            @Override
            @NotNull
            public ReadOnlyStrictList<HtmlRange> getRangesForDeleteOrBackspace() {
                return new ImmutableStrictList<>(PrePart.this.getContentRange());
            }
        };
    }
}
