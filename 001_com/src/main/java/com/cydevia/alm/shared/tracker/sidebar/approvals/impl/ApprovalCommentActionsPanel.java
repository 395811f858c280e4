/*
 * Builds the action buttons (reply, resolve, reopen, remove) shown under one approval comment and
 * routes their clicks to the comment model. The constructor works out which actions are allowed
 * from whether the comment is unsaved, the work item's comment permissions and whether it is a
 * root comment, then builds the panel. Resolve and reopen change the model and swap which of the
 * two buttons is visible, and refresh syncs them with the model's resolved state.
 */
package com.cydevia.alm.shared.tracker.sidebar.approvals.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.dle.sidebar.comments.AbstractCommentActionsPanel;

public class ApprovalCommentActionsPanel extends AbstractCommentActionsPanel
{
    private final ApprovalCommentModel model;
    
    public ApprovalCommentActionsPanel(ApprovalCommentModel model, UiContext context, boolean isNew)
    {
        super(context);
        this.model = model;
        
        // Permissions are looked up for the work item that owns the root comment's comments model,
        // so replies to any nested comment use the same rights.
        ApprovalCommentsModel commentsModel = model.getRootComment().getCommentsModel();
        ApprovalsModel approvalsModel = commentsModel.getApprovalsModel();
        String wiUri = commentsModel.getWiUri();
        ApprovalsData.ApprovalPermissions permissions = approvalsModel.getDetails().getPermissions(wiUri);

        // An unsaved comment can only be removed. A saved one can be replied to if commenting is
        // allowed, and resolved only when it is a root comment the user may resolve.
        this.canReply = !isNew && permissions.canComment();
        this.canRemove = isNew;
        this.canResolve = !isNew && model.isRootComment() && model.canResolveComment();
        
        create();
    }
    
    private void create()
    {
        this.panel = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-dle-SidebarComment-CommentActionsPanel");
        // If no action is allowed, the panel stays empty with no buttons.
        if (areSomeActionsAllowed())
        {
            createReplyButton(canReply);
            createResolveButton(model.isResolved());
            createReopenButton(model.isResolved());
            createRemoveButton(canRemove);
        }
    }

    @Override
    protected void handleReply()
    {
        model.getRootComment().getCommentsModel().createReplyFor(model);
    }
    
    @Override
    protected void handleRemove()
    {
        // Removes the comment from the tree, view and details first, then fires the decoration and
        // change events.
        model.getRootComment().getCommentsModel().removeComment(model);
        model.getCommentsModel().commentDeleted();
    }

    @Override
    protected void handleResolve()
    {
        // Updates the model first, then shows reopen in place of resolve so the visible button
        // matches the new state.
        model.doResolve();
        resolveButton.setVisible(false);
        reopenButton.setVisible(true);
    }

    @Override
    protected void handleReopen()
    {
        model.doReopen();
        reopenButton.setVisible(false);
        resolveButton.setVisible(true);
    }

    @Override
    public void refresh()
    {
        resolveButton.setVisible(!model.isResolved());
        reopenButton.setVisible(model.isResolved());
    }
}
