/*
 * Builds one comment-entry bubble for approvals, with a text area and, when the model allows any
 * action, an actions panel, both inside an HTML panel. That HTML panel is the content of the
 * parent panel passed to the superclass. Each change in the text area is copied into the model, so
 * the model holds the draft text. The view stays "new" from construction until the first resetView
 * call. While it is new, moving the mouse out leaves the actions visible; afterwards mouse-out
 * hides them and mouse-over shows them again.
 */
package com.cydevia.alm.shared.tracker.sidebar.approvals.impl;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.dle.sidebar.comments.AbstractCommentView;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.composite.SharedHtmlPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ApprovalsMultiCommentView extends AbstractCommentView {

    private final ApprovalsMultiCommentModel model;
    private ApprovalMultiCommentActionsPanel actions;
    /**
     * True from construction until the first resetView call; handleMouseOut checks it to decide
     * whether to hide the actions.
     */
    private boolean isNew = false;

    ApprovalsMultiCommentView(
            @NotNull ApprovalsMultiCommentModel model,
            @NotNull UiContext context) {

        super(context,
                context.create().composite().simplePanel().setStylePrimaryName("cydevia-Approvals-SidebarComments-MultiCommentParent"));

        // htmlPanel must exist before createTextArea runs, because createTextArea appends the text
        // area to it.
        this.htmlPanel = getHtmlPanel(context);
        addBubbleBit(null, true, context);

        panel.setContent(htmlPanel);

        this.model = model;

        createTextArea(context);
        this.isNew = true;

        if (actions == null) {
            ApprovalMultiCommentActionsPanel actionsPanel = new ApprovalMultiCommentActionsPanel(model, context);
            // The actions panel is kept only if at least one action is permitted; otherwise the
            // field stays null and showActions returns without doing anything.
            if (actionsPanel.areSomeActionsAllowed()) {
                actions = actionsPanel;
                htmlPanel.add(this.actions.getWidget());
            }
        }
    }

    private static SharedHtmlPanel getHtmlPanel(UiContext context){
        SharedHtmlPanel htmlPanel = context.create().composite().htmlPanel("").setStylePrimaryName("cydevia-Approvals-SidebarComment")
                .addStyleName("level-0");
        return htmlPanel;
    }

    @Override
    protected void createTextArea(UiContext context) {

        // The area starts at height 18 and grows as the content grows, and focus is requested
        // after the current event rather than at once.
        this.textArea = context.create().input().textArea()
                .setAutoResizeByContent(true)
                .setHeight(18)
                .setFocusLater()
                .setStylePrimaryName("cydevia-dle-SidebarComment-TextArea")
                .setClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        handleClick(event);
                    }
                });
        textArea.setChangeHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // Every change pushes the full current text into the model, not a diff, so the
                // model always has the latest draft.
                model.setCommentText(getTextAreaValue());
            }
        });
        htmlPanel.add(this.textArea);
    }

    @Override
    protected void showActions(boolean visible){
        // When no action was permitted, actions is null and there is nothing to show or hide.
        if (htmlPanel == null || actions == null){
            return;
        }
        this.actions.getWidget().setVisible(visible);
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    @Override
    @NotNull
    public String getTextAreaValue() {
        return textArea.getValue();
    }

    @Override
    protected void addAreaChangeHandler() {
        // the change handler is registered in createTextArea
    }

    @Override
    protected void handleClick(SharedEvent event){
    }

    @Override
    protected String getTextAreaStyle() {
        return "cydevia-dle-SidebarComment-TextArea";
    }

    public void handleMouseOver(){
        showActions(true);
    }

    public void handleMouseOut(){
        // A new view keeps its actions visible when the pointer leaves.
        if (!isNew) {
            showActions(false);
        }
    }

    /**
     * Only the first call after construction rebuilds anything; later calls return this unchanged.
     * The rebuild reuses the same text area object inside a fresh HTML panel.
     */
    public ApprovalsMultiCommentView resetView() {
        if (isNew){
            isNew = false;
            // A fresh htmlPanel is created, so the existing text area is added to the new
            // content.
            htmlPanel = getHtmlPanel(context);
            addBubbleBit(null, true, context);
            htmlPanel.add(this.textArea);
            panel.setContent(htmlPanel);
            panel.setVisible(true);
            ApprovalMultiCommentActionsPanel actionsPanel = new ApprovalMultiCommentActionsPanel(model, context);
            if (actionsPanel.areSomeActionsAllowed()) {
                actions = actionsPanel;
                htmlPanel.add(actions.getWidget());
            }
            // In the rebuilt panel the actions start hidden and appear on mouse-over.
            if (actions != null) {
                actions.getWidget().setVisible(false);
            }
        }
        return this;
    }

    public void setTextAreaValue(String value){
        textArea.setValue(value);
    }

    public void select(){
        textArea.setFocus(true);
    }
}
