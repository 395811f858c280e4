/*
 * Generic contract for objects owning attachments of type T, which are created from a file name,
 * optional title and content stream, then listed, found by id or deleted.
 */
package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.model.IPObjectList;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IWithAttachments<T extends IAttachmentBase> {

    String KEY_ATTACHMENTS = "attachments";

    @NotNull
    T createAttachment(@NotNull String fileName, @Nullable String title, @NotNull InputStream contentStream);

    @NotNull
    IPObjectList<T> getAttachments();

    /**
     * May return null, so callers must check.
     */
    @Nullable
    T getAttachment(@NotNull String id);

    void deleteAttachment(@NotNull T attachment);
}
