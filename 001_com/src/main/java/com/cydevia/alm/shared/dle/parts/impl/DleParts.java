/*
 * Lays out a single-column page in which each direct child of body is a part container, while a
 * clipboard container, when present inside body, is kept out of part lookups, first and last part,
 * and normal traversal. Parts are stored in the inherited map keyed by container element, and each
 * remembered part gets the shared DlePartsDocumentProxy as its container, so removal and neighbour
 * navigation route back here. Every creator is a DlePartCreator bound to body, and every column
 * query answers body. DlePartFinder, DleUndoHandler and DleUndoStateImpl read the package-private
 * factory and body fields directly.
 */
package com.cydevia.alm.shared.dle.parts.impl;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemLayouter;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.AbstractCommonEventContextBase;
import com.cydevia.alm.shared.rt.parts.AbstractRichTextPageLayout;
import com.cydevia.alm.shared.rt.parts.EditablePartContainer;
import com.cydevia.alm.shared.rt.parts.PartUndoHandler;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.rt.parts.impl.ParagraphPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleParts extends AbstractRichTextPageLayout<DlePart> {

    /**
     * Supplies the document project id and the work item layouter and id handler helpers.
     */
    @NotNull
    final DlePartFactory factory;
    /**
     * Sole part container; its direct children are the part elements.
     */
    @NotNull
    final HtmlElement body;
    /**
     * One proxy instance is shared by all parts remembered in this layout.
     */
    @NotNull
    private final EditablePartContainer documentProxy = new DlePartsDocumentProxy(this);

    public DleParts(@NotNull DlePartFactory factory, @NotNull HtmlElement body, boolean isPageEditable) {
        super(factory, isPageEditable);
        this.factory = factory;
        this.body = body;
    }

    @Override
    @Nullable
    public DlePart getPartFor(@Nullable HtmlNode node) {
        // Null is returned for a null node, the clipboard container itself, and for body or any
        // node that contains body.
        if (node == null || node == clipboardContainer || node.isOrHasDescendant(body)) {
            return null;
        }
        // Climbs to the top-level element under body before looking up the stored part.
        HtmlElement partContainer = findPartContainerNode(node);
        return getPartForImpl(node, partContainer);
    }

    @Nullable
    private HtmlElement findPartContainerNode(@Nullable HtmlNode node) {
        if (node == null || node.is().body()) {
            return null;
        }
        HtmlElement parent = node.getParent();
        // Stops when the parent is null, body or the clipboard container, so a node inside the
        // clipboard container resolves to that container's direct child; a top node that is not an
        // element, such as a text node directly under body, yields null.
        while (parent != null && !parent.is().body() && parent != clipboardContainer) {
            node = parent;
            parent = node.getParent();
        }
        if (node instanceof HtmlElement) {
            return (HtmlElement) node;
        }
        return null;
    }

    @Override
    protected void rememberPart(@NotNull HtmlElement container, @Nullable DlePart part) {
        // Null parts are not stored and get no container.
        if (part != null) {
            parts.put(container, part);
            part.setContainer(documentProxy);
        }
    }

    @Override
    public void visitParts(@Nullable DlePart startPart, @Nullable DlePart endPart, @NotNull PartVisitor visitor) {
        visitPartsImpl(startPart, endPart, body, visitor);
    }

    @Override
    public void visitPartsInClipboardTemporaryContainer(@NotNull PartVisitor visitor) {
        // Walks the clipboard container's children with no start or end bound instead of the body.
        visitPartsImpl(null, null, clipboardContainer, visitor);
    }

    @Override
    @NotNull
    public DlePartCreator createAfter(@Nullable DlePart part) {
        // A null reference part means inserting at the start of body.
        if (part == null) {
            return createFirst(body);
        }
        return (DlePartCreator) super.createAfter(part);
    }

    @Override
    @NotNull
    public DlePartCreator createBefore(@Nullable DlePart part) {
        if (part == null) {
            return createFirst(body);
        }
        return (DlePartCreator) super.createBefore(part);
    }

    @Override
    @NotNull
    public DlePartCreator createFirst(@Nullable HtmlElement partContainer) {
        // Only body, or null meaning body, is accepted; any other container throws.
        if (partContainer == null) {
            partContainer = body;
        } else if (partContainer != body) {
            throw new IllegalArgumentException("Invalid part container. It should be body.");
        }
        // A null reference element places the creator at the start of body.
        return new DlePartCreator(this, body, null);
    }

    @NotNull
    @Override
    protected DlePartCreator createPartCreator(@Nullable HtmlElement element) {
        return new DlePartCreator(this, body, element);
    }

    @NotNull
    @Override
    public PartUndoHandler undoHandler() {
        // A new handler is built on each call with the factory's current project id.
        return new DleUndoHandler(this, factory.getDocumentProjectId());
    }

    @Nullable
    @Override
    public DlePart getLastPart() {
        return getPartFor(getLastNode(body));
    }

    @Nullable
    @Override
    public DlePart getFirstPart() {
        return getPartFor(getFirstChild());
    }

    @NotNull
    WorkItemLayouter createWorkItemLayouterForNewWorkItem(@NotNull HtmlElement element, int layout) {
        return factory.createWorkItemLayouterForNewWorkItem(element, layout);
    }

    @NotNull
    DocumentWorkItemElementIdHandler createWorkItemIdHandler(@NotNull HtmlElement element) {
        return factory.createWorkItemIdHandler(element);
    }

    @Override
    @Nullable
    public HtmlElement createClipboardContainer(@NotNull UiContext context) {
        // A second call while a clipboard container exists logs and returns null, leaving the
        // existing container in place.
        if (clipboardContainer != null) {
            GWT.log("clipboardTemporaryContainer != null");
            return null;
        }
        clipboardContainer = AbstractCommonEventContextBase.createClipboardContainer(body);
        if (context.browserType().isChrome()) {
            /*
             * Chrome only: give the clipboard container a fixed width.
             */
            clipboardContainer.setStyle("width:754px;");
        }
        return clipboardContainer;
    }

    @Nullable
    @Override
    public ParagraphPart ensureParagraphAtTheEnd(@NotNull CommonCommandTransaction transaction) {
        // On a non-editable page no paragraph is appended and null is returned.
        if (isPageEditable()) {
            return ensureParagraphAtTheEndImpl(body, transaction);
        }
        return null;
    }

    @Nullable
    @Override
    protected HtmlNode getLastNode(@NotNull HtmlElement partContainer) {
        // The partContainer argument is ignored and body is always used. With children [p1, p2,
        // clipboard] the count is 3 and index 1, p2, is returned; with only the clipboard
        // container, null.
        HtmlNode lastChild = body.getLastChild();
        if (isClipboardContainer(lastChild)) {
            int childCount = body.getChildCount();
            if (childCount > 1) {
                lastChild = body.getChild(childCount - 2);
            } else {
                lastChild = null;
            }
        }
        return lastChild;
    }

    @Nullable
    private HtmlNode getFirstChild() {
        HtmlNode firstChild = body.getFirstChild();
        if (isClipboardContainer(firstChild)) {
            /*
             * The clipboard container is not a part.
             */
            firstChild = null;
        }
        return firstChild;
    }

    private boolean isClipboardContainer(@Nullable HtmlNode child) {
        return (child != null && child == clipboardContainer);
    }

    @NotNull
    @Override
    public DlePartFinder find() {
        // A new finder is created on each call; it holds only a reference to this layout.
        return new DlePartFinder(this);
    }

    @NotNull
    StrictMap<HtmlElement, DlePart> getParts() {
        return parts;
    }

    @Nullable
    HtmlElement getClipboardContainer() {
        return clipboardContainer;
    }

    @Override
    public boolean isAboveContent(@NotNull HtmlNode container) {
        // Only the body counts as above the content.
        return container.is().body();
    }

    @Nullable
    @Override
    public HtmlElement getColumn(@NotNull HtmlNode node) {
        // The layout has a single column, so every node maps to body and any two parts share a
        // column.
        return body;
    }

    @Override
    public boolean areTheyFromSameColumn(@NotNull DlePart part1, @NotNull DlePart part2) {
        return true;
    }

    @NotNull
    @Override
    public DlePart getLastFromSameColumn(@NotNull DlePart referencePart) {
        // Falls back to referencePart when the body has no last part.
        DlePart result = getLastPart();
        if (result == null) {
            result = referencePart;
        }
        return result;
    }
}
