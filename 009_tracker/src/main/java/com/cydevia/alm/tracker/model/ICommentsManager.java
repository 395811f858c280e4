package com.cydevia.alm.tracker.model;

import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.model.IPObjectList;

import org.jetbrains.annotations.NotNull;

/**
 * @param <T> comment class this one manages
 */
public interface ICommentsManager<T extends ICommentBase<T>> {

    /**
     * @return root comments belonging to the work item
     */
    @NotNull
    IPObjectList<T> getRootComments();

    /**
     * @param isExpanded whether the returned list should have expanded comments
     * @return root comments belonging to the work item
     */
    @NotNull
    IPObjectList<T> getRootComments(boolean isExpanded);

    /**
     * Adds (creates) a new comment to the work item.
     * 
     * @param text comment text
     * @return newly created comment
     */
    @NotNull
    T createComment(@NotNull Text text);
}
