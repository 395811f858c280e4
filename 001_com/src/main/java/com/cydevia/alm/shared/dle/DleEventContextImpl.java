/*
 * Implements the document editor event context on the common part-aware context, adding the
 * DleModel for access to the mediator, view, toolbar and lazy loading. Visible parts are found by
 * mapping the body children in the viewport to parts. Selection state is captured in one of two
 * ways: the common selection state is wrapped, or, for lazily loaded documents,
 * LazySelectionStateImpl is used. LazySelectionStateImpl records the scroll position and the work
 * item or heading that holds the caret, so restore can reload that part and return to it.
 * scrollToRangePoint reaches a text offset by splitting the DOM for a moment with a marker span.
 */
package com.cydevia.alm.shared.dle;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.dle.lazyload.DleLazyLoadService;
import com.cydevia.alm.shared.dle.lazyload.DleLazyWorkItems;
import com.cydevia.alm.shared.dle.lazyload.DleScrollPosition;
import com.cydevia.alm.shared.dle.lazyload.DleUpdatablePartId;
import com.cydevia.alm.shared.dle.mediator.ModuleHomeMediatorWrapper;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.impl.DleParts;
import com.cydevia.alm.shared.dle.parts.impl.workitem.HeadingPart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.dle.selection.DleSelectionState;
import com.cydevia.alm.shared.dle.selection.DleSelectionStateWrapper;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlText;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.AbstractCommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.impl.HtmlSelectionStateImpl;
import com.cydevia.alm.shared.rt.selection.impl.SelectionInsideHeadingPart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionInsideWorkItemPart;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.input.HtmlEventContext;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;
import com.cydevia.alm.ui.client.rpc.RPCCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleEventContextImpl extends AbstractCommonEventContextWithParts<DleEventContext, DlePart, DleParts> implements DleEventContext {

    @NotNull
    private final DleModel model;

    public DleEventContextImpl(@NotNull HtmlEventContext htmlEventContext, @NotNull DleParts parts, @NotNull DleModel model) {
        this(htmlEventContext, parts, model, false);
    }

    public DleEventContextImpl(@NotNull HtmlEventContext htmlEventContext, @NotNull DleParts parts, @NotNull DleModel model, boolean withoutSelection) {
        this(htmlEventContext, parts, model, withoutSelection, false);
    }

    /**
     * withoutSelectionFix is handed to the superclass, and withoutSelection controls whether the
     * selection is obtained while the context is built.
     */
    public DleEventContextImpl(@NotNull HtmlEventContext htmlEventContext, @NotNull DleParts parts, @NotNull DleModel model, boolean withoutSelection,
            boolean withoutSelectionFix) {
        super(htmlEventContext, parts, withoutSelectionFix);
        this.model = model;
        if (!withoutSelection) {
            // Called only to obtain the selection at construction time; the returned value is not
            // kept here.
            getSelection();
        }
    }

    @Override
    @NotNull
    public StrictList<DlePart> getVisibleParts() {
        return getVisiblePartsWithTolerance(300);
    }

    @Override
    @NotNull
    public StrictList<DlePart> getVisiblePartsWithTolerance(int tolerance) {
        StrictList<DlePart> visibleParts = new StrictListImpl<DlePart>();
        StrictList<HtmlNode> visibleChildren = htmlEventContext.getVisibleChildrenOfBody(tolerance);
        // Body children that map to no part are skipped, so the list holds only parts, in the
        // order the visible children were returned.
        for (HtmlNode child : visibleChildren) {
            DlePart part = parts.getPartFor(child);
            if (part != null) {
                visibleParts.add(part);
            }
        }
        return visibleParts;
    }

    @NotNull
    @Override
    public DleParts getParts() {
        return parts;
    }

    @NotNull
    @Override
    @Deprecated
    public DlePart getPartForElement(@NotNull Element element) {
        // getPartFor can return null, as the check in getVisiblePartsWithTolerance shows, so
        // ObjectUtils.notNull is applied to meet the @NotNull contract.
        return ObjectUtils.notNull(parts.getPartFor(getHtmlNode(element)));
    }

    @NotNull
    @Override
    public ModuleHomeMediatorWrapper getMediator() {
        return model.getMediator();
    }

    @NotNull
    @Override
    public String getBodyInnerHtml() {
        return htmlEventContext.getBody().getInnerHtml();
    }

    @Nullable
    @Override
    public SharedEvent getHtmlEvent() {
        return htmlEventContext.getEvent();
    }

    @NotNull
    @Override
    public DleModel getModel() {
        return model;
    }

    @NotNull
    @Override
    public CommonModel<DleEventContext> getCommonModel() {
        return model;
    }

    @NotNull
    @Override
    public DleSelectionState getDleSelectionState() {
        // Lazily loaded documents need the lazy state, because restoring it reloads the work item
        // that held the caret before placing the caret again.
        if (model.getLazyLoadParams().isDocumentLazyLoad()) {
            return new LazySelectionStateImpl(this);
        }

        return new DleSelectionStateWrapper(super.getSelectionState());
    }

    /**
     * Snapshot of the selection for lazily loaded documents. It holds the scroll position, an id
     * for the work item or heading part that contains the selection, and the HTML selection range
     * relative to the body.
     */
    static class LazySelectionStateImpl implements DleSelectionState {

        @NotNull
        private final DleScrollPosition scrollPosition;

        final HtmlSelectionStateImpl htmlSelectionStateImpl;

        /**
         * Null when the selection was inside neither a work item part nor a heading part; restore
         * then applies only the saved range.
         */
        private final DleUpdatablePartId updatablePartId;

        /**
         * True only when updatablePartId came from a heading part; headings are restored without a
         * lazy load.
         */
        private final boolean isHeading;

        public LazySelectionStateImpl(@NotNull final DleEventContextImpl context) {
            scrollPosition = new DleScrollPosition(context);

            CommonSelectionWithParts selection = context.getSelection();
            if (selection instanceof SelectionInsideWorkItemPart) {
                WorkItemPart part = ((SelectionInsideWorkItemPart) selection).getPart();
                updatablePartId = new DleUpdatablePartId(part.getElement().getId(), part.getIdHandler());
                isHeading = false;
            } else if (selection instanceof SelectionInsideHeadingPart) {
                HeadingPart part = (HeadingPart) ((SelectionInsideHeadingPart) selection).getPart();
                updatablePartId = new DleUpdatablePartId(part.getElement().getId(), part.getIdHandler());
                isHeading = true;
            } else {
                updatablePartId = null;
                isHeading = false;
            }

            htmlSelectionStateImpl = new HtmlSelectionStateImpl(context.getBody(), selection.getRange(), true);
        }

        @Override
        public void restore(@NotNull final DleEventContext context) {
            // Three cases: a work item is loaded through the lazy-load service and the caret is
            // placed in it only inside the callback; a heading goes straight to
            // restoreCaretInPart; with no part, only the saved range is applied. The scroll
            // position is restored last in every case and does not wait for the asynchronous load.
            if (updatablePartId != null && !isHeading) {
                // update(context) gives the id as seen from the current context, and that id is
                // used for the element lookup.
                String elementId = updatablePartId.update(context).getElementId();
                HtmlElement element = context.getElementById(elementId);
                // When the element is not found, nothing is loaded and the caret is not restored;
                // only the scroll position is.
                if (element != null) {
                    DleLazyLoadService lazyLoadService = context.getModel().getContentModel().getLazyLoadService();
                    lazyLoadService.loadWorkItem(element, new RPCCallback<DleLazyWorkItems>() {

                        @Override
                        public void callback(DleLazyWorkItems result) {
                            // The loaded items are shown first so the part exists when the caret
                            // is placed, and the caret work then runs in a fresh context without
                            // selection.
                            result.showInDle();

                            context.getModel().executeInContext().forEventWithoutSelection(new RunnableInContext<DleEventContext>() {

                                @Override
                                public void run(@NotNull DleEventContext eventContext) {
                                    restoreCaretInPart(eventContext);
                                }
                            });
                        }
                    });
                }
            } else if (updatablePartId != null) {
                restoreCaretInPart(context);
            } else {
                restoreCaret(context);
            }

            scrollPosition.restore(context);
        }

        /**
         * Only called while updatablePartId is non-null. The cursor is first moved to the start of
         * the work item part, and then restoreCaret applies the saved range. If the id resolves to
         * no part, or to a part that is not a WorkItemPart, only the saved range is applied.
         */
        final void restoreCaretInPart(@NotNull final DleEventContext context) {
            DlePart part = context.getPartForElementId(updatablePartId.getElementId());
            if (part != null && part instanceof WorkItemPart) {
                ((WorkItemPart) part).getSelectionHelper().moveCursor(context).toStart();
            }

            restoreCaret(context);
        }

        /**
         * Works in two timed stages. After 250 ms the saved range is applied to the HTML event
         * context; after another 100 ms the toolbar is updated in a new event context so it
         * reflects the restored caret. The cast requires the passed context to be a
         * DleEventContextImpl.
         */
        public void restoreCaret(@NotNull final DleEventContext context) {
            context.getUiContext().browserProxy().scheduleTimeout(250, new Runnable() {

                @Override
                public void run() {
                    htmlSelectionStateImpl.restore(((DleEventContextImpl) context).htmlEventContext, true);
                    context.getUiContext().browserProxy().scheduleTimeout(100, new Runnable() {
                        @Override
                        public void run() {
                            context.getModel().executeInContext().forEvent(true, new RunnableInContext<DleEventContext>() {
                                @Override
                                public void run(@NotNull DleEventContext eventContext) {
                                    eventContext.getModel().getView().getToolbar().update(eventContext);

                                    eventContext.getModel().getView().getToolbar().update();
                                }
                            });
                        }
                    });
                }
            });
        }

    }

    @Override
    @NotNull
    public DleLazyLoadService getLazyLoadService() {
        return model.getContentModel().getLazyLoadService();
    }

    @Override
    public void scrollToRangePoint(@NotNull HtmlRangePoint rangePoint, boolean advanced) {
        final HtmlNode rangePointNode = rangePoint.getContainer();

        // A text container cannot be scrolled to directly, so a temporary span marks the offset;
        // an element container is scrolled to as it is.
        if (rangePointNode.isText()) {
            SharedRichTextArea area = model.getContentModel().getArea();
            // DOM events from the area are ignored while the text and marker are changed, and the
            // finally block turns them back on.
            area.getHandlers().ignoreDomEvents(true);

            try {
                // temporarily insert a marker after the text cut at the offset and scroll to it
                HtmlText textNode = rangePointNode.asText();
                HtmlElement parent = ObjectUtils.notNull(textNode.getParent());
                int indexOfTextNode = parent.getIndexOfChild(textNode);

                HtmlElement positionMarker = textNode.createNewElement().span();
                positionMarker.setId("position-marker");

                String originalText = textNode.getData();
                // Cuts the text to one character past the offset, capped at its length. For the
                // text "abcdef" with offset 2, min(3, 6) gives "abc", and the marker sits right
                // after it.
                String trimmedText = originalText.substring(0, Math.min(rangePoint.getOffset() + 1, originalText.length()));

                // The marker is inserted directly after the text node, so once the text is
                // shortened it stands at the offset's position.
                parent.insertChild(indexOfTextNode + 1, positionMarker);
                textNode.setData(trimmedText);

                scrollToElement(positionMarker, advanced);

                // After scrolling, the full text comes back and the marker is removed, leaving the
                // DOM as it was.
                textNode.setData(originalText);
                positionMarker.removeFromParent();
            } finally {
                area.getHandlers().ignoreDomEvents(false);
            }
        } else {
            HtmlElement element = rangePointNode.asElement();
            scrollToElement(element, advanced);
        }
    }
}
