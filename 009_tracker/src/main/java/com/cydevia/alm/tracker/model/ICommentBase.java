package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.IUniqueObject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.signatures.ISignatureData;
import com.cydevia.alm.tracker.model.signatures.IWorkflowSignature;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.internal.ICommentPermissions;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.spi.IEnumSet;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Self-typed: T is the concrete comment class, so parent, root and child accessors and child
 * creation return that class without casts.
 */
public interface ICommentBase<T extends ICommentBase<T>> extends IUniqueObject {
    String PROTO = "CommentBase";
    
    String KEY_AUTHOR = "author";
    IUser getAuthor();
    
    String KEY_CREATED = "created";
    Date getCreated();
    
    String KEY_TEXT = "text";
    /**
     * Text may be null; check before rendering or editing.
     */
    @Nullable
    Text getText();

    /**
     * Keys for the tree links; a root comment has no parent, so getParentComment returns null for
     * it.
     */
    String KEY_PARENT_COMMENT = "parentComment";

    String KEY_CHILD_COMMENTS = "childComments";

    @NotNull
    IPObjectList<T> getChildComments();

    /**
     * @return the root comment uis any..
     */
    @NotNull
    T getRootComment();

    /**
     * @return parent comment if any, for the root comment it's always <code>null</code>
     */
    @Nullable
    T getParentComment();
    
    /**
     * Creates a new children comment.
     * 
     * @param text comment text
     * @return child comment itself
     */
    @NotNull 
    T createChildComment(Text text);
    
    /**
     * Creates a new children comment.
     * 
     * @param text comment text
     * @return child comment itself
     */
    @NotNull
    T createChildComment(Text text, boolean resolved);
    
    /**
     * Ordering for comment lists: by creation time or by thread hierarchy.
     */
    enum SortBy { Time, Hierarchy };

    String KEY_TAGS = "tags";
    
    IEnumSet<ICommentTagOpt> getTags(); 
    
    /**
     * Field key for the flag read by isResolvedComment and written by setResolvedComment.
     */
    String KEY_RESOLVED = "resolved";
    
    void setResolvedComment(boolean resolved);
    
    boolean isResolvedComment();
    
    /** Key for the signature data structure */
    @NotNull String KEY_SIGNATURE_DATA = "signatureData";

    /**
     * @return signature data of this comment; null if the comment is unsigned
     */
    @Nullable ISignatureData getSignatureData();
    
    /**
     * Creates ISignatureData in this comment, this method only fills the data and
     * doesn't sign the comment. You still need to update the object to save the data.
     * Depending on the comment tags, either "signature" or "approval" must be chosen
     * for the comment. If neither tag is set, "approval" with its tag is automatically
     * set to the comment, and it's then approved.
     * 
     * @param user the user that signed the comment
     * @param reason reason provided by the user for the comment, optional
     * @return signature data created in this comment
     */
    @NotNull ISignatureData setSignatureData(@NotNull IWorkflowSignature user,
            @Nullable String reason);
    
    /**
     * Narrows the inherited can() to comment permissions, never null.
     */
    @Override @NotNull ICommentPermissions can();

    /**
     * @return current instance of the TrackerService
     */
    @NotNull ITrackerService getTrackerService();
}
