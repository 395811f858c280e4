/*
 * Heading part (h1 to h6) of the editor model, wrapping a live HtmlElement and a RichTextFragment
 * built over that element's children. Whenever the element's DOM is changed directly, as in
 * cleanUp, paste and cursor insertion, reset rebuilds the fragment so content matches the element
 * again. The id is created lazily through the PartIdGenerator whenever it is empty. Rendering
 * first cleans the element up, then writes the heading tag with its id, an optional outline-number
 * prefix and the content. Merge checks compare the id and the exact class before they touch
 * content.
 */
package com.cydevia.alm.shared.rpe.parts.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodeSelectorTagAndId;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.style.HtmlStyleEnum;
import com.cydevia.alm.shared.rpe.parts.RpePart;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.RichTextMergeContext;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.actions.FormatterFactory;
import com.cydevia.alm.shared.rt.clipboard.RichTextPasteContext;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.SimpleRichTextChildNodesProxy;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextFragment;
import com.cydevia.alm.shared.rt.parts.CommonHeadingPart;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.EditablePartSelectionHelper;
import com.cydevia.alm.shared.rt.parts.PartIdGenerator;
import com.cydevia.alm.shared.rt.parts.PartsChangeDetector;
import com.cydevia.alm.shared.rt.parts.SimplePart;
import com.cydevia.alm.shared.rt.parts.fnr.FindAndReplaceHelper;
import com.cydevia.alm.shared.rt.parts.impl.ParagraphPartKeyDownHandler;
import com.cydevia.alm.shared.rt.parts.impl.PartKeyDownHandlerBase;
import com.cydevia.alm.shared.rt.parts.impl.RichTextPartBase;
import com.cydevia.alm.shared.rt.parts.impl.RichTextUtil;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpeHeadingPart extends RichTextPartBase implements RpePart, SimplePart, CommonHeadingPart {
    /**
     * Assigned only in initContent, always together with content, so the two stay a matching pair.
     */
    private HtmlElement element;
    @NotNull
    private final PartIdGenerator idGenerator;
    /**
     * Views the element's child nodes through a proxy; after any direct DOM change, reset must
     * rebuild it.
     */
    private RichTextFragment content;
    @Nullable
    private String outlineNumber;

    public RpeHeadingPart(@NotNull HtmlElement element, @NotNull PartIdGenerator idGenerator) {
        this.idGenerator = idGenerator;
        initContent(element);
    }

    protected void initContent(@NotNull HtmlElement element) {
        this.element = element;
        this.content = new RichTextFragment(new RichTextNodeFactory(element), new SimpleRichTextChildNodesProxy(element));
    }

    @Override
    public void reset() {
        initContent(element);
    }

    @NotNull
    public String getCompleteLabel() {
        // Example: outline number "2.1" and inner text "Scope" give "2.1 Scope"; with a null
        // number the result is just "Scope".
        return ((outlineNumber!=null) ? outlineNumber+" " : "")+getLabel();
    }

    @NotNull
    public String getLabel() {
        return this.element.getInnerText();
    }

    @Override
    public void render(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context, int index) {
        // Both public render overloads funnel into the private one; this one takes the tag
        // selector from the content builder's tag().
        render(builder.tag(), context, index);

    }

    @Override
    public void render(@NotNull HtmlBuilder builder, @NotNull RichTextRenderingContext context, int index) {
        render(builder.append(), context, index);
    }

    private void render(@NotNull HtmlTagSelector<HtmlTagBuilder> tagSelector, @NotNull RichTextRenderingContext context, int index) {
        // Render is not free of side effects: cleanUp may assign an id, rewrites the inner text
        // and rebuilds content.
        this.cleanUp();

        HtmlTagBuilder tag = this.createElement(tagSelector);
        tag.attributes().id(element.getId());
        if (context.getRenderTarget() == RichTextRenderTarget.EDITOR) {
            tag.attributes().lastKnownIndex(index);
        }
        // The outline number is written as plain text before the content only for targets other
        // than EDITOR and SAVE, so neither the editor DOM nor saved HTML contains it.
        if (context.getRenderTarget() != RichTextRenderTarget.EDITOR && context.getRenderTarget() != RichTextRenderTarget.SAVE && outlineNumber != null) {
            tag.append().text(outlineNumber + " ");
        }

        // For PDF output, an empty heading gets one br plus one more per br child instead of its
        // content. Other targets render the content as usual.
        if (HtmlUtils.isEmptyOrOnlyWhitespaceNode(element)) {
            if (context.getRenderTarget().isPdf()) {
                tag.append().tag().br();
                for (HtmlNode child : this.element.getChildNodes()) {
                    if (child.is().br()) {
                        tag.append().tag().br();
                    }
                }
            } else {
                this.content.render(tag.append(), context);
            }
        } else {
            this.content.render(tag.append(), context);
        }
        
        tag.finished();
    }

    @Override
    public void generateNewId(@Nullable PartIdGenerator idGenerator) {
        // An explicitly passed generator wins; otherwise the part's own generator supplies the id.
        if (idGenerator != null) {
            element.setId(idGenerator.generateId());
        } else {
            element.setId(this.idGenerator.generateId());
        }
    }
    
    @Override
    public void cleanUp() {
        genereateIdIfEmpty();
        // Replacing the inner text with itself flattens any inline markup in the heading to plain
        // text.
        String cleanedContent = element.getInnerText();
        if (cleanedContent.trim().isEmpty()) {
            // A blank heading is filled with two zero-width spaces (U+200B), so the element keeps
            // text content.
            cleanedContent = "\u200b"+ "\u200b";
        }

        element.setInnerText(cleanedContent);
        
        // Needed because the old fragment still points at child nodes that setInnerText replaced.
        this.reset();
    }
    
    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public boolean isSame(@NotNull RichTextMergeContext context, @NotNull CommonRichTextPart currentPart) {
        // Same means the same id, the exact same runtime class, and equal HTML when this part is
        // rendered in the original context and the other part in the current context.
        if (!this.getId().equals(currentPart.getId())) {
            return false;
        }
        if (!this.getClass().equals(currentPart.getClass())) {
            return false;
        }
        return JSSharedUtil.areEqual(RichTextUtil.renderPart(context.original, this), RichTextUtil.renderPart(context.current, currentPart));
    }
    
    @Override
    public boolean isMergeable(@NotNull RichTextMergeContext context, @NotNull CommonRichTextPart originalPart,
        @NotNull CommonRichTextPart serverPart) {
        if (!this.getId().equals(originalPart.getId()) || !this.getId().equals(serverPart.getId())) {
            return false;
        }
        if (!this.getClass().equals(originalPart.getClass()) || !this.getClass().equals(serverPart.getClass())) {
            return false;
        }
        // The casts hold because the exact class was checked just above.
        return this.content.isMergeable(context, ((RpeHeadingPart)originalPart).content, ((RpeHeadingPart)serverPart).content);
    }

    @Override
    public void merge(@NotNull RichTextMergeContext context, @NotNull CommonRichTextPart originalPart,
        @NotNull CommonRichTextPart clientPart) {
        if (!this.getId().equals(originalPart.getId()) || !this.getId().equals(clientPart.getId())) {
            throw new IllegalArgumentException("Ids are different");
        }
        if (!this.getClass().equals(originalPart.getClass()) || !this.getClass().equals(clientPart.getClass())) {
            throw new IllegalArgumentException("Invalid type of part");
        }

        // The client's style wins outright, serialized with every style property, before the
        // contents are merged.
        this.element.setStyle(clientPart.getElement().getStyle().toStringImpl(EnumSet.allOf(HtmlStyleEnum.class)));
        this.content.merge(context, ((RpeHeadingPart)originalPart).content, ((RpeHeadingPart)clientPart).content);
    }

    @NotNull
    @Override
    public FormatterFactory getFormatterFactory(@NotNull HtmlRange selection) {
        // Headings offer no real formatting, so a fake formatter factory is returned.
        return FormatterFactory.FAKE;
    }

    @NotNull
    @Override
    public FindAndReplaceHelper getFindAndReplaceHelper() {
        throw new UnsupportedOperationException();
    }

    @Override
    public <C extends CommonEventContextWithParts> boolean processForPasting(@NotNull RichTextPasteContext<C> pasteContext) {
        // The outline span is removed first, and content is rebuilt before paste processing so the
        // fragment no longer sees that span.
        this.removeOutlineSpan();
        this.reset();
        this.content.processForPasting(pasteContext);
        this.content.cleanUp();
        // The id is cleared so the pasted heading does not carry the id of the part it was copied
        // from.
        this.element.setId(null);
        
        return true;
    }

    private void removeOutlineSpan() {
        HtmlNode node = this.element.findDescendant(new HtmlNodeSelectorTagAndId(HtmlTag.span, "cydevia_editor_field=outlineNumber"));
        // The guard keeps the heading element itself from being removed if the selector matches
        // it.
        if (node != null && node != this.element) {
            node.removeFromParent();
        }
    }

    @Override
    public void detectChangeFromBrowserEvent(@NotNull AbstractEvent<? extends CommonEventContextWithParts> event, @Nullable HtmlRange range, @NotNull PartsChangeDetector changesDetector) {
        // Any browser event is reported as a content change, without checking what actually
        // changed.
        changesDetector.partContentWasChanged(this);
    }

    @NotNull
    @Override
    public String getId() {
        // Reading the id can assign one, so this getter may change the element.
        this.genereateIdIfEmpty();
        return this.element.getId();
    }

    private void genereateIdIfEmpty() {
        if (this.element.getId().isEmpty()) {
            this.element.setId(idGenerator.generateId());
        }
    }
    
    @NotNull
    @Override
    public HtmlElement getElement() {
        return element;
    }

    @Override
    public void moveContentToPart(@NotNull EditablePart part, @NotNull UiContext context) {
        // Nodes are copied into a new list before they are appended to the target part; they are
        // not removed from this part here.
        if (part == this) {
            throw new IllegalArgumentException("part == this");
        }

        part.append(new StrictListImpl<RichTextNode>(this.content.getChildNodes()));
    }

    @Override
    public void append(@NotNull StrictList<RichTextNode> nodes) {
        this.content.getChildNodes().addAll(nodes);
    }

    @NotNull
    @Override
    public HtmlRange insertElementContentAtCursor(@NotNull UiContext uiContext, @NotNull HtmlRange range, @NotNull HtmlElement element) {
        // Only the children of the given element are inserted, not the element itself. The reset
        // afterwards rebuilds content over the changed DOM.
        HtmlRange newRange = HtmlUtils.insertNodesAtCursor(range, element.getChildNodes());
        this.reset();
        return newRange;
    }

    @NotNull
    @Override
    public EditablePartSelectionHelper getSelectionHelper() {
        return new RpeHeadingSelectionHelper(this);
    }

    @NotNull
    @Override
    public ReadOnlyStrictList<HtmlRange> getRangesForRemoveFormatting() {
        // Remove-formatting never applies to headings, so no ranges are returned.
        return ImmutableStrictList.EMPTY;
    }

    private HtmlTagBuilder createElement(@NotNull HtmlTagSelector<HtmlTagBuilder> selector) {
        // Any tag other than h1 to h5 is rendered as h6.
        switch (this.element.getTag()) {
            case h1:
                return selector.h1();
            case h2:
                return selector.h2();
            case h3:
                return selector.h3();
            case h4:
                return selector.h4();
            case h5:
                return selector.h5();
            default:
                return selector.h6();
        }
    }

    @NotNull
    @Override
    public HtmlRange getContentRange() {
        return HtmlRange.createForNodeContents(this.element);
    }
    
    @Override
    public int getHeadingLevel() {
        // Uses the same mapping as createElement: h1 to h5 give 1 to 5, and every other tag gives
        // 6.
        switch (this.element.getTag()) {
            case h1:
                return 1;
            case h2:
                return 2;
            case h3:
                return 3;
            case h4:
                return 4;
            case h5:
                return 5;
            default:
                return 6;
        }
    }
    
    @Override
    public boolean isTitle() {
        // Only a level-1 heading counts as a title.
        if(getHeadingLevel() == 1) {
            return true;
        }
        return false;
    }

    @NotNull
    @Override
    public PartKeyDownHandlerBase getKeyDownHandler(@NotNull AbstractEvent event, @NotNull HtmlRange selectedRange,
            @NotNull CommonModel model) {
        // Key handling is shared with paragraphs and records its changes on the model's command
        // stack.
        return new ParagraphPartKeyDownHandler(event.getBasicEvent(), selectedRange, this,
            model.getCommandStack());
    }

    @Override
    public void setOutlineNumberValue(@Nullable String newValue) {
        outlineNumber = newValue;
    }

    @Nullable
    public String getTocLabel() {
        throw new UnsupportedOperationException();
    }

    @Nullable
    @Override
    public RichTextNode findRichTextContentNode(@NotNull ModelNodeSelector<RichTextNode> selector) {
        // The search runs inside the content fragment only, not over the element's own tag.
        return this.content.findDescendant(selector);
    }
}
