/*
 * Base rich-text element that wraps an HtmlElement. Its children are exposed as a list built on
 * first use, which wraps the HTML children through the factory, and every child edit goes through
 * that list. An allow-list of attributes decides what cleanUpAttributes keeps. A no-style-cleanup
 * flag can be inherited from the parent, so title survives clean-up and gets rendered. Rendering
 * writes the tag, then the children, then an allowed title. The paste, work-item and clean-up
 * passes walk a snapshot of the children.
 */
package com.cydevia.alm.shared.rt.nodes.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.dle.parts.impl.workitem.DleWorkItemOverwriteContext;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.ModelTreeModifier;
import com.cydevia.alm.shared.html.impl.HtmlChildNodesImpl;
import com.cydevia.alm.shared.html.impl.HtmlImplUtil;
import com.cydevia.alm.shared.rt.RichTextRendererOfIterable;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.clipboard.RichTextPasteContext;
import com.cydevia.alm.shared.rt.nodes.RichTextElement;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.CompositeWordIterator;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextToken;
import com.cydevia.alm.shared.rt.parts.impl.readonly.tof.DleTofPart;
import com.cydevia.alm.shared.util.HtmlUtils;

import java.util.Arrays;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RichTextElementImpl extends RichTextNodeImpl implements RichTextElement {
    @NotNull
    protected final RichTextNodeFactory factory;
    @NotNull
    protected final HtmlElement element;
    /**
     * Attribute names kept by cleanUpAttributes. Subclasses extend it through
     * addAllowedAttributes, and the no-style-cleanup flag adds title.
     */
    @NotNull
    protected final StrictHashSet<String> allowedAttributes;

    /**
     * Once true it stays true, because parentSet copies the parent's value only while this is
     * false.
     */
    protected boolean noStyleCleanup;

    private HtmlChildNodesImpl<HtmlNode, InternalRichTextNode> childNodes;

    public RichTextElementImpl(@NotNull HtmlElement element, @NotNull RichTextNodeFactory factory, @Nullable HtmlTag newTag) {
        super(element, newTag);
        this.element = element;
        this.factory = factory;
        this.allowedAttributes = new StrictHashSet<String>();

        // The cydevia-no-style-cleanup class keeps title through attribute cleanup and lets it be
        // rendered.
        this.noStyleCleanup = element.getClasses().contains("cydevia-no-style-cleanup");
        noStyleCleanupSet();
    }

    @Override
    protected void parentSet() {
        super.parentSet();

        // A child takes the flag from a RichTextElementImpl parent, so a nested element under a
        // cydevia-no-style-cleanup element also keeps its title.
        if (!noStyleCleanup && getParent() instanceof RichTextElementImpl) {
            noStyleCleanup = ((RichTextElementImpl) getParent()).noStyleCleanup;
        }
        noStyleCleanupSet();
    }

    private void noStyleCleanupSet() {
        if (noStyleCleanup) {
            allowedAttributes.add("title");
        }
    }

    @NotNull
    public RichTextElementImpl addAllowedAttributes(@NotNull String... attributes) {
        allowedAttributes.addAll(Arrays.asList(attributes));
        // Returns this so calls can be chained.
        return this;
    }

    @Override
    public void removeChild(@NotNull RichTextNode oldChild) {
        getChildNodes().remove(oldChild);
    }

    @Override
    @NotNull
    public RichTextNode getChild(int index) {
        return getChildNodes().get(index);
    }

    @Override
    public boolean hasChildNodes() {
        return !getChildNodes().isEmpty();
    }

    @Override
    public int getChildCount() {
        return getChildNodes().size();
    }

    @Override
    @NotNull
    public StrictList<RichTextNode> getChildNodes() {
        if (childNodes == null) {
            // Built on first use and reused afterwards. It wraps the element's HTML children
            // through SimpleRichTextChildNodesProxy and builds the rich-text nodes with the
            // factory.
            childNodes = new HtmlChildNodesImpl<HtmlNode, InternalRichTextNode>(this, factory, new SimpleRichTextChildNodesProxy(element));
        }
        @SuppressWarnings("unchecked")
        StrictList<RichTextNode> result = (StrictList<RichTextNode>) (StrictList<?>) childNodes;
        return result;
    }

    @Override
    @Nullable
    public RichTextNode getFirstChild() {
        // The raw cast back to HtmlChildNodesImpl reaches getFirstChild, which the StrictList view
        // does not declare.
        return (RichTextNode) ((HtmlChildNodesImpl) getChildNodes()).getFirstChild();
    }

    @Override
    @Nullable
    public RichTextNode getLastChild() {
        return (RichTextNode) ((HtmlChildNodesImpl) getChildNodes()).getLastChild();
    }

    @Override
    public void appendChild(@NotNull RichTextNode child) {
        getChildNodes().add(child);
    }

    @Override
    public int getIndexOfChild(@NotNull RichTextNode child) {
        return getChildNodes().indexOf(child);
    }

    @Override
    public void insertChild(int index, @NotNull RichTextNode child) {
        getChildNodes().add(index, child);
    }

    @Override
    public void insertChildAfter(@NotNull RichTextNode newChild, @NotNull RichTextNode referenceChild) {
        // Inserting at the reference index plus one puts newChild right after the reference; a
        // reference at 2 puts newChild at 3.
        insertChild(getIndexOfChild(referenceChild) + 1, newChild);
    }

    @Override
    public void insertChildBefore(@NotNull RichTextNode newChild, @NotNull RichTextNode referenceChild) {
        // Inserting at the reference's own index pushes the reference one place to the right.
        insertChild(getIndexOfChild(referenceChild), newChild);
    }

    /**
     * Replacement goes through HtmlChildNodesImpl.replace, and both nodes are cast to
     * InternalRichTextNode, so other node types fail with ClassCastException.
     */
    @Override
    public void replaceChild(@NotNull RichTextNode newChild, @NotNull RichTextNode oldChild) {
        ((HtmlChildNodesImpl) getChildNodes()).replace((InternalRichTextNode)newChild, (InternalRichTextNode)oldChild);
    }

    @Override
    public void removeChild(int index) {
        getChildNodes().remove(index);
    }

    @Override
    public boolean isOrHasDescendant(@NotNull RichTextNode child) {
        return HtmlImplUtil.isOrHasDescendant(this, child);
    }

    @Override
    public void render(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        HtmlTag tag = getTag();
        // Falls back to the raw HTML tag name when no HtmlTag is set.
        String tagName = tag != null ? tag.toString() : getHtmlNode().getTagName();
        renderContent(builder, context, builder.tag().byName(tagName));
    }

    protected void renderContent(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context,  @NotNull  HtmlTagBuilder  tagBuilder) {
        // Children render inside the tag through tagBuilder.append(), before the title attribute
        // is added.
        if (hasChildNodes()) {
            new RichTextRendererOfIterable<>(getChildNodes()).render(tagBuilder.append(), context);
        }

        // title is written only when allowed, which comes from the no-style-cleanup flag or from
        // addAllowedAttributes.
        if (allowedAttributes.contains("title")) {
            String titleValue = element.getAttribute().title();
            if (titleValue != null) {
                tagBuilder.attributes().title(titleValue);
            }
        }
    }

    protected void cleanUpAttributes() {
        // Drops every attribute whose name is not in allowedAttributes.
        element.clearAttributesExcept(allowedAttributes);
    }

    protected void cleanUpChildren() {
        // Walks a snapshot array, so a child that removes or replaces itself during cleanUp does
        // not disturb the loop.
        for (RichTextNode child : childrenToArray()) {
            child.cleanUp();
        }
    }


    @NotNull
    protected RichTextNode[] childrenToArray() {
        StrictList<RichTextNode> nodes = getChildNodes();
        return nodes.toArray(new RichTextNode[nodes.size()]);
    }

    protected void deleteSelfAndCleanChildren() {
        // The children are captured before deleteElement so they can still be cleaned after this
        // element is removed.
        RichTextNode[] children = childrenToArray();
        new ModelTreeModifier(this).deleteElement();
        for (RichTextNode child : children) {
            child.cleanUp();
        }
    }

    @Override
    @Nullable
    public RichTextNode findDescendant(@NotNull ModelNodeSelector<RichTextNode> selector) {
        return HtmlUtils.<RichTextNode> findDescendantInParent(this, selector);
    }

    @Override
    public void processForPasting(@NotNull RichTextPasteContext pasteContext) {
        // For links, a damaged href is repaired before the rest of the paste handling.
        if (element.is().a()) {
            String href = element.getAttribute().href();
            if (HtmlUtils.isDamagedUrlString(href)) {
                element.setAttribute("href", HtmlUtils.fixDamagedUrlString(href));
            }
        }
        // Elements that DleTofPart recognizes are emptied, and their children get no paste
        // processing.
        if (DleTofPart.is(element)) {
            element.setInnerHtml("");
        } else {
            processChildrenForPasting(pasteContext);
        }
    }

    @Override
    public void processForWorkItemOverwrite(@NotNull DleWorkItemOverwriteContext overwriteContext) {
        // Walks a snapshot of the children, as cleanUpChildren does, so children may change the
        // tree while the loop runs.
        for (RichTextNode node : childrenToArray()) {
            node.processForWorkItemOverwrite(overwriteContext);
        }
    }

    private void processChildrenForPasting(@NotNull RichTextPasteContext pasteContext) {
        for (RichTextNode node : childrenToArray()) {
            node.processForPasting(pasteContext);
        }
    }

    @Override
    public void processForWorkItemUnmark(@NotNull UiContext context) {
        for (RichTextNode node : childrenToArray()) {
            node.processForWorkItemUnmark(context);
        }
    }

    @Override
    @NotNull
    public Iterator<RichTextToken> getWordIterator(@NotNull UiContext context) {
        // Hands CompositeWordIterator the live child list, not a snapshot.
        return new CompositeWordIterator(context, getChildNodes());
    }

    @Override
    public boolean removeFormatting() {
        // Clears only this element's inline style, visits no children and always reports success.
        element.setStyle(null);
        return true;
    }

}
