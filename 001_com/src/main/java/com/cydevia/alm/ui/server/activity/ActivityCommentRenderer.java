/*
 * Renders a field diff of comments as HTML for an activity entry. The output is a div holding a
 * gray label and then one block per comment in the diff's added collection. A comment counts as
 * resolved or reopened when the same comment ID appears in both the removed and the added
 * collection and its resolved flag differs between the two. That check picks both the label text
 * and the status badge shown before each comment. Titles are written with appendText, while
 * comment bodies are converted to HTML and written with appendHTML.
 */
package com.cydevia.alm.ui.server.activity;

import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.ICommentBase;
import com.cydevia.alm.tracker.model.ITestRunComment;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActivityCommentRenderer {
    /**
     * The two resolved-flag transitions that get a badge; null stands for no transition.
     */
    private enum CommentStatus {
        RESOLVED, 
        REOPEN
    }
    
    /**
     * The steps run in this order: open the div, write the label, write the comments, then close
     * the div with raw HTML.
     */
    public void renderComment(final @NotNull IHTMLBuilder builder, @NotNull final IFieldDiff diff) {
        builder.appendElementStart("div", null, null, null);
        renderCommentLabel(builder, hasCommentStatus(diff));
        renderCommentsContent(builder, diff);
        builder.appendHTML("</div>");
    }
    
    /**
     * Returns true at the first added comment whose resolved flag changed. A null added
     * collection, or one with only new or unchanged comments, gives false.
     */
    private boolean hasCommentStatus(final @NotNull IFieldDiff diff) {
        Collection<?> addedCollection = diff.getAdded();
        if (addedCollection != null) {
            for (Object commentObj : addedCollection) {
                ICommentBase comment = (ICommentBase) commentObj;
                CommentStatus commentStatus = getCommentStatusById(diff, comment);
                if (commentStatus != null) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Example: before has resolved=false and after has resolved=true, giving RESOLVED; the reverse
     * gives REOPEN. Equal flags, or a comment missing from the removed collection (a new comment),
     * give null.
     */
    private CommentStatus getCommentStatusById(final @NotNull IFieldDiff diff, final @NotNull ICommentBase comment) {
        String commentId = comment.getId();
        
        ICommentBase commentBefore = getCommentById(diff.getRemoved(), commentId);
        ICommentBase commentAfter = getCommentById(diff.getAdded(), commentId);
        
        if (commentBefore != null && commentAfter != null) {
            if (!commentBefore.isResolvedComment() && commentAfter.isResolvedComment()) {
                return CommentStatus.RESOLVED;
            } else if (commentBefore.isResolvedComment() && !commentAfter.isResolvedComment()) {
                return CommentStatus.REOPEN;
            } else  {
                return null;
            }
        }

        return null;
    }
    
    @Nullable
    private ICommentBase getCommentById(final @Nullable Collection<?> commentCollection, final @Nullable String commentId) {
        if (commentCollection != null) {
            for (Object commentObj : commentCollection) {
                ICommentBase comment = (ICommentBase) commentObj;
                if (commentId != null && commentId.equals(comment.getId())) {
                    return comment;
                }
            }
        }
        
        return null;
    }
    
    private void renderCommentsContent(final @NotNull IHTMLBuilder builder, final @NotNull IFieldDiff diff) {
        Collection<?> addedCollection = diff.getAdded();
        // Only added comments are rendered; a comment present only in the removed collection
        // produces no output.
        for (Object commentObj : addedCollection) {
            ICommentBase comment = (ICommentBase) commentObj;
            CommentStatus commentStatus = getCommentStatusById(diff, comment);
            if (commentStatus != null) {
                renderCommentStatusLabel(builder, commentStatus);
            }
            Text text = comment.getText();
            // A null Text leaves commentText null, which emptyString treats as empty below.
            String commentText = text != null ? text.convertToHTML().getContent(): null;
            String commentTitle = null;
            if (comment instanceof ITestRunComment) {
                ITestRunComment testRunComment = (ITestRunComment) comment;
                commentTitle = testRunComment.getTitle();
            }
            // A comment that is both ITestRunComment and IComment ends up with the IComment title,
            // since that check runs second.
            if (comment instanceof IComment) {
                IComment workItemComment = (IComment) comment;
                commentTitle = workItemComment.getTitle();
            }
            
            // A title with no text is written as "title<br>".
            if (!ObjectUtils.emptyString(commentTitle) && ObjectUtils.emptyString(commentText)) {
                builder.appendText(commentTitle);
                builder.appendHTML("<br>");
                continue;
            }
            
            // A title with text is written as "title - text<br>".
            if (!ObjectUtils.emptyString(commentTitle)) {
                builder.appendText(commentTitle);
                builder.appendHTML(" - ");
                
                if (!ObjectUtils.emptyString(commentText)) {
                    builder.appendHTML(commentText);
                    builder.appendHTML("<br>");
                }                
                continue;
            }
            
            // Text with no title is written as "text<br>"; a comment with neither writes nothing.
            if (!ObjectUtils.emptyString(commentText)) {
                builder.appendHTML(commentText);
                builder.appendHTML("<br>");
            }
        }
    }

    /**
     * Both branches write the same gray span and differ only in the localized message key.
     */
    private void renderCommentLabel(final @NotNull IHTMLBuilder builder, boolean hasStatus) {
       if (hasStatus) {
           builder.appendElementStart("span", null, "color:gray", null);
           builder.appendText(Localization.getString("activity.comment.updatedComments"));
           builder.appendText(": ");
           builder.appendHTML("</span>");
       } else {
           builder.appendElementStart("span", null, "color:gray", null);
           builder.appendText(Localization.getString("activity.comment.withComments"));
           builder.appendText(": ");
           builder.appendHTML("</span>");
       }
    }
    
    private void renderCommentStatusLabel(final @NotNull IHTMLBuilder builder, final @NotNull CommentStatus status) {
        String color = null;
        String imagePath = null;
        String statusLabel = null;
        // RESOLVED gets gray text with the resolved icon. Any other status gets green text with
        // the reopen arrow.
        if (status == CommentStatus.RESOLVED) {
            color = "#7c7c7c";
            imagePath = "/cydevia/ria/images/actions/resolved.png";
            statusLabel = Localization.getString("activity.comment.resolved");
        } else {
            color = "#418f36";
            imagePath = "/cydevia/ria/images/actions/arrow_reopen.png";
            statusLabel = Localization.getString("activity.comment.reopened");
        }
        builder.appendElementStart("span", null, "font-weight:bold;color:" + color, null);
        // The localized status label is also passed to the image in the last argument.
        builder.appendImage(imagePath, null, "vertical-align:middle;margin-right:4px;", statusLabel);
        builder.appendText(statusLabel);
        builder.appendText(": ");
        builder.appendHTML("</span>");
    }
}
