/*
 * Abstract base for enumerated bubble requests over user fields. It adds a protected allUsers flag
 * and a static check for whether a field id is one of four author-style user paths. Constructors
 * pass the models and initial query straight to the enumerated base.
 */
package com.cydevia.alm.shared.tracker.query.impl.user;

import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.AbstractEnumeratedBubbleRequest;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubbleModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class UserBubbleRequest extends AbstractEnumeratedBubbleRequest implements Cloneable {

    public static final String AUTHOR_ID = "author.id";
    public static final String AUTHOR_COMMENT_ID = "comments.author.id";
    public static final String AUTHOR_ATTACHMENT_ID = "attachments.author.id";
    public static final String AUTHOR_WORK_RECORD_ID = "workRecords.user.id";

    /**
     * Returns true only for an exact match with one of the four author constants; ASSIGNEE_ID,
     * null or any other id gives false.
     */
    public static boolean isAuthor(String fieldId) {
        if (AUTHOR_ID.equals(fieldId)
                || AUTHOR_COMMENT_ID.equals(fieldId)
                ||  AUTHOR_WORK_RECORD_ID.equals(fieldId)
                || AUTHOR_ATTACHMENT_ID.equals(fieldId)) {
            return true;
        }
        return false;
    }

    public static final String ASSIGNEE_ID = "assignee.id";
    
    /**
     * Defaults to false and changes only through setAllUsers; nothing in this class reads it.
     */
    protected boolean allUsers;
    
    protected UserBubbleRequest() {
    }
    
    public UserBubbleRequest(@NotNull EnumeratedBubbleModel trivialModel,
            @Nullable EnumeratedBubbleModel initialModel, @Nullable LuceneQueryPart initialQuery) {
        super(trivialModel, initialModel, initialQuery);
    }

    public void setAllUsers(boolean allUsers) {
        this.allUsers = allUsers;
    }
    
}
