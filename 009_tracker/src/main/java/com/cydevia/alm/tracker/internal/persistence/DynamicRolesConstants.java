package com.cydevia.alm.tracker.internal.persistence;

/**
 * Constants for dynamic roles.
 */
public final class DynamicRolesConstants {

    /**
     * The assignee of the work item.
     */
    public static final String ROLE_ASSIGNEE = "assignee";
    /**
     * The author of the work item.
     */
    public static final String ROLE_AUTHOR = "author";
    /**
     * The author of the document.
     */
    public static final String ROLE_DOCUMENT_AUTHOR = "document_author";
    /**
     * The author of the comment.
     */
    public static final String ROLE_COMMENT_AUTHOR = "comment_author";
    
}
