/*
 * Base for parts whose model is one HTML element plus a RichTextFragment wrapping that element's
 * children. initContent sets the two together, and reset rebuilds the fragment after the element's
 * children change outside it, as in insertElementContentAtCursor. Ids are generated lazily
 * whenever they are read while empty. They are cleared on cut, copy and paste so that a new id is
 * assigned later. Merge support checks the id, the exact class and the rendered HTML, then hands
 * content-level work to the fragment.
 */
package com.cydevia.alm.shared.rt.parts.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.dle.parts.DleEditablePart;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.style.HtmlStyleEnum;
import com.cydevia.alm.shared.rpe.InlineWidgetIdGenerator;
import com.cydevia.alm.shared.rpe.parts.RpePart;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.RichTextMergeContext;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.clipboard.RichTextPasteContext;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.RichTextStyledElement;
import com.cydevia.alm.shared.rt.nodes.impl.SimpleRichTextChildNodesProxy;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextFragment;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.PartIdGenerator;
import com.cydevia.alm.shared.rt.parts.PartsChangeDetector;
import com.cydevia.alm.shared.rt.parts.SimplePart;
import com.cydevia.alm.shared.rt.parts.fnr.FindAndReplaceHelper;
import com.cydevia.alm.shared.rt.parts.fnr.FindAndReplaceHelperImpl;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class NormalPart extends RichTextPartBase implements DleEditablePart, RpePart, SimplePart {

    /**
     * The live HTML node of this part; subclasses read and render it directly.
     */
    protected HtmlElement element;

    @NotNull
    protected final PartIdGenerator idGenerator;
    /**
     * Must wrap the children of element; it is stale whenever children change directly until reset
     * is called.
     */
    protected RichTextFragment content;
    /**
     * Fixed at construction; isEditable only reports it.
     */
    private boolean editable;

    public NormalPart(@NotNull HtmlElement e, @NotNull PartIdGenerator idGenerator, boolean editable) {
        this.idGenerator = idGenerator;
        this.editable = editable;
        // Runs during construction, so an override in a subclass executes before that subclass's
        // own fields are assigned.
        initContent(e);
    }

    protected void initContent(@NotNull HtmlElement e){
        element = e;
        content = new RichTextFragment(new RichTextNodeFactory(e), new SimpleRichTextChildNodesProxy(e));
    }

    @Override
    public void reset() {
        initContent(element);
    }

    @NotNull
    public RichTextFragment getContent() {
        return content;
    }

    protected final void renderContent(@NotNull RichTextRenderingContext context, @NotNull HtmlContentBuilder builder){

        // Saved output is rendered without an inline widget id generator.
        if(context.getRenderTarget()==RichTextRenderTarget.SAVE){
            content.render(builder, context);
            return;
        }

        // For other targets, a generator keyed on this part's id is installed. The finally block
        // clears it even when rendering throws, so the next part never reuses it.
        try {
            context.setInlineWidgetIdGenerator(new InlineWidgetIdGenerator(getId()));
            content.render(builder, context);
        } finally {
            context.setInlineWidgetIdGenerator(null);
        }
    }

    @Override
    public void cleanUp() {
        // Order: the id is ensured first, then the content is cleaned, then the element's align
        // value is converted into a style.
        genereateIdIfEmpty();
        content.cleanUp();
        RichTextStyledElement.convertAlignToStyle(element);
    }

    @NotNull
    @Override
    public String getId(){
        genereateIdIfEmpty();
        return element.getId();
    }

    protected void genereateIdIfEmpty() {
        // An id is generated only when the current one is empty, so repeated getId calls return
        // the same id once one is set.
        if(element.getId().isEmpty()){
            element.setId(idGenerator.generateId());
        }
    }

    @NotNull
    @Override
    public HtmlElement getElement() {
        return element;
    }

    @Override
    public void detectChangeFromBrowserEvent(@NotNull AbstractEvent<? extends CommonEventContextWithParts> event, @Nullable HtmlRange affectedModelNodes, @NotNull PartsChangeDetector changesDetector) {
        changesDetector.partContentWasChanged(this);
    }

    @Override
    public boolean isSame(@NotNull RichTextMergeContext context, @NotNull CommonRichTextPart currentPart) {
        // Parts count as the same only when the id and exact runtime class match and both parts
        // render to equal HTML in their own contexts.
        if(!getId().equals(currentPart.getId())) return false;
        if(!getClass().equals(currentPart.getClass())) return false;

        return JSSharedUtil.areEqual(
                RichTextUtil.renderPart(context.original, this),
                RichTextUtil.renderPart(context.current, currentPart)
        );
    }

    @Override
    public boolean isOnlyContentOfWorkItemChanged(@NotNull DlePart originalPart) {
        return false;
    }

    @Override
    public boolean isMergeable(@NotNull RichTextMergeContext context, @NotNull CommonRichTextPart originalPart, @NotNull CommonRichTextPart serverPart) {
        // All three parts must share the id and the exact class. The class check is what lets the
        // NormalPart casts below succeed.
        if(!getId().equals(originalPart.getId()) || !getId().equals(serverPart.getId())) return false;
        if(!getClass().equals(originalPart.getClass()) || !getClass().equals(serverPart.getClass())) return false;

        return content.isMergeable(context, ((NormalPart)originalPart).content, ((NormalPart)serverPart).content);
    }

    @Override
    public void merge(@NotNull RichTextMergeContext context, @NotNull CommonRichTextPart originalPart, @NotNull CommonRichTextPart clientPart) {

        // Unlike isMergeable, a mismatch here throws instead of returning false.
        if(!getId().equals(originalPart.getId()) || !getId().equals(clientPart.getId())) throw new IllegalArgumentException("Ids are different");
        if(!getClass().equals(originalPart.getClass()) || !getClass().equals(clientPart.getClass())) throw new IllegalArgumentException("Invalid type of part");

        // The whole style, with all style properties, is taken from the client part before the
        // content is merged.
        element.setStyle(clientPart.getElement().getStyle().toStringImpl(EnumSet.allOf(HtmlStyleEnum.class)));
        content.merge(context, ((NormalPart)originalPart).content, ((NormalPart)clientPart).content);

    }

    @Override
    public void generateNewId(@Nullable PartIdGenerator idGenerator) {
        // Uses the given generator when one is passed, otherwise this part's own.
        if(idGenerator != null){
            element.setId(idGenerator.generateId());
        } else {
            element.setId(this.idGenerator.generateId());
        }
    }

    @Override
    public void append(@NotNull StrictList<RichTextNode> nodes) {
        // Nodes are added after the existing content children.
        content.getChildNodes().addAll(nodes);
    }

    @Override
    public void processBeforeCutCopy(boolean isCut, @NotNull CommonEventContextWithParts eventContext) {
        content.processBeforeCutCopy(isCut, eventContext);
        // The id is cleared after content processing, so the next getId call generates a fresh
        // one.
        element.setId(null);
    }

    @Override
    public boolean processForPasting(@NotNull RichTextPasteContext pasteContext) {
        // Pasted content is processed, then cleaned, and the id is cleared. The method always
        // returns true.
        content.processForPasting(pasteContext);
        content.cleanUp();
        element.setId(null);
        return true;
    }

    @NotNull
    @Override
    public HtmlRange insertElementContentAtCursor(@NotNull UiContext uiContext, @NotNull HtmlRange range, @NotNull HtmlElement contentForPaste) {
        // The nodes go straight into the DOM, so reset must rebuild the content fragment
        // afterwards.
        HtmlRange newRange = HtmlUtils.insertNodesAtCursor(range, contentForPaste.getChildNodes());
        reset();
        return newRange;
    }

    @NotNull
    @Override
    public NormalPartSelectionHelper getSelectionHelper() {
        return new NormalPartSelectionHelper(this);
    }

    @NotNull
    @Override
    public HtmlRange getContentRange() {
        return HtmlRange.createForNodeContents(element);
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    protected void appendStyle(@NotNull HtmlTagBuilder tag, @NotNull RichTextRenderTarget richTextRenderTarget) {

        // Only margin-left and text-align are emitted. When both are empty, no style attribute is
        // written.
        StringBuilder styleStringBuilder = new StringBuilder();

        element.getStyle().getMarginLeft().appendTo(styleStringBuilder);
        element.getStyle().getTextAlign().appendTo(styleStringBuilder);

        if (styleStringBuilder.length() > 0) {
            tag.attributes().style(styleStringBuilder.toString());
        }
    }

    @Override
    @NotNull
    public FindAndReplaceHelper getFindAndReplaceHelper() {
        // Find and replace works through a proxy that exposes this part's full content range.
        return new FindAndReplaceHelperImpl(new NormalPartFindAndReplaceProxy(this));
    }

    @Nullable
    @Override
    public RichTextNode findRichTextContentNode(@NotNull ModelNodeSelector<RichTextNode> selector) {
        return content.findDescendant(selector);
    }

    @Override
    public boolean isPlaceholder() {
        return false;
    }

}
