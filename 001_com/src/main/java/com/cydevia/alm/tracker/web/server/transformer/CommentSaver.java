/*
 * Persists comments sent from the web UI, including their reply trees. A comment is stored only
 * when it is marked as added and carries text or a title. With a parent URI it is created as a
 * child of that stored comment. Otherwise the subclass creates the top-level comment, and each
 * nested reply is created, saved and recursed into depth first. Creation date, author and the
 * secure tag are copied from the client object when present.
 */
package com.cydevia.alm.tracker.web.server.transformer;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ICommentBase;
import com.cydevia.alm.tracker.web.internal.shared.JSComment;
import com.cydevia.core.util.types.Text;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.subterra.base.SubterraURI;

import java.net.URISyntaxException;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

abstract class CommentSaver {
    @NotNull
    private final static Logger log = Logger.getLogger(WorkitemTransformer.class);
    @NotNull
    private final ITrackerService trackerService;

    public CommentSaver(@NotNull ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

    /**
     * Subclasses create the top-level comment in their own container; addComment then applies the
     * details and saves it.
     */
    @NotNull
    abstract ICommentBase createComment(@NotNull JSComment jsComment);

    public void addComment(@NotNull JSComment jsComment) {
        if (jsComment.isAdded() && isCommentFilled(jsComment)) {
            // A reply to an existing comment is saved on its own; its nested replies are not
            // walked here.
            if (jsComment.parentUri != null) {
                try {
                    ICommentBase parent = (ICommentBase)trackerService.getDataService().getInstance(SubterraURI.getSubterraURI(jsComment.parentUri));
                    ICommentBase childComment = parent.createChildComment(Text.plain(jsComment.getText()), false);
                    addCommentDetails(jsComment, childComment);
                    childComment.save();
                } catch (URISyntaxException e) {
                    // An unparsable parent URI is logged and the reply is not stored.
                    log.error(e.getMessage(), e);
                }
            } else {
                ICommentBase comment = createComment(jsComment);
                addCommentDetails(jsComment, comment);
                comment.save();
                // The parent is saved before its replies are created from it.
                traverseAndSaveChildComments(jsComment, comment);
            }
        }
    }

    private void traverseAndSaveChildComments(@NotNull JSComment jsComment, @NotNull ICommentBase comment) {
        final List<JSComment> childComments = jsComment.getChildComments();
        if (childComments != null) {
            for (final Object element : childComments) {
                final JSComment child = (JSComment) element;
                final ICommentBase childComment = comment.createChildComment(Text.plain(child.getText()), false);
                addCommentDetails(child, childComment);
                childComment.save();
                traverseAndSaveChildComments(child, childComment);
            }
        }
    }

    private void addCommentDetails(@NotNull JSComment jsComment, @NotNull ICommentBase comment) {
        final JSDate created = jsComment.getCreated();
        if (created != null) {
            comment.setValue("created", created.getDate()); //$NON-NLS-1$
        }
        if (jsComment.getAuthor() != null) {
            comment.setValue("author", trackerService.getTrackerUser(jsComment.getAuthor().getId())); //$NON-NLS-1$
        }
        if (jsComment.secure) {
            comment.getTags().addOption("secure"); //$NON-NLS-1$
        }
    }

    private boolean isCommentFilled(@NotNull JSComment comment) {
        // Example: empty text with the title Hi counts as filled, while empty text with a null
        // title does not.
        if (comment.getText().length() > 0 || (comment.getTitle() != null && comment.getTitle().length() > 0)) {
            return true;
        }
        return false;
    }
}
