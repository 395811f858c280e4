/*
 * Builds and drives the scrollable panel of the comments sidebar. Referenced comments are always
 * listed, unreferenced comments are added or removed on demand, and three header menu items toggle
 * sort order, resolved comments and unreferenced comments. show() reapplies the isRelevant filter
 * to each root comment's view. A click in the list highlights a comment and scrolls the document
 * to its marker, first loading the marker's enclosing element when the document is lazily loaded.
 * A click on a marker in the document scrolls the list instead. lastHighlightedComment links the
 * list selection to the marker icons.
 */
package com.cydevia.alm.shared.dle.sidebar.comments;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.lazyload.DleLazyLoadHandler;
import com.cydevia.alm.shared.dle.lazyload.DleLazyWorkItems;
import com.cydevia.alm.shared.dle.lazyload.DleScrollPosition;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextCommentMarker;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;
import com.cydevia.alm.ui.client.rpc.RPCCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class DleCommentsView {

    @NotNull
    private final DleCommentsModel model;
    @NotNull
    private final UiContext context;

    @NotNull
    private final SharedScrollPanel scrollPanel;
    @NotNull
    private final SharedPanel verticalPanel;

    @NotNull
    private final SharedMenuItem sortCommentsItem;
    @NotNull
    private final SharedMenuItem showResolvedCommentsItem;
    @NotNull
    private final SharedMenuItem showUnreferencedItem;

    /**
     * Optional filter: when it is set, isRelevant keeps only comments whose signature target
     * status equals it.
     */
    private SharedItemImplWithId signatureContext;

    /**
     * Whether the unreferenced comments widget is currently in verticalPanel; it also drives the
     * check mark of its menu item.
     */
    boolean unreferencedCommentsShown;
    boolean resolvedCommentsShown;
    /**
     * Comment whose list entry and document marker are drawn as selected; null when none is
     * selected.
     */
    protected DleCommentModel lastHighlightedComment;
    /**
     * Comment whose list entry currently shows the mouse-over state.
     */
    protected DleCommentModel lastMouseOverComment;

    DleCommentsView(@NotNull DleCommentsModel model, @NotNull UiContext context) {
        this.context = context;
        this.model = model;

        scrollPanel = context.create().composite().scroll()
                .setVerticalScrollbarCanBeVisible(true)
                .setHorizontalScrollbarCanBeVisible(true)
                .setStylePrimaryName("cydevia-dle-SidebarScrollPanel");
        verticalPanel = context.create().composite().verticalPanel()
                .setStylePrimaryName("cydevia-dle-SidebarComments-MainVerticalPanel");
        // Referenced comments are the first child; the unreferenced section is appended after them
        // when shown.
        verticalPanel.add(model.referencedComments.getUiProxy(context));
        scrollPanel.setContent(verticalPanel);

        sortCommentsItem = createSortCommentsItem();
        showResolvedCommentsItem = createShowResolvedCommentsItem();
        showUnreferencedItem = createShowUnreferencedItem();
    }

    @NotNull
    StrictList<SharedMenuItem> getHeaderMenuItems() {
        return new StrictListImpl<SharedMenuItem>(sortCommentsItem, showResolvedCommentsItem, showUnreferencedItem);
    }

    @NotNull
    private SharedMenuItem createSortCommentsItem() {
        return context.create().button()
                .menuItem(context.localization().getString("richtext.sidebar.comments.sortByDocumentOrTime"))
                .setSelectionHandler(new Runnable() {
                    @Override
                    public void run() {
                        if (model != null) {
                            model.referencedComments.toggleSort();
                        }
                    }
                });
    }

    @NotNull
    private SharedMenuItem createShowResolvedCommentsItem() {
        final SharedMenuItem item = context.create().button()
                .menuItem(context.localization().getString("richtext.sidebar.comments.showResolvedComments"));
        item.setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                // Flips the flag and the check mark, then show() reapplies the filter so that
                // resolved comments appear or disappear.
                setResolvedCommentsShown(!resolvedCommentsShown);
                show();
            }
        });
        // During construction the field is still false, so the item starts unchecked.
        item.setCheckedIcon(resolvedCommentsShown);
        return item;
    }

    @NotNull
    private SharedMenuItem createShowUnreferencedItem() {
        final SharedMenuItem item = context.create().button()
                .menuItem(context.localization().getString("richtext.sidebar.comments.showHideUnreferencedComments"));
        item.setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                toggleUnreferencedComments();
                show();
            }
        });
        item.setCheckedIcon(unreferencedCommentsShown);
        return item;
    }

    @NotNull
    SharedWidget<?> getPanel() {
        return scrollPanel;
    }

    void toggleUnreferencedComments() {
        // Adding or removing the widget keeps the panel in step with the flag, and the menu check
        // mark follows.
        unreferencedCommentsShown = !unreferencedCommentsShown;
        SharedWidget<?> widget = model.unreferencedComments.getUiProxy(context);
        if (unreferencedCommentsShown) {
            this.verticalPanel.add(widget);
        } else {
            this.verticalPanel.remove(widget);
        }
        showUnreferencedItem.setCheckedIcon(unreferencedCommentsShown);
    }

    void setResolvedCommentsShown(boolean resolvedCommentsShown) {
        this.resolvedCommentsShown = resolvedCommentsShown;
        showResolvedCommentsItem.setCheckedIcon(resolvedCommentsShown);
    }

    void setSignatureTargetStatus(@Nullable SharedItemImplWithId signatureContext) {
        this.signatureContext = signatureContext;
    }

    @Nullable
    SharedItemImplWithId getSignatureTargetStatus() {
        return this.signatureContext;
    }

    /**
     * Updates visibility of all comments shown in this sidebar by reevaluating which filter options are active.
     */
    void show() {
        // Each root comment that has a view is shown or hidden together with its children; roots
        // without a view are skipped.
        for (DleCommentModel rootComment : model.rootComments.values()) {
            if (rootComment.view != null) {
                rootComment.view.setVisibleWithChildren(isRelevant(rootComment));
            }
        }
        if (unreferencedCommentsShown) {
            // The delete-all button state is refreshed only while the unreferenced section is
            // visible.
            model.unreferencedComments.updateDeleteAllButtonEnabled();
        }
        // Runs on every filter change, including the unreferenced toggle, because both menu
        // handlers call show().
        model.getDleModel().getSidebarModel().onResolvedCommentsSwitched();
    }

    /**
     * Tells whether the comment passes the currently active filter options.
     */
    boolean isRelevant(@NotNull final DleCommentModel comment) {
        // The resolved filter hides a comment only when the filter is off and the comment is both
        // resolved now and was resolved initially. For example, a comment resolved during this
        // session has wasResolvedInitially false and stays visible.
        boolean relevant = resolvedCommentsShown || !comment.wasResolvedInitially() || !comment.isResolvedComment();
        // The signature filter is checked only for comments that passed the resolved filter, and
        // it needs an equals match.
        if (relevant && signatureContext != null) {
            relevant = signatureContext.equals(comment.getSignatureTargetStatus());
        }
        return relevant;
    }

    /**
     * Highlights the comment and scrolls the document to its marker.<p/>
     *
     * In lazy load mode the element containing the marker is loaded first, if it is not loaded yet.
     *
     * @param comment the comment to focus the marker of
     */
    void handleClickOnGrid(@NotNull final DleCommentModel comment) {
        if (model.getDleModel().getLazyLoadParams().isDocumentLazyLoad()) {
            focusCommentLazy(comment);
        } else {
            focusCommentDirect(comment);
        }
    }

    void focusCommentDirect(@NotNull final DleCommentModel comment) {
        highlightComment(comment);

        scrollDocumentToMarker(comment);
    }

    void focusCommentLazy(@NotNull final DleCommentModel comment) {
        // When the marker element is missing or is an img, no lazy load starts and the comment is
        // focused directly.
        if (commentNotFoundOrAlreadyLoaded(comment)) {
            focusCommentDirect(comment);
            return;
        }
        model.getDleModel().executeInContext().withoutToolbarUpdate(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull final DleEventContext context) {
                final HtmlElement element = context.getElementById(comment.getMarkerElementId());
                if (element != null) {
                    // The marker's parent element is what gets loaded. If the element or its
                    // parent is null, nothing happens.
                    final HtmlElement parent = element.getParent();
                    if (parent != null) {
                        loadElementAndFocusComment(parent, comment);
                    }
                }
            }
        });
    }

    private void loadElementAndFocusComment(@NotNull final HtmlElement element, @NotNull final DleCommentModel comment) {
        model.getDleModel().getContentModel().getLazyLoadService().loadWorkItem(element,
                new RPCCallback<DleLazyWorkItems>() {
                    @Override
                    public void callback(DleLazyWorkItems result) {
                        // After the loaded items are shown, a 300 ms timeout delays focusing. Then
                        // the lazy load handler is asked for the loaded element's position and to
                        // load its work items.
                        result.showInDle();
                        context.browserProxy().scheduleTimeout(300, new Runnable() {
                            @Override
                            public void run() {
                                focusCommentDirect(comment);
                                model.getDleModel().executeInContext().withoutToolbarUpdate(
                                        new RunnableInContext<DleEventContext>() {
                                            @Override
                                            public void run(@NotNull final DleEventContext context) {
                                                final DleLazyLoadHandler lazyLoadHandler = model
                                                        .getDleModel()
                                                        .getContentModel().getLazyLoadHandler();
                                                final DleScrollPosition requestedPosition = new DleScrollPosition(
                                                        context, element.getId());
                                                lazyLoadHandler.requestPosition(requestedPosition);
                                                lazyLoadHandler.loadWorkItems(context);
                                            }
                                        });
                            }
                        });
                    }
                });
    }

    private boolean commentNotFoundOrAlreadyLoaded(@NotNull final DleCommentModel comment) {
        Boolean result = model.getDleModel().executeInContext().withResult(new RunnableInContextWithResult<DleEventContext, Boolean>() {
            @Override
            public Boolean run(@NotNull DleEventContext eventContext) {
                final HtmlElement element = eventContext.getElementById(comment.getMarkerElementId());
                // Returns true for a missing element or an img element; both lead focusCommentLazy
                // to focus the comment directly.
                if ((element == null) || element.is().img()) {
                    return true;
                }
                return false;
            }
        });

        return ObjectUtils.notNull(result);
    }

    void handleMouseOverOnGrid(@NotNull final DleCommentModel comment) {
        // State changes only when the pointer reaches a different comment and the permissions
        // allow editing beyond the page. The previous comment's mouse-over state is cleared first.
        if (comment != lastMouseOverComment && model.getDleModel().getPermissions().areOtherThingsThanPageEditable()) {
            if (lastMouseOverComment != null) {
                lastMouseOverComment.view.setMouseOver(false);
            }
            comment.view.setMouseOver(true);
            lastMouseOverComment = comment;
        }
    }

    void handleClickOnCommentMarker(@NotNull String elementId) {
        String id = RichTextCommentMarker.getCommentIdFromElementId(elementId);
        // Only root comments are searched, so any other id yields null.
        DleCommentModel comment = model.rootComments.get(id);
        if (comment != null) {
            comment.getUiProxy(context).scrollIntoView();
        }
        highlightComment(comment); // may deselect all on 'comment == null'
    }

    void highlightComment(@Nullable final DleCommentModel comment) {
        model.getDleModel().executeInContext().normal(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull final DleEventContext eventContext) {
                // The previous selection is cleared in both the list and the marker before the new
                // one is set, so only the latest comment stays selected.
                if (lastHighlightedComment != null) {
                    lastHighlightedComment.view.setSelected(false);
                    highlightCommentMarker(lastHighlightedComment, false, eventContext);
                }
                if (comment != null) {
                    comment.view.setSelected(true);
                    highlightCommentMarker(comment, true, eventContext);
                }
                lastHighlightedComment = comment;
            }
        });
    }

    void refreshCommentMarker(@NotNull DleCommentModel comment, @NotNull CommonEventContextWithParts eventContext) {
        // The marker is drawn as selected exactly when the comment is the last highlighted one, so
        // a refresh keeps the selection look.
        boolean selected = this.lastHighlightedComment == comment;
        this.highlightCommentMarker(comment, selected, eventContext);
    }

    private void highlightCommentMarker(
            @NotNull DleCommentModel comment, boolean selected, @NotNull CommonEventContextWithParts eventContext) {
        final HtmlElement element = eventContext.getElementById(comment.getMarkerElementId());
        if (element != null) {
            boolean resolved = comment.isResolvedComment();
            boolean signatureComment = comment.isSignatureComment();
            // Both the icon and the CSS class depend on the resolved and selected states; the
            // class also depends on whether it is a signature comment.
            element.setAttribute("src", RichTextCommentMarker.getIcon(resolved, selected));
            element.setAttribute("class", RichTextCommentMarker.getClassName(resolved, signatureComment, selected));
        }
    }

    void scrollDocumentToMarker(@NotNull final DleCommentModel comment) {
        model.getDleModel().executeInContext().withoutToolbarUpdate(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull final DleEventContext context) {
                final HtmlElement element = context.getElementById(comment.getMarkerElementId());
                // Scrolls only when the marker is not fully visible, so the document does not jump
                // when the marker is already on screen.
                if (!context.isElementVisible(element, true)) {
                    context.scrollToElement(element, true);
                }
            }
        });
    }

    void resetLastHighlighted(@NotNull DleCommentModel comment) {
        // Identity comparison: the field is cleared only when this exact comment is the
        // highlighted one.
        if (lastHighlightedComment == comment) {
            lastHighlightedComment = null;
        }
    }

    void scrollToTop() {
        scrollPanel.setVerticalScrollPosition(0);
    }

    /** Forces a redraw of the comments panel in Chrome on Mac. */
    void forceMacChromeRedraw() {
        this.context.browserProxy().forceMacChromeRedraw(verticalPanel);
    }
}
