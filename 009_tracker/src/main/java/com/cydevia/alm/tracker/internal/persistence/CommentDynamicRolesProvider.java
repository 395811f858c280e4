/*
 * Adds dynamic roles for a comment by comparing the user name with user ids. The comment's own
 * author gets "comment_author". The author of the object the comment belongs to gets
 * "document_author" for module comments and "author" for work item and test run comments.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.ICommentBase;
import com.cydevia.alm.tracker.model.IModuleComment;
import com.cydevia.alm.tracker.model.ITestRunComment;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.IDynamicRolesProvider;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class CommentDynamicRolesProvider implements IDynamicRolesProvider {
    @Override
    public void fillDynamicRoles(@NotNull Set<String> roles, @NotNull String userName, @NotNull IPObject pobject) {
        ICommentBase comment = (ICommentBase) pobject;
        final IUser commentAuthor = comment.getAuthor();
        if (commentAuthor != null && userName.equals(comment.getAuthor().getId())) {
            roles.add("comment_author");
        }

        // The branches are tried in order, so a module comment without a module falls through to
        // the later instanceof checks.
        if (comment instanceof IModuleComment && ((IModuleComment) comment).getModule() != null) {

            final IUser docAuthor = ((IModuleComment) comment).getModule().getAuthor();
            if (docAuthor != null && userName.equals(docAuthor.getId())) {
                // Module authors get a different role name than work item and test run authors, so
                // permission rules must name both.
                roles.add("document_author");
            }
        } else if (comment instanceof IComment && ((IComment) comment).getWorkItem() != null) {
            final IUser docAuthor = ((IComment) comment).getWorkItem().getAuthor();
            if (docAuthor != null && userName.equals(docAuthor.getId())) {
                roles.add("author");
            }
        } else if (comment instanceof ITestRunComment) {
            final IUser author = ((ITestRunComment) comment).getTestRun().getAuthor();
            if (author != null && userName.equals(author.getId())) {
                roles.add("author");
            }
        }
    }
}
