/*
 * Snapshots the comments model's pending changes when it is built, and persist later replays them
 * against the current document. It collects three groups: ids to delete, save requests for new
 * comments, and save requests for existing root comments. A comment below a removed ancestor is
 * left out of every group, since removing the ancestor covers it. persist deletes first, then
 * writes new comments, then modified roots.
 */
package com.cydevia.alm.shared.dle.sidebar.comments;

import com.cydevia.alm.shared.api.model.document.internal.DocumentComment;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.dle.DlePersistContext;
import com.cydevia.alm.shared.dle.persist.DleSubSaveRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleCommentsSaveRequest extends DleSubSaveRequest {

    private transient DleCommentsModel model;
    private StrictHashSet<String> removedCommentIds;
    private StrictListImpl<DleSubSaveRequest> newComments = new StrictListImpl<DleSubSaveRequest>();
    private StrictListImpl<DleSubSaveRequest> modifiedRootComments = new StrictListImpl<DleSubSaveRequest>();

    DleCommentsSaveRequest() {
        this.removedCommentIds = new StrictHashSet<String>();
    }

    DleCommentsSaveRequest(@NotNull DleCommentsModel model) {
        this.model = model;
        this.removedCommentIds = new StrictHashSet<String>();
        // A removed comment's id is listed only if no ancestor is removed. Example: if root R and
        // its reply C are both removed, only R's id is kept.
        for (DleCommentModel comment : model.removedComments) {
            if (!isRemovedOrUnderRemoved(comment.getParent())) {
                removedCommentIds.add(comment.getId());
            }
        }
        // New comments are skipped when they or an ancestor are removed; a null save request adds
        // nothing.
        for (DleCommentModel comment : model.newComments) {
            if (!isRemovedOrUnderRemoved(comment)) {
                DleSubSaveRequest commentSaveRequest = comment.createSaveRequest();
                if (commentSaveRequest != null) {
                    newComments.add(commentSaveRequest);
                }
            }
        }
        // New roots are excluded here because the newComments loop already handles them; this loop
        // covers loaded roots only.
        for (DleCommentModel comment : model.rootComments.values()) {
            if (!comment.isNew() && !isRemovedOrUnderRemoved(comment)) {
                DleSubSaveRequest commentSaveRequest = comment.createSaveRequest();
                if (commentSaveRequest != null) {
                    modifiedRootComments.add(commentSaveRequest);
                }
            }
        }
    }

    /**
     * Walks up the parent chain; a null comment, such as the parent of a root, counts as not
     * removed.
     */
    private boolean isRemovedOrUnderRemoved(@Nullable DleCommentModel comment) {
        if (comment == null) {
            return false;
        }
        if (model.removedComments.contains(comment)) {
            return true;
        }
        if (comment.getParent() != null) {
            return isRemovedOrUnderRemoved(comment.getParent());
        }
        return false;
    }

    @Override
    public void persist(@NotNull DlePersistContext persistContext) {
        for (String id : removedCommentIds) {
            // Ids with no matching comment in the current document are skipped.
            DocumentComment comment = persistContext.getCurrentDocument().getCommentById(id);
            if (comment != null) {
                comment.getUpdatable(persistContext.getTransaction()).remove();
            }
        }
        for (DleSubSaveRequest newComment : newComments) {
            newComment.persist(persistContext);
        }
        for (DleSubSaveRequest modifiedComment : modifiedRootComments) {
            modifiedComment.persist(persistContext);
        }
    }

}
