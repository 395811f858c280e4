/*
 * Concrete action row for a comment in the document editor. It derives the reply, remove and
 * resolve permissions from the document's permissions and the comment model's state, then builds
 * the slots in the order reply, resolve, reopen, remove. Reply and remove are forwarded to the
 * shared comments model. Resolve and reopen call the comment's own resolve method.
 */
package com.cydevia.alm.shared.dle.sidebar.comments;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DlePermissions;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;

public class DleCommentActionsPanel extends AbstractCommentActionsPanel {

    private DleCommentModel model;

    public DleCommentActionsPanel(@NotNull final DleCommentModel model, @NotNull final UiContext context) {
        super(context);
        this.model = model;
        // Construction runs through the content model's executeInContext().withoutToolbarUpdate
        // with a runnable that calls create.
        model.getDleModel().getContentModel().executeInContext().withoutToolbarUpdate(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull final DleEventContext eventContext) {
                create();
            }
        });
    }

    private void create() {
        panel = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-dle-SidebarComment-CommentActionsPanel");

        DlePermissions permissions = model.getDleModel().getPermissions();
        // A new comment cannot be replied to or resolved. It can always be removed, even without
        // document-management rights.
        canReply = permissions.canReplyToComment() && !model.isNew();
        canRemove = permissions.canManageDocument() || model.isNew();
        // Resolving requires all four conditions: a root comment, the permission, the model
        // allowing it, and a comment that is not new.
        canResolve = model.isRootComment() && permissions.canResolveComments() && model.canResolveComment() && !model.isNew();

        // When no flag is set, no slots are added and the horizontal panel stays empty.
        if (areSomeActionsAllowed()) {
            createReplyButton(canReply);
            // Both resolve and reopen slots are added; the resolved state decides which one is
            // visible.
            createResolveButton(model.isResolvedComment());
            createReopenButton(model.isResolvedComment());
            createRemoveButton(canRemove);
        }
    }
    
    @Override
    protected void handleReply() {
        model.commentsModel.reply(model);
    }

    @Override
    protected void handleRemove() {
        model.commentsModel.remove(model);
    }
    
    @Override
    protected void handleResolve() {
        // Resolve passes true; reopen below passes false.
        model.resolve(true);
    }
    
    @Override
    protected void handleReopen() {
        model.resolve(false);
    }
    
    @Override
    public void refresh() {
        // This relies on create having built the resolve and reopen slots, which happens only when
        // some action was allowed.
        resolveButton.setVisible(!model.isResolvedComment());
        reopenButton.setVisible(model.isResolvedComment());
    }
}
