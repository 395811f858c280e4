/*
 * Presents a work item's comments as a tree field whose id is the name of the comments entry in
 * WorkItemFieldsEnum. The base class handles the tree itself; this subclass supplies the work
 * item's root comments and wraps each comment as a ProxyComment in the same transaction.
 */
package com.cydevia.alm.server.api.model.wi;

import com.cydevia.alm.server.api.model.comment.ProxyComment;
import com.cydevia.alm.server.api.model.comment.ProxyCommentBaseTreeField;
import com.cydevia.alm.shared.api.model.comment.Comment;
import com.cydevia.alm.shared.api.model.comment.CommentsTreeField;
import com.cydevia.alm.shared.api.model.wi.WorkItemFieldsEnum;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.ICommentBase;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.model.IPObjectList;

import org.jetbrains.annotations.NotNull;

public class ProxyWorkItemCommentsTreeField extends ProxyCommentBaseTreeField<IWorkItem, Comment> implements CommentsTreeField {

    protected ProxyWorkItemCommentsTreeField(@NotNull IWorkItem object,
            @NotNull InternalReadOnlyTransaction transaction) {
        super(WorkItemFieldsEnum.comments.name(), object, transaction);
    }

    @NotNull
    @Override
    protected IPObjectList<IComment> getRootComments() {
        return object.getRootComments();
    }

    @NotNull
    @Override
    protected Comment wrapComment(@NotNull ICommentBase comment) {
        // The cast assumes every comment the base class passes in is an IComment.
        return new ProxyComment((IComment)comment, transaction);
    }
}
