/*
 * Adds to the public attachment contract its identifier and a nullable stream of preview data.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IAttachmentBase;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IInternalAttachmentBase extends IAttachmentBase {

    @NotNull
    IAttachmentId getAttachmentId();

    @Nullable
    InputStream getPreviewDataStream();
}
