/*
 * Read-only view over an ActivityComment used for web service encoding; it forwards text, user id
 * and timestamp directly to the wrapped comment without copying them.
 */
package com.cydevia.alm.ws.encoding.activity;

import com.cydevia.alm.tracker.activity.ActivityComment;
import com.cydevia.core.util.types.Text;

import java.util.Date;

public class ActivityCommentWrapper {

    private ActivityComment delegated;
    
    public ActivityCommentWrapper(ActivityComment delegated) {
        this.delegated = delegated;
    }

    public Text getText() {
        return delegated.getText();
    }

    public String getUserId() {
        return delegated.getUserId();
    }
    
    /**
     * The bean property is timeStamp, while the delegate's getter is getTimestamp.
     */
    public Date getTimeStamp() {
        return delegated.getTimestamp();
    }
}
