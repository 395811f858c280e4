/*
 * Maps the top-level HTML elements of a rich-text page to part objects of type P, which the
 * factory builds lazily and subclasses record through rememberPart. Lookups go through getPartFor,
 * which subclasses resolve with getPartForImpl: the part cache, then the factory, then either
 * removal of a stray element or wrapping in a new paragraph. visitPartsImpl and the sibling
 * searches walk the DOM through that same lookup, so a walk can itself restructure the page.
 * createAfter, createBefore and ensureParagraphAtTheEndImpl build PartCreator objects anchored on
 * elements, and getElementForPartAndCheck only accepts a part stored in the parts map for its own
 * element.
 */
package com.cydevia.alm.shared.rt.parts;

import com.google.gwt.core.shared.GWT;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.nodes.impl.SimpleRichTextChildNodesProxy;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextFragment;
import com.cydevia.alm.shared.rt.parts.impl.ParagraphPart;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractRichTextPageLayout<P extends CommonRichTextPart> {

    /**
     * Decides which elements are parts. A null result means the element is not a part on its own,
     * and createParagraph also uses that to stop gathering siblings.
     */
    @NotNull
    final CommonRichTextPartFactory<P> factory;
    protected final boolean isPageEditable;
    /**
     * Cache from part element to part. A part counts as owned by this layout only while it is the
     * value stored under its own element.
     */
    @NotNull
    protected final StrictMap<HtmlElement, P> parts = new StrictMapImpl<HtmlElement, P>();
    /**
     * Temporary element used for clipboard work. disposeClipboardContainer expects it to be set.
     */
    protected HtmlElement clipboardContainer;

    protected AbstractRichTextPageLayout(@NotNull final CommonRichTextPartFactory<P> factory, final boolean isPageEditable) {
        super();
        this.factory = factory;
        this.isPageEditable = isPageEditable;
    }

    /**
     * Only empties the cache and leaves the DOM untouched, so later lookups rebuild parts through
     * the factory and the old part objects fail getElementForPartAndCheck.
     */
    public void reset() {
        parts.clear();
    }

    public final boolean isPageEditable() {
        return this.isPageEditable;
    }

    @Nullable
    public abstract P getPartFor(@Nullable HtmlNode node);

    public abstract void visitParts(@Nullable P start, @Nullable P end, @NotNull PartVisitor<P> visitor);

    /**
     * Throws instead of returning null, because callers such as extractInvalidParagraphChildren
     * insert new siblings into this parent.
     */
    @NotNull
    protected HtmlElement getParent(@NotNull final CommonRichTextPart part) {
        HtmlElement p = part.getElement().getParent();
        if (p == null) {
            throw new IllegalStateException("part is not child of body");
        }
        return p;
    }

    @Nullable
    public abstract HtmlElement createClipboardContainer(@NotNull UiContext context);

    /**
     * Detaches the temporary container and clears the field. The field must be non-null when this
     * is called.
     */
    public final void disposeClipboardContainer() {
        clipboardContainer.removeFromParent();
        clipboardContainer = null;
    }

    public abstract void visitPartsInClipboardTemporaryContainer(@NotNull PartVisitor<P> visitor);

    /**
     * Resolution order: a null container wraps the node itself in a paragraph; a cached part wins;
     * then the factory is asked; then an empty or firebug-classed element is removed and yields
     * null; anything else is wrapped in a paragraph. Example: a top-level element with text
     * children that the factory rejects ends up inside a new p.
     */
    @Nullable
    protected P getPartForImpl(@NotNull final HtmlNode node, @Nullable HtmlElement partContainer) {
        if (partContainer == null) {
            return createParagraph(node);
        }
        {
            P part = this.parts.get(partContainer);
            if (part != null) {
                return part;
            }
        }
        P part = createPart(partContainer);
        if (part != null) {
            return part;
        }
        // Taking the element out of the DOM keeps later walks from meeting it again.
        if (isElementToIgnore(partContainer)) {
            partContainer.removeFromParent();
            GWT.log("Unexpected top level element: " + partContainer.getOuterHtml());
            return null;
        }
        return createParagraph(partContainer);
    }

    /**
     * An element is kept only if it is a br or has children, and its class does not contain
     * firebug. Example: an empty span is ignored, and so is a non-empty div whose class is
     * firebug-panel.
     */
    protected boolean isElementToIgnore(@NotNull HtmlElement element) {
        String className = element.getAttribute().className();
        if ((element.is().br() || element.getChildCount() != 0) && (className == null || !className.contains("firebug"))) {
            return false;
        }
        return true;
    }

    /**
     * Wraps node in a new p at its old position and pulls in up to nine following siblings. It
     * stops early at the end of the parent or at the first element the factory makes a part of. If
     * only white space is left after clean-up, the p is not reinserted and null is returned, so
     * the node and the gathered siblings leave the DOM. Without a parent, the p is only built and
     * passed to createPart.
     */
    @Nullable
    protected P createParagraph(@NotNull HtmlNode node) {
        HtmlElement exParent = node.getParent();
        int pos = -1;
        if (exParent != null) {
            // pos stays the old index. After the node is removed, each next sibling slides into
            // that slot, so getChild(pos) always reads the next candidate.
            pos = exParent.getIndexOfChild(node);
        }
        HtmlElement p = node.createNewElement().p();
        node.removeFromParent();
        p.appendChild(node);
        if (exParent != null) {
            // i runs from 1 to 9, which caps the gathered siblings at nine.
            for (int i = 1; i < 10; i++) {
                if (pos < exParent.getChildCount()) {
                    HtmlNode sibbling = exParent.getChild(pos);
                    if (sibbling.isElement() && this.factory.createFor(sibbling.asElement()) != null) {
                        break;
                    }
                    sibbling.removeFromParent();
                    p.appendChild(sibbling);
                } else {
                    break;
                }
            }
            // The gathered content is cleaned up before the white-space test, so that test sees
            // the normalised paragraph.
            new RichTextFragment(new RichTextNodeFactory(p), new SimpleRichTextChildNodesProxy(p)).cleanUp();
            if (HtmlUtils.containsOnlyWhiteSpace(p)) {
                return null;
            }
            // Inserting at pos puts the paragraph where the first wrapped node used to be.
            exParent.insertChild(pos, p);
        }
        return createPart(p);
    }

    /**
     * The factory result, null included, is passed to rememberPart, so subclasses also see
     * elements that did not become parts.
     */
    @Nullable
    protected final P createPart(@NotNull final HtmlElement container) {
        P part = this.factory.createFor(container);
        rememberPart(container, part);
        return part;
    }

    protected abstract void rememberPart(@NotNull HtmlElement container, @Nullable P part);

    /**
     * Starts at the element of start, or at the first child when start is null or is not a child
     * of parent. Start must belong to this layout, otherwise getElementForPartAndCheck throws.
     * Returns false when the visitor asks to stop or once end has been visited, and true when the
     * children run out.
     */
    protected boolean visitPartsImpl(@Nullable P start, @Nullable P end, @NotNull HtmlElement parent, @NotNull final PartVisitor<P> visitor) {
        StrictList<HtmlNode> childNodes = parent.getChildNodes();
        int i = 0;
        if (start != null) {
            HtmlElement startElement = getElementForPartAndCheck(start);
            i = parent.getIndexOfChild(startElement);
            if (i < 0) {
                i = 0;
            }
        }
        while (i < childNodes.size()) {
            HtmlNode child = childNodes.get(i);
            P part = getPartFor(child);
            if (part != null) {
                if (!visitor.visit(part)) {
                    return false;
                }
                if (part == end) {
                    return false;
                }
                i++;
            }
        }
        return true;
    }

    /**
     * Every PartCreator entry point goes through here. A part from another layout, or one whose
     * entry was dropped by remove or reset, makes it throw.
     */
    @NotNull
    public final HtmlElement getElementForPartAndCheck(@NotNull P part) {
        HtmlElement element = part.getElement();
        if (this.parts.get(element) != part) {
            throw new IllegalStateException("This part was not created by this instance: " + part + " " + part.getElement());
        }
        return element;
    }

    /**
     * Skips backwards over non-element siblings and returns the element of the first one that
     * resolves to a part. The first element sibling found is returned without a part lookup.
     */
    @Nullable
    public HtmlElement getPreviousPartElement(@NotNull final HtmlElement referencePartElement) {
        HtmlNode sibbling = referencePartElement.getPreviousSibling();
        while (sibbling != null && !sibbling.isElement()) {
            // The previous sibling is read before getPartFor, because that call may move the
            // current node into a new paragraph.
            HtmlNode previous = sibbling.getPreviousSibling();
            P part = getPartFor(sibbling);
            if (part != null) {
                return part.getElement();
            }
            sibbling = previous;
        }
        // The cast holds because the loop only stops on null or an element. A node getPartFor
        // resolved returns the element of its part instead.
        return (HtmlElement) sibbling;
    }

    /**
     * Searches forward in the same way as getPreviousPartElement. It returns null when no element
     * or part follows the reference element.
     */
    @Nullable
    public HtmlElement getNextPartElement(@NotNull final HtmlElement referencePartElement) {
        HtmlNode sibbling = referencePartElement.getNextSibling();
        while (sibbling != null && !sibbling.isElement()) {
            // The parent is read before getPartFor, so that a change of parent afterwards shows
            // the node was moved or removed.
            HtmlElement parent = sibbling.getParent();
            P part = getPartFor(sibbling);
            if (part != null) {
                return part.getElement();
            }
            // A node that yields no part is dropped with the nodes pulled into its paragraph, so
            // the search goes on after the reference element.
            sibbling = (sibbling.getParent() == parent) ? sibbling.getNextSibling() : referencePartElement.getNextSibling();
        }
        return (HtmlElement) sibbling;
    }

    @NotNull
    public abstract PartUndoHandler undoHandler();

    @Nullable
    public abstract ParagraphPart ensureParagraphAtTheEnd(@NotNull CommonCommandTransaction cmd);

    /**
     * Returns the last part if it is already a paragraph. Otherwise it creates an empty paragraph
     * after that part, or as the first part when the last node resolves to no part, and reports it
     * to cmd when cmd is given.
     */
    @NotNull
    protected final ParagraphPart ensureParagraphAtTheEndImpl(@NotNull HtmlElement partContainer, @Nullable CommonCommandTransaction cmd) {
        P lastPart = getPartFor(getLastNode(partContainer));
        if (lastPart instanceof ParagraphPart) {
            return (ParagraphPart) lastPart;
        }
        PartCreator creator = (lastPart == null ? createFirst(partContainer) : createAfter(lastPart));
        ParagraphPart paragraph = creator.lastEmptyParagraph();
        if (cmd != null) {
            cmd.partCreated(paragraph);
        }
        return paragraph;
    }

    /**
     * The default takes the container's last child. Subclasses may pick another node as the last
     * one.
     */
    @Nullable
    protected HtmlNode getLastNode(@NotNull HtmlElement partContainer) {
        return partContainer.getLastChild();
    }

    @Nullable
    public abstract P getFirstPart();

    @Nullable
    public abstract P getLastPart();

    /**
     * setAfter makes the creator insert after the element. createBefore leaves the creator's
     * default position.
     */
    @NotNull
    public PartCreator createAfter(@NotNull P part) {
        HtmlElement element = getElementForPartAndCheck(part);
        PartCreator result = createPartCreator(element);
        result.setAfter();
        return result;
    }

    @NotNull
    public PartCreator createBefore(@NotNull P part) {
        HtmlElement element = getElementForPartAndCheck(part);
        PartCreator result = createPartCreator(element);
        return result;
    }

    @NotNull
    public abstract PartCreator createFirst(@Nullable HtmlElement partContainer);

    @NotNull
    protected abstract PartCreator createPartCreator(@NotNull HtmlElement element);

    /**
     * Moves the paragraph's invalid child elements out to sibling positions right after it,
     * keeping their order. Each one gets a fresh id and is reported to cmd. Example: with the
     * paragraph at index 3 and two extracted elements, they land at 4 and 5. Each must resolve to
     * a part through getPartFor.
     */
    @NotNull
    public StrictList<P> extractInvalidParagraphChildren(@NotNull final ParagraphPart paragraph, @NotNull final CommonCommandTransaction cmd) {
        HtmlElement paragraphContainer = getParent(paragraph);
        int index = paragraphContainer.getIndexOfChild(paragraph.getElement());

        StrictList<P> newParts = new StrictListImpl<P>();
        StrictList<HtmlElement> partElements = paragraph.extractInvalidChildren();
        for (HtmlElement element : partElements) {
            index++;
            paragraphContainer.insertChild(index, element);
            P part = ObjectUtils.notNull(getPartFor(element));
            part.generateNewId(null);
            cmd.partCreated(part);
            newParts.add(part);
        }
        return newParts;
    }

    /**
     * Drops only the cache entry. The element stays in the DOM, and the old part is rejected
     * afterwards by getElementForPartAndCheck.
     */
    public final void remove(@NotNull final HtmlElement partElement) {
        this.parts.remove(partElement);
    }

    @Nullable
    public abstract HtmlElement getColumn(@NotNull HtmlNode node);

    public abstract boolean isAboveContent(@NotNull HtmlNode node);

    public abstract boolean areTheyFromSameColumn(@NotNull P part1, @NotNull P part2);

    @NotNull
    public abstract P getLastFromSameColumn(@NotNull P part);

    @NotNull
    public abstract PartFinder find();
}
