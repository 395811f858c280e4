/*
 * Creates and lists the comments of one container object. The comment prototype's persistence
 * annotations decide which field on the container holds the comments and which field on a comment
 * points back to the container. The constructor checks the prototype, the optional title field and
 * both annotations up front and throws IllegalArgumentException on any gap, so the other methods
 * can rely on them. Listing copies and filters the container's comment list, and creation fills a
 * new instance without saving it.
 */
package com.cydevia.alm.tracker.internal.model.comments;

import com.cydevia.alm.projects.model.IUniqueObject;
import com.cydevia.alm.tracker.model.ICommentBase;
import com.cydevia.alm.tracker.model.ICommentsManager;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.spi.PObjectList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommentsManager<T extends ICommentBase<T>> implements ICommentsManager<T> {

    @NotNull
    private IUniqueObject container;
    @NotNull
    private String commentPrototypeName;
    @Nullable
    private String commentTitleField;
    @NotNull
    private String commentsField;
    @NotNull
    private String containerField;

    /**
     * Without a title field, creating a comment with a non-null title throws.
     */
    public CommentsManager(@NotNull IUniqueObject container, @NotNull String commentPrototypeName) {
        this(container, commentPrototypeName, null);
    }

    public CommentsManager(@NotNull IUniqueObject container, @NotNull String commentPrototypeName, @Nullable String commentTitleField) {
        this.container = container;

        IPrototype commentPrototype = container.getDataSvc().getPrototype(commentPrototypeName);
        if (commentPrototype == null) {
            throw new IllegalArgumentException("comment prototype does not exist: " + commentPrototypeName);
        }
        this.commentPrototypeName = commentPrototypeName;
        if (commentTitleField != null && !commentPrototype.isKeyDefined(commentTitleField)) {
            throw new IllegalArgumentException("comment title field is not defined: prototype=" + commentPrototypeName + ", field=" + commentTitleField);
        }
        this.commentTitleField = commentTitleField;

        // The back-reference annotation names the container field that lists the comments;
        // getComments reads that field.
        String containerBackRef = commentPrototype.getAnnotationValue("com.cydevia.platform.persistence.container.backref");
        if (containerBackRef == null) {
            throw new IllegalArgumentException("comment prototype does not have container back reference annotation: " + commentPrototypeName);
        }
        this.commentsField = containerBackRef;

        // Context references name the comment's fields that point at its contexts; after project
        // is removed, the first remaining one becomes the container field. Example: values project
        // and parent leave parent. If several remain, the choice follows the collection's
        // iteration order.
        Collection<String> contextRefs = new ArrayList(commentPrototype.getAnnotationValues("com.cydevia.platform.persistence.context.ref"));
        contextRefs.remove("project");// the container is the context reference other than the project
        if (contextRefs.isEmpty()) {
            throw new IllegalArgumentException("comment prototype does not have container context reference annotation: " + commentPrototypeName);
        }
        this.containerField = contextRefs.iterator().next();
    }

    @NotNull
    private IPObjectList<T> getComments() {
        return (IPObjectList) container.getValue(this.commentsField);
    }

    @NotNull
    public IPObjectList<T> getRootComments() {
        // Resolved root comments are included.
        return this.getRootComments(true);
    }

    @NotNull
    public IPObjectList<T> getRootComments(boolean includeResolved) {
        // The list is copied so filtering never changes the container's own list. A comment with a
        // parent is dropped, and a resolved root is dropped only when includeResolved is false.
        // Example: with includeResolved false, a resolved root and every reply are removed, while
        // an open root stays.
        List<T> result = new ArrayList(getComments());
        for (Iterator<T> i = result.iterator(); i.hasNext();) {
            T comment = i.next();
            // unresolvable comments are always kept
            if (!comment.isUnresolvable()) {
                boolean rootComment = comment.getParentComment() == null;
                if (!rootComment || !includeResolved && comment.isResolvedComment()) {
                    i.remove();
                }
            }
        }
        return new PObjectList(container.getDataSvc(), result);
    }

    /**
     * Builds a new instance of the comment prototype tied to the container's project and to the
     * container, with the current user as author, the current time as creation date and the given
     * text; saving is left to the caller.
     */
    @NotNull
    public T createComment(@NotNull Text text) {
        T comment = (T) this.container.getDataSvc().createInstance(commentPrototypeName);
        comment.setValue("project", this.container.getProject());
        comment.setValue(this.containerField, this.container);
        comment.setValue("author", comment.getTrackerService().getProjectsService().getCurrentUser());
        comment.setValue("created", new Date());
        comment.setValue("text", text);
        return comment;
    }

    /**
     * A non-null title needs a configured title field, otherwise UnsupportedOperationException is
     * thrown; a null title yields a comment without a title.
     */
    @NotNull
    protected T createComment(@NotNull Text text, @Nullable String title) {
        if (title != null && commentTitleField == null) {
            throw new UnsupportedOperationException("Cannot create comment with title for prototype: " + this.commentPrototypeName);
        }
        T comment = this.createComment(text);
        if (title != null) {
            comment.setValue(commentTitleField, title);
        }
        return comment;
    }
}
