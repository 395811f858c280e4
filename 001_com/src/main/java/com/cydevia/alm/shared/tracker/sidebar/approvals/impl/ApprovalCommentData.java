package com.cydevia.alm.shared.tracker.sidebar.approvals.impl;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * Comment given with an approval: who wrote it and when, the original comment's HTML and the new
 * text being written.
 */
public class ApprovalCommentData {

    @Nullable
    private String userId;
    @Nullable
    private String userName;
    /**
     * The setter stores, and the getter returns, the same Date object the caller passed in.
     * Changes the caller makes to it afterwards show here.
     */
    @Nullable
    private Date timestamp;
    @Nullable
    private String originalCommentHtml;
    @Nullable
    private String newCommentText;

    /**
     * Every field starts null and may stay null, so readers must handle each one being missing.
     */
    public ApprovalCommentData() {
    }

    @Nullable
    public String getUserId() {
        return userId;
    }

    public void setUserId(@Nullable String userId) {
        this.userId = userId;
    }

    @Nullable
    public String getUserName() {
        return userName;
    }

    public void setUserName(@Nullable String userName) {
        this.userName = userName;
    }

    @Nullable
    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(@Nullable Date timestamp) {
        this.timestamp = timestamp;
    }

    @Nullable
    public String getOriginalCommentHtml() {
        return originalCommentHtml;
    }

    public void setOriginalCommentHtml(@Nullable String originalCommentHtml) {
        this.originalCommentHtml = originalCommentHtml;
    }

    @Nullable
    public String getNewCommentText() {
        return newCommentText;
    }

    public void setNewCommentText(@Nullable String newCommentText) {
        this.newCommentText = newCommentText;
    }
}
