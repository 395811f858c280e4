/*
 * Builds and maintains the vertical list of root comment views for one ApprovalCommentsModel
 * inside a fixed simple panel. It tracks which comment is highlighted and which is under the
 * mouse, so that only one of each is active at a time. generatePanel rebuilds the whole list from
 * the model and is run again by update, while addCommentToView and removeCommentFromView change
 * the existing list in place. scrollIntoView needs setScrollContainer to have been called first,
 * which ApprovalsCommentsWidget does when it shows the model.
 */
package com.cydevia.alm.shared.tracker.sidebar.approvals.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ApprovalsCommentsView {

    private static final String GRID_STYLE = "cydevia-Approvals-SidebarComments-MainGrid";

    private final ApprovalCommentsModel model;

    private final UiContext context;
    private final SharedSimplePanel panel;
    private SharedPanel verticalPanel;

    /**
     * The comment currently selected, or null; highlightComment deselects it before selecting
     * another.
     */
    protected ApprovalCommentModel lastHighlightedComment;
    /**
     * The comment whose actions were last shown by a hover; it is reset to hidden when the mouse
     * moves to another comment.
     */
    protected ApprovalCommentModel lastMouseOverComment;

    private SharedScrollPanel scrollPanel;

    ApprovalsCommentsView(final @NotNull ApprovalCommentsModel model,
                          final @NotNull UiContext context) {
        this.context = context;
        this.model = model;
        this.panel = context.create().composite().simplePanel().setStylePrimaryName("cydevia-Approvals-PositionFix");
        generatePanel(model, context);
    }

    public void generatePanel(final ApprovalCommentsModel model, final UiContext context) {
        verticalPanel = context.create().composite().verticalPanel()
                               .setStylePrimaryName(GRID_STYLE);

        // A null list of root comments leaves an empty grid.
        if (model.getRootComments() != null) {
            for (final ApprovalCommentModel commentModel : model.getRootComments()) {
                if (model.canDisplayResolvedComments()) {
                    verticalPanel.add(commentModel.getUiProxy(context));
                } else {
                    // When resolved comments cannot be displayed, a comment is left out only when
                    // it is resolved and getOriginalResolution() is also true; every other comment
                    // is shown.
                    if (!commentModel.isResolved() || !commentModel.getOriginalResolution()) {
                        verticalPanel.add(commentModel.getUiProxy(context));
                    }
                }
            }
        }

        // Replacing the content drops the previous grid, so a comment added through
        // addCommentToView survives a rebuild only if it is among the model's root comments.
        panel.setContent(verticalPanel);
    }

    @NotNull
    SharedWidget<?> getPanel() {
        return panel;
    }

    void handleClickOnGrid(final @NotNull ApprovalCommentModel comment) {
        highlightComment(comment);
    }

    void handleMouseOverOnGrid(final @NotNull ApprovalCommentModel comment) {
        // Repeated events over the same comment return early, so its actions are not toggled
        // again.
        if (comment == lastMouseOverComment) {
            return;
        }
        if (lastMouseOverComment != null) {
            lastMouseOverComment.getView().setMouseOver(false);
        }
        comment.getView().setMouseOver(true);
        lastMouseOverComment = comment;
    }

    /**
     * Passing null only clears the current selection.
     */
    void highlightComment(final @Nullable ApprovalCommentModel comment) {
        if (lastHighlightedComment != null) {
            lastHighlightedComment.getView().setSelected(false);
        }
        if (comment != null) {
            comment.getView().setSelected(true);
        }
        lastHighlightedComment = comment;
    }

    void addCommentToView(final ApprovalCommentModel comment) {
        if (verticalPanel != null) {
            verticalPanel.add(comment.getUiProxy(context));
        }
    }

    void removeCommentFromView(final ApprovalCommentModel comment) {
        if (verticalPanel != null) {
            verticalPanel.remove(comment.getUiProxy(context));
        }
    }

    public void update() {
        generatePanel(model, context);
    }

    public void setScrollContainer(final SharedScrollPanel scrollPanel) {
        this.scrollPanel = scrollPanel;
    }

    public void scrollIntoView(final ApprovalsCommentView commentView) {
        // Scrolls to the comment's outer panel; the scroll container must already be set.
        scrollPanel.scrollIntoView(commentView.getPanel());
    }
}
