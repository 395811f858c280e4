/*
 * Builds the actions panel for a multi-comment model, where remove is the only working action.
 * Reply is disabled, resolve and reopen do nothing, and remove deletes the comment and then fires
 * the deletion notifications.
 */
package com.cydevia.alm.shared.tracker.sidebar.approvals.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.dle.sidebar.comments.AbstractCommentActionsPanel;

public class ApprovalMultiCommentActionsPanel extends AbstractCommentActionsPanel
{
    private ApprovalsMultiCommentModel model;
    
    public ApprovalMultiCommentActionsPanel(ApprovalsMultiCommentModel model, UiContext context)
    {
        super(context);
        this.model = model;
        this.canReply = false;
        this.canRemove = true;
        
        create();
    }
    
    private void create()
    {
        // Creates only the reply and remove buttons. Reply is passed as disallowed, so in practice
        // remove is the only available action.
        this.panel = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-dle-SidebarComment-CommentActionsPanel");
        if (areSomeActionsAllowed()) {
            createReplyButton(canReply);
            createRemoveButton(canRemove);
        }
    }

    @Override
    protected void handleReply()
    {
        //not supported
    }
    
    @Override
    protected void handleRemove()
    {
        // The comment is removed first, then listeners are notified.
        model.removeComment();
        model.commentDeleted();
    }

    @Override
    protected void handleResolve()
    {
        //not supported
    }

    @Override
    protected void handleReopen()
    {
        //not supported
    }
}
