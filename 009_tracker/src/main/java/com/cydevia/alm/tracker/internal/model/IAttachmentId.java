/*
 * Identifies an attachment by id and persisted id, with a document flag.
 */
package com.cydevia.alm.tracker.internal.model;

import org.jetbrains.annotations.NotNull;

public interface IAttachmentId {

    @NotNull
    String getId();

    boolean isDocument();

    @NotNull
    String getPersistedId();
}
