/*
 * Represents an HTML ordered or unordered list as an editable rich-text part, built on the
 * cell-container behaviour of its parent class. Both public render overloads lead into one private
 * routine. That routine first cleans the model. It then emits an ol or ul tag with the original
 * id, style and numbering attributes, and renders the content inside that tag. Merging runs the
 * parent's merge and then copies the continue-numbering state from the client's element. The
 * formatting, key-handling and content-moving helpers are all bound to this part, so they act on
 * the element this part holds.
 */
package com.cydevia.alm.shared.rt.parts.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.style.TextAlign;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.RichTextMergeContext;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.actions.AlignmentActionHelper;
import com.cydevia.alm.shared.rt.actions.FormatterFactory;
import com.cydevia.alm.shared.rt.actions.FormattingAction;
import com.cydevia.alm.shared.rt.actions.GeneralFormatterFactory;
import com.cydevia.alm.shared.rt.actions.PartAlignmentAction;
import com.cydevia.alm.shared.rt.actions.list.ListContinueNumberingHelper;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.nodes.RichTextElement;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextListItem;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.PartIdGenerator;

import org.jetbrains.annotations.NotNull;

public class ListPart extends CellContainerPart {

    public ListPart(@NotNull HtmlElement e, @NotNull PartIdGenerator idGenerator, boolean editable) {
        super(e, idGenerator, editable);
    }

    /**
     * The tag is read from the element on every call, so after the element is replaced the
     * rendered tag follows the new element.
     */
    private boolean isOrdered() {
        return element.is().ol();
    }

    @Override
    public void merge(@NotNull RichTextMergeContext context, @NotNull CommonRichTextPart originalPart, @NotNull CommonRichTextPart clientPart) {
        // The parent merge runs first. The class attribute is then written only from the client's
        // element: "continue" when the client list continues numbering, otherwise null.
        super.merge(context, originalPart, clientPart);

        HtmlElement clientHtml = clientPart.getElement();
        element.setAttribute("class", ListContinueNumberingHelper.hasContinueNumbering(clientHtml) ? "continue" : null);
    }

    @Override
    public void render(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context, int lastKnownIndex) {
        // Both overloads get a tag selector from their builder and use the same private rendering
        // path.
        render (builder.tag(), context, lastKnownIndex);
    }

    @Override
    public void render(@NotNull HtmlBuilder builder, @NotNull RichTextRenderingContext renderingCtx, int lastKnownIndex) {
        render (builder.append(), renderingCtx, lastKnownIndex);
    }

    private void render(@NotNull HtmlTagSelector<HtmlTagBuilder> builder, @NotNull RichTextRenderingContext context, int lastKnownIndex) {
        // Cleanup runs before anything is emitted, so the output reflects the normalised tree, a
        // rebuilt content fragment and a non-empty id.
        cleanUp();
        HtmlTagBuilder tag = isOrdered() ? builder.ol() : builder.ul();
        tag.attributes().id(element.getId());//we must use original id

        // The last known index is written only for the editor target; other targets such as SAVE
        // never carry it.
        if (context.getRenderTarget() == RichTextRenderTarget.EDITOR) {
            tag.attributes().lastKnownIndex(lastKnownIndex);
        }

        appendStyle(tag, context.getRenderTarget());
        ListContinueNumberingHelper.assignNumbering(tag, context, element);
        // Content has to be appended before finished() is called, which closes the list tag.
        renderContent(context, tag.append());
        tag.finished();
    }

    @Override
    public String toString() {
        return new StringBuilder("ListPart: ").append(getId()).toString();
    }

    @Override
    public void cleanUp() {
        // The id is saved before the node-level cleanup and reset, then written back, so the part
        // keeps its id across cleanup. A new id is generated only if the saved one was empty.
        String id = element.getId();
        ((RichTextElement)new RichTextNodeFactory(element).createFor(element)).cleanUp();
        reset();
        element.setId(id);
        genereateIdIfEmpty();
    }

    @Override
    public void moveContentToPart(@NotNull EditablePart part, @NotNull UiContext context) {
        // Moving into itself is rejected.
        if(part == this) throw new IllegalArgumentException("part == this");

        // A fresh element of the same list kind is created. Only the classes are copied to it, not
        // the id or style, and then all children are moved under it.
        HtmlElement e = isOrdered() ? element.createNewElement().ol() : element.createNewElement().ul();
        for (String c : element.getClasses()) {
            e.addClass(c);
        }
        e.getChildNodes().addAll(element.getChildNodes().toArrayList());

        // The target receives the whole list as one cell-container node, not the individual items.
        part.append(new StrictListImpl<RichTextNode>(createRichTextCellContainer(e)));
    }

    @Override
    protected @NotNull RichTextElement getLastCell(@NotNull RichTextElement cellContainer) {
        if(cellContainer instanceof RichTextListItem) {
            return cellContainer;
        }

        RichTextNode lastChild = cellContainer.getLastChild();
        if(lastChild instanceof RichTextElement) {
            return getLastCell((RichTextElement)lastChild);
        }

        throw new IllegalStateException("Unexpected element in the list");
    }

    @NotNull
    @Override
    public FormatterFactory getFormatterFactory(@NotNull  final HtmlRange selection) {
        // Formatting ranges are limited to where the selection meets the list's full content
        // range.
        return new GeneralFormatterFactory(new ImmutableStrictList<HtmlRange>(FormattingRangesFinder.find(HtmlRange.createForNodeContents(element),selection))) {
            @NotNull
            @Override
            protected CommonRichTextPart getPartForChange() {
                return ListPart.this;
            }

            @Override
            protected boolean isInsertAllowed() {
                // Inserting is allowed only when the selection is collapsed to a caret.
                return selection.isCollapsed();
            }

            @NotNull
            @Override
            public FormattingAction alignLeft(@NotNull CommonEventContextWithParts context) {
                return alignAction(TextAlign.LEFT);
            }

            @NotNull
            @Override
            public FormattingAction alignCenter(@NotNull CommonEventContextWithParts context) {
                return alignAction(TextAlign.CENTER);
            }

            @NotNull
            @Override
            public FormattingAction alignRight(@NotNull CommonEventContextWithParts context) {
                return alignAction(TextAlign.RIGHT);
            }

            private FormattingAction alignAction(TextAlign align) {
                // All three alignments share this builder and differ only in the TextAlign value
                // applied across the list element.
                return new PartAlignmentAction(new AlignmentActionHelper(getRangesForAlignAction(), ListPart.this.getElement()), getRangesForAlignAction(), align, ListPart.this);
            }
        };
    }

    @Override
    public @NotNull PartKeyDownHandlerBase getKeyDownHandler(@NotNull AbstractEvent event, @NotNull HtmlRange selectedRange, @NotNull CommonModel model) {
        // Key handling gets the model's command stack, so the changes it makes run as commands on
        // that stack.
        return new ListPartKeyDownHandler(event.getBasicEvent(), selectedRange, this, model.getCommandStack());
    }

    @Override
    public @NotNull ReadOnlyStrictList<HtmlRange> getRangesForRemoveFormatting() {
        return new ImmutableStrictList<HtmlRange>(getContentRange());
    }
}
