/*
 * Comment attached to a work item, adding the work item link, title and visibility list to the
 * shared comment behaviour. Child comments are created on the owning work item and then linked to
 * this comment as their parent.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class Comment extends CommentBase<IComment> implements IComment {

    public Comment(ITrackerService trackerService, IPrototype prototype) {
        super(trackerService, prototype);
    }

    public Comment(ITrackerService trackerService, SubterraURI uri) {
        super(trackerService, uri);
    }

    public Comment(ITrackerService trackerService, SubterraURI uri, IDataObject dao) {
        super(trackerService, uri, dao);
    }

    @Override
    public IWorkItem getWorkItem() {
        return (IWorkItem) getValue("workItem");
    }

    @Override
    @SuppressWarnings("rawtypes")
    public List getVisibleTo() {
        return (List) getValue("visibleTo");
    }

    @Override
    public String getTitle() {
        return (String) getValue("title");
    }

    @Override
    @NotNull
    public IComment createChildComment(final Text text, final boolean reopen) {
        // Creates a reply with no title and no visibility list, and reopens the thread only when
        // reopen is true.
        return createChildCommentInternal(text, null, null, reopen);
    }

    @Override
    @NotNull
    public IComment createChildComment(final Text text, final String title, final List visibleTo) {
        // This variant always reopens the thread.
        return createChildCommentInternal(text, title, visibleTo, true);
    }

    @NotNull
    private IComment createChildCommentInternal(final Text text, final String title, final List visibleTo,
            final boolean reopen) {
        // The reply is created on the work item, not under this comment; processCreatedComment
        // then sets this comment as its parent.
        final IComment c = getWorkItem().createComment(text, title, visibleTo);
        processCreatedComment(c, reopen);
        return c;
    }

    @NotNull
    @Override
    protected String getContainerKey() {
        // "workItem" is the key that CommentBase excludes when copying and reads to find the
        // container for signature messages.
        return "workItem";
    }
}
