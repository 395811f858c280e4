/*
 * Renders one approval comment as a styled HTML bubble inside the panel inherited from
 * AbstractCommentView. The bubble can also hold a text area for writing a new comment and an
 * actions panel. The constructor builds the bubble from the model and marks the comment as new
 * when the model data has no original comment HTML. It keeps an ApprovalCommentActionsPanel only
 * if that panel allows at least one action. Hover, click and selection calls from
 * ApprovalsCommentsView toggle whether the actions are visible, and resolve or reopen rebuild the
 * bubble from the model's current state.
 */
package com.cydevia.alm.shared.tracker.sidebar.approvals.impl;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.dle.sidebar.comments.AbstractCommentActionsPanel;
import com.cydevia.alm.shared.dle.sidebar.comments.AbstractCommentView;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.composite.SharedHtmlPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ApprovalsCommentView extends AbstractCommentView {

    private final ApprovalCommentModel model;
    private AbstractCommentActionsPanel actions;
    /**
     * True only for a comment still being written; such a comment keeps its text area, and its
     * actions stay visible when the mouse leaves.
     */
    private boolean isNew = false;

    ApprovalsCommentView(final @NotNull ApprovalCommentModel model, final @NotNull UiContext context) {
        super(context, context.create().composite().simplePanel());

        this.htmlPanel = getHtmlPanel(model, context);
        this.addBubbleBit(null, model.isResolved(), context);
        panel.setContent(htmlPanel);
        this.model = model;

        // A missing original comment HTML marks an unsaved comment, so it gets an input area and
        // both this view and the model are flagged as new.
        if (model.getData().getOriginalCommentHtml() == null) {
            createTextArea(context);
            this.isNew = true;
            model.setNew(true);
        }

        AbstractCommentActionsPanel actionsPanel = new ApprovalCommentActionsPanel(model, context, isNew);
        // The actions widget is kept only if some action is allowed; otherwise actions stays null
        // and every later show or hide call skips it. The widget starts visible only for new
        // comments.
        if (actionsPanel.areSomeActionsAllowed()) {
            actions = actionsPanel;
            htmlPanel.add(this.actions.getWidget());
            this.actions.getWidget().setVisible(isNew);
        }
    }

    private static SharedHtmlPanel getHtmlPanel(final ApprovalCommentModel model, final UiContext context) {
        final String content = model.getRenderedCommentHtml();
        // The bubble's CSS classes follow the model, so a resolved comment at level 2 gets
        // "level-2" and "resolved" next to the primary style.
        final SharedHtmlPanel htmlPanel = context.create().composite().htmlPanel(content).setStylePrimaryName("cydevia-Approvals-SidebarComment")
                                                 .addStyleName("level-" + model.getLevel());
        if (model.isResolved()) {
            htmlPanel.addStyleName("resolved");
        }
        return htmlPanel;
    }

    @Override
    protected void createTextArea(final UiContext context) {
        textArea = context.create().input().textArea().setAutoResizeByContent(true).setHeight(18).setFocusLater()
                          .setStylePrimaryName("cydevia-dle-SidebarComment-TextArea").setClickHandler(new SharedEventHandler() {
                               @Override
                               public void handle(final @Nullable SharedEvent event) {
                                   handleClick(event);
                               }
                           });
        // Both change and key-up events copy the text into the model, so the model holds the draft
        // after each keystroke, not only when focus leaves the area.
        final SharedEventHandler commentHandler = new SharedEventHandler() {
            @Override
            public void handle(final @Nullable SharedEvent event) {
                model.setCommentText(getTextAreaValue());
            }
        };
        textArea.setChangeHandler(commentHandler);
        textArea.addKeyUpHandler(commentHandler);
        htmlPanel.add(textArea);

        // The area starts with the draft kept in the model data, so a view built again shows text
        // typed earlier.
        textArea.setValue(model.getData().getNewCommentText());
    }

    @Override
    protected void addAreaChangeHandler() {
    }

    /**
     * Shows the actions, focuses the text area, makes this the single highlighted comment in the
     * list and scrolls the list to it.
     */
    public void select() {
        if (actions != null) {
            actions.getWidget().setVisible(true);
        }
        textArea.setFocus(true);
        final ApprovalsCommentsView commentsView = model.getCommentsModel().getView();
        commentsView.highlightComment(model);
        commentsView.scrollIntoView(this);
    }

    @Override
    protected void handleClick(final SharedEvent event) {
        model.getCommentsModel().highlightComment(model);
    }

    void setMouseOver(boolean value) {
        // Actions stay shown while the comment is selected, even after the mouse leaves; selected
        // comes from the base class.
        showActions(selected || value);
    }

    @Override
    protected void showActions(final boolean show) {
        if (htmlPanel != null && actions != null) {
            actions.getWidget().setVisible(show);
        }
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    @Override
    protected String getTextAreaStyle() {
        return "cydevia-dle-SidebarComment-TextArea";
    }

    @Override
    @NotNull
    public String getTextAreaValue() {
        return textArea.getValue();
    }

    public void handleMouseOver() {
        showActions(true);
    }

    public void handleMouseOut() {
        // New comments keep their actions visible when the mouse leaves.
        if (!isNew) {
            showActions(false);
        }
    }

    public void setTextAreaValue(final String text) {
        if (textArea != null) {
            textArea.setValue(text);
        }
    }

    public ApprovalsCommentView resolve() {
        // regenerateHtmlPanel then replaces this panel with one styled from model.isResolved(), so
        // the model's resolution state decides the final look.
        htmlPanel.addStyleName("resolved");
        regenerateHtmlPanel();
        return this;
    }

    public ApprovalsCommentView reopen() {
        htmlPanel.removeStyleName("resolved");
        regenerateHtmlPanel();
        return this;
    }

    /**
     * Rebuilds the bubble so the resolved style and level follow the model; the text area is
     * re-added only for new comments, and actions only when present.
     */
    private void regenerateHtmlPanel() {
        htmlPanel = getHtmlPanel(model, context);
        addBubbleBit(null, model.isResolved(), context);
        panel.setContent(htmlPanel);
        if (isNew) {
            htmlPanel.add(textArea);
        }
        if (actions != null) {
            actions.refresh();
            htmlPanel.add(actions.getWidget());
        }
    }

}
