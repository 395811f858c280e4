package com.cydevia.alm.tracker.model;

import com.cydevia.core.util.types.Text;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Work item comment; adds a title, the owning work item and visibility on top of ICommentBase.
 */
public interface IComment extends ICommentBase<IComment> {
    String PROTO = "Comment";

    String KEY_TITLE = "title";

    String getTitle();

    String KEY_WORK_ITEM = "workItem";

    IWorkItem getWorkItem();
    
    /**
     * Field key for the list returned by getVisibleTo.
     */
    String KEY_VISIBLE_TO = "visibleTo";
    
    /**
     * Raw list, so element types are unchecked; the warning is suppressed for that reason.
     */
    @SuppressWarnings("rawtypes")
    List getVisibleTo();

    /**
     * @return the root comment uis any..
     */
    @NotNull
    IComment getRootComment();

    /**
     * @return parent comment if any, for the root comment it's always <code>null</code>
     */
    @Nullable
    IComment getParentComment();
    
    /**
     * Creates a new children comment.
     * 
     * @param text comment text
     * @return child comment itself
     */
    @NotNull
    IComment createChildComment(Text text);
    
    /**
     * Creates a new children comment.
     * 
     * @param text comment text
     * @return child comment itself
     */
    @NotNull
    IComment createChildComment(Text text, boolean resolved);

    /**
     * Creates a new children comment.
     * 
     * @param text comment text
     * @param title comment title
     * @param visibleTo names keys
     * @return child comment itself
     * @deprecated use IComment.createChildComment(Text comment) instead
     */
    @Deprecated
    @NotNull
    IComment createChildComment(Text text, String title, List visibleTo);

}
