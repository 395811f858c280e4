/*
 * Adds to the base an editor selection over a page layout of parts. The selection is computed
 * lazily in getSelection from the browser event's range, through RichTextRangesFixer and
 * RichTextSelectionFactory. When the computed range differs from what the browser has,
 * selectionFixed is set so that finish writes it back. setHtmlRange replaces the selection and
 * marks it changed. propagateSelection, called from the base, writes the cached selection into the
 * browser with adjustments: IE8 scroll preservation, zero-width spaces around inline macros, and
 * Chrome body-level range shrinking. The remaining methods forward part traversal, clipboard
 * container handling and cursor placement to the parts layout.
 */
package com.cydevia.alm.shared.rt;

import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.core.shared.GWT;
import com.cydevia.alm.client.html.ClientHtmlElement;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonSelectionState;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextImage;
import com.cydevia.alm.shared.rt.parts.AbstractRichTextPageLayout;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.parts.impl.ParagraphPart;
import com.cydevia.alm.shared.rt.parts.impl.fields.WorkItemIconContainer;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.RichTextSelectionFactory;
import com.cydevia.alm.shared.rt.selection.impl.EmptySelection;
import com.cydevia.alm.shared.rt.selection.impl.HtmlScrollState;
import com.cydevia.alm.shared.rt.selection.impl.HtmlSelectionStateImpl;
import com.cydevia.alm.shared.rt.selection.impl.RichTextSelectionBase;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.input.HtmlEventContext;
import com.cydevia.alm.shared.widget.input.HtmlNodeReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract public class AbstractCommonEventContextWithParts<C extends CommonEventContextWithParts, P extends CommonRichTextPart, PS extends AbstractRichTextPageLayout> 
            extends AbstractCommonEventContextBase<C>  implements CommonEventContextWithParts<C, P, PS> {

    @NotNull
    protected final PS parts;
    private CommonSelectionWithParts selection;
    
    /**
     * Passed unchanged to every RichTextSelectionFactory.createFor call.
     */
    private boolean withoutSelectionFix;
    
    /**
     * Wraps a reference from the HTML context. get casts the given context to this class and
     * resolves through its htmlEventContext, so it only works with contexts of this class.
     */
    private static class Reference<T extends HtmlNode, C extends CommonEventContextWithParts> implements HtmlNodeReference<T, C> {

        private HtmlNodeReference<T, HtmlEventContext> reference;

        public Reference(@NotNull final AbstractCommonEventContextWithParts abstractContext, @NotNull final T node) {
            super();
            reference = abstractContext.htmlEventContext.getNodeReference(node);
        }

        @Override
        @Nullable
        public T get(@NotNull C context) {
            AbstractCommonEventContextWithParts abstractContext = (AbstractCommonEventContextWithParts) context;
            return reference.get(abstractContext.htmlEventContext);
        }

    }

    public AbstractCommonEventContextWithParts(@NotNull final HtmlEventContext htmlEventContext, @NotNull final PS parts, final boolean withoutSelectionFix) {
        super(htmlEventContext);
        this.withoutSelectionFix = withoutSelectionFix;
        this.parts = parts;
    }
    
    @NotNull
    @Override
    public PS getParts() {
        return parts;
    }

    @Override
    @NotNull
    abstract public CommonModel<C> getCommonModel();

    @Override
    @NotNull
    public CommonSelectionState getSelectionState() {
        // Snapshots the current range and scroll position; calling getSelection here may compute
        // the selection and set selectionFixed.
        return new SelectionStateImpl(htmlEventContext, getSelection().getRange());
    }

    /**
     * Either captured part is null if reading it threw a JavaScriptException. restore skips null
     * parts, logs restore failures instead of throwing, and restores the selection before the
     * scroll position.
     */
    protected static class SelectionStateImpl implements CommonSelectionState {

        private final HtmlSelectionStateImpl selectionState;
        private final HtmlScrollState scrollState;

        public SelectionStateImpl(@NotNull final HtmlEventContext htmlEventContext, @Nullable final HtmlRange range) {
            super();
            this.selectionState = getSelectionState(htmlEventContext, range);
            this.scrollState = getScrollState(htmlEventContext);
        }

        @Nullable
        private static HtmlSelectionStateImpl getSelectionState(@NotNull final HtmlEventContext htmlEventContext, @Nullable final HtmlRange range) {
            try {
                return new HtmlSelectionStateImpl(htmlEventContext.getBody(), range, true);
            } catch (final JavaScriptException e) {
                GWT.log("Could not get selection state.", e);
                return null;
            }
        }

        @Nullable
        private static HtmlScrollState getScrollState(@NotNull final HtmlEventContext htmlEventContext) {
            try {
                return htmlEventContext.getScrollState();
            } catch (final JavaScriptException e) {
                GWT.log("Could not get scroll state.", e);
                return null;
            }
        }
        
        @Override
        public void restore(@NotNull final CommonEventContextWithParts context) {
            restoreSelectionState(context);
            restoreScrollState(context);
        }

        protected void restoreSelectionState(@NotNull final CommonEventContextWithParts context) {
            if (selectionState != null) {
                try {
                    selectionState.restore(context, context.getBody());
                } catch (final JavaScriptException e) {
                    GWT.log("Could not restore selection state.", e);
                }
            }
        }

        protected void restoreScrollState(@NotNull final CommonEventContextWithParts context) {
            if (scrollState != null) {
                try {
                    context.setScrollState(scrollState);
                } catch (final JavaScriptException e) {
                    GWT.log("Could not restore scroll state.", e);
                }
            }
        }

    }

    /**
     * A null range is allowed, and the factory gets no event here. selectionChanged is always set,
     * so finish writes the new selection back even if it matches the browser's. In development
     * mode both the requested range and the resulting range are logged when problematic.
     */
    @Override
    public void setHtmlRange(@Nullable final HtmlRange range) {
        if (range != null) {
            logIfInvalidRange(range);
        }
        selection = new RichTextSelectionFactory().createFor(range, null, parts, withoutSelectionFix);
        final boolean isEmptySelection = selection instanceof EmptySelection;
        selectionChanged = true;
        logIfInvalidRange(selection.getRange());
    }
    
    /**
     * Development mode only. The range is checked against body first; normalization is reported
     * only for ranges that are inside body.
     */
    private void logIfInvalidRange(@Nullable final HtmlRange range) {
        if (range != null && !GWT.isProdMode()) {
            if (!range.isValid(htmlEventContext.getBody())) {
                GWT.log("A new selection is not inside body: " + range);
            } else if (!range.isNormalized()) {
                GWT.log("A new selection is not normalized: " + range);
            }
        }
    }

    @Override
    @NotNull
    public CommonSelectionWithParts getSelection() {
        // Computed once and cached; later calls return the same object until setHtmlRange replaces
        // it.
        if (selection == null) {
            HtmlRange range = new RichTextRangesFixer(this, htmlEventContext.getEvent()).getFixed();
            selection = new RichTextSelectionFactory().createFor(range, htmlEventContext.getEvent(), parts, withoutSelectionFix);
            // The selection needs writing back when the browser gave no range, the factory changed
            // the range, the cursor sits collapsed in a modified text node, or the browser holds
            // more than one range.
            if (range == null || !range.equals(selection.getRange()) || isCursorInsideModifiedTextNode(range) ||
                    htmlEventContext.getSelection().getRangeCount() > 1) {
                HtmlRange selectionRange = selection.getRange();
                // A corrected range outside body is treated as an error rather than propagated.
                if (selectionRange != null && !selectionRange.isValid(htmlEventContext.getBody())) {
                    throw new IllegalStateException("Selection Range is not valid");
                }
                // On IE11, a valid range selecting a single image is left as the browser has it
                // and not written back.
                if (htmlEventContext.getUiContext().browserType().isIE11() && range != null && range.isValid(htmlEventContext.getBody()) && HtmlUtils.isOnlyOneImageSelected(range)) {
                    selectionFixed = false;
                } else {
                    selectionFixed = true;
                }
                if (!GWT.isProdMode()) {
                    GWT.log("selectionFixed = " + selectionFixed + " in DocumentEventContext.getSelection()");
                }
            }
        }
        return selection;
    }

    /**
     * True only for a collapsed range whose start container is a text node that reports
     * wasModified.
     */
    private static boolean isCursorInsideModifiedTextNode(@NotNull final HtmlRange range) {
        if (range.isCollapsed() && range.getStart().getContainer().isText()) {
            return range.getStart().getContainer().asText().wasModified();
        }
        return false;
    }

    @Override
    protected boolean isValidSelection() {
        // An empty selection counts as valid. Any other selection is cast to RichTextSelectionBase
        // and checked against body.
        if (selection instanceof EmptySelection) {
            return true;
        } else {
            HtmlRange range = ((RichTextSelectionBase) selection).getRange();
            return range.isValid(htmlEventContext.getBody());
        }
    }

    @Override
    protected void propagateSelection() {
        // On IE8 the scroll position is saved before the range is set and restored afterwards.
        HtmlScrollState scrollState = null;
        if (getUiContext().browserType().isIE8()) {
            scrollState = htmlEventContext.getScrollState();
        }
        if (selection instanceof EmptySelection) {
            htmlEventContext.getSelection().removeAllRanges();
        } else {
            HtmlRange range = ((RichTextSelectionBase) selection).getRange();
            // May insert nodes into the DOM before the range is handed to the browser.
            range = surroundInlineMacrosInsideWithZws(range);
            htmlEventContext.getSelection().setSingleRange(getRangeToPropagate(range));
        }
        if (scrollState != null) {
            setScrollState(scrollState);
        }
    }

    /**
     * Applies only when a non-collapsed range covers exactly the contents of one non-text element.
     * Zero-width spaces are then inserted on both sides of every inline macro descendant. A fresh
     * contents range is returned because the insertions change the element's child count.
     */
    @NotNull
    private HtmlRange surroundInlineMacrosInsideWithZws(@NotNull final HtmlRange range) {
        if (!range.isCollapsed() && range.getStart().getContainer() == range.getEnd().getContainer() && 
                !range.getStart().getContainer().isText() && range.equals(HtmlRange.createForNodeContents(range.getStart().getContainer()))) {
            HtmlElement element = (HtmlElement) range.getStart().getContainer();
            final StrictList<HtmlNode> inlineMacroNodes = new StrictListImpl<HtmlNode>();
            element.findDescendant(new ModelNodeSelector<HtmlNode>() {

                @Override
                public boolean matches(@NotNull final HtmlNode node) {
                    if (HtmlUtils.isInlineMacroElement(node)) {
                        inlineMacroNodes.add(node);
                    }
                    // The selector only collects nodes; it never reports a match.
                    return false;
                }
            });
            for (HtmlNode inlineMacroNode : inlineMacroNodes) {
                HtmlUtils.insert2Zws(inlineMacroNode, true);
                HtmlUtils.insert2Zws(inlineMacroNode, false);
            }
            return HtmlRange.createForNodeContents(element);
        } else {
            return range;
        }
    }
    
    @NotNull
    private HtmlRange getRangeToPropagate(@NotNull final HtmlRange range) {
        final HtmlElement body = htmlEventContext.getBody();
        if (getUiContext().browserType().isChrome() && !range.isCollapsed() && range.getStart().getContainer() == body) {
            // in Chrome a range starting directly in body is shrunk to its content, skipping a leading icon container
            HtmlNode childAfterStart = body.getChild(range.getStart().getOffset());
            // Looks at the child right after the start offset. If that child is an element whose
            // first child is an icon container, the range restarts after the icon before it is
            // shrunk.
            if (childAfterStart.isElement()) {
                HtmlElement elementAfterStart = (HtmlElement) childAfterStart;
                HtmlNode firstChild = elementAfterStart.getFirstChild();
                if (firstChild != null && WorkItemIconContainer.isIconContainer(firstChild)) {
                    return HtmlRange.after(firstChild).atPoint(range.getEnd()).shrinkBoundariesToContent(true, false);
                }
            } 
            return range.shrinkBoundariesToContent(true, false);
        } else {
            return range;
        }
    }

    @Override
    public void setSelectionToClipboardContainer(@NotNull final HtmlElement container) {
        // ensure selection up-to-date
        getSelection();

        // Writes straight to the browser selection. Because selectionChanged is set, finish later
        // writes the cached editor selection back over this clipboard range, unless
        // doNotPropagateChangedSelection is called first.
        htmlEventContext.getSelection().setSingleRange(HtmlRange.createForNodeContents(container));
        selectionChanged = true;
    }

    @Override
    public void scrollToElement(@Nullable HtmlElement element, boolean advanced) {
        htmlEventContext.scrollToElement(element, advanced);
    }

    @Override
    public boolean isElementVisible(@Nullable HtmlElement element, boolean wholeElement) {
        return htmlEventContext.isElementVisible(element, wholeElement);
    }

    @Override
    public void scrollToElement(@NotNull HtmlElement element) {
        // Keeps the current horizontal scroll from getScrollLeft and takes the rest from the
        // element's absolute top. This requires a ClientHtmlElement.
        HtmlScrollState scrollState = getScrollState();
        scrollState = new HtmlScrollState(((ClientHtmlElement) element).getAbsoluteTop(), scrollState.getScrollLeft(), null);
        setScrollState(scrollState);
    }

    @Override
    public void visitAllParts(@NotNull PartVisitor visitor) {
        parts.visitParts(null, null, visitor);
    }

    @Override
    public void visitPartsInClipboardTemporaryContainer(@NotNull PartVisitor visitor) {
        parts.visitPartsInClipboardTemporaryContainer(visitor);
    }

    @Override
    @Nullable
    public HtmlElement createClipboardContainer() {
        return parts.createClipboardContainer(getUiContext());
    }

    @Override
    public void disposeClipboardContainer() {
        parts.disposeClipboardContainer();
    }

    @Override
    @NotNull
    public <T extends HtmlNode> HtmlNodeReference<T, C> getNodeReference(final @NotNull T node) {
        return new Reference<>(this, node);
    }

    @Override
    public void setCursorOnNextAppropriatePlace(@NotNull final CommonCommandTransaction transaction, @Nullable final HtmlElement partContainer, @Nullable final P part) {
        // A trailing paragraph is ensured first so the no-part branch always has a paragraph to
        // land in.
        parts.ensureParagraphAtTheEnd(transaction);
        if (part == null) {
            // Without a part, the cursor goes to the start of the container's last child, or of
            // the last part. That part is cast to ParagraphPart.
            ParagraphPart paragraphAtTheEnd = (ParagraphPart) (partContainer != null ? parts.getPartFor(partContainer.getLastChild()) : parts.getLastPart());
            ObjectUtils.notNull(paragraphAtTheEnd).getSelectionHelper().moveCursor(this).toStart();
        } else {
            // The walk starts at the given part itself, so an editable part receives the cursor
            // directly.
            CommonRichTextPart nextPart = part;
            while (nextPart != null && !(nextPart instanceof EditablePart)) {
                nextPart = nextPart.getNextPart();
            }
            if (nextPart instanceof EditablePart) {
                EditablePart nextEditablePart = (EditablePart) nextPart;
                nextEditablePart.getSelectionHelper().moveCursor(this).toStart();
            } else {
                // Reached when no editable part follows; the cursor stays where it was.
                getUiContext().debug().alert("Cursor was not moved");
            }
        }
    }
    
    @Override
    @Nullable
    public P getPartForElementId(@NotNull String id) {
        // Unchecked cast of whatever part the parts layout maps the element to.
        return (P) parts.getPartFor(htmlEventContext.getElementById(id));
    }

    // select attachment images by url prefix only
    @Override
    @NotNull
    public StrictListImpl<HtmlElement> getAttachmentImages() {
        // The prefix is derived from the common model's prototype.
        return htmlEventContext.getDocumentAttachmentImages(RichTextImage.getAttachmentsUrlPrefix(getCommonModel().getPrototype()));
    }
}
