package com.cydevia.alm.tracker.internal.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reference to an attached image as it is kept in rich text: "workitemimg:&lt;id&gt;" for an
 * attachment of the work item, "attachment:&lt;id&gt;" for an attachment of the document.
 */
public class ImageReference {

    /**
     * Whose attachment the image is.
     */
    public enum Type {
        WORK_ITEM("workitemimg:"), DOCUMENT("attachment:");

        @NotNull
        private final String prefix;

        Type(@NotNull String prefix) {
            this.prefix = prefix;
        }

        @NotNull
        public String getPrefix() {
            return prefix;
        }
    }

    @NotNull
    private final Type type;
    @NotNull
    private final String attachmentId;

    public ImageReference(@NotNull Type type, @NotNull String attachmentId) {
        this.type = type;
        this.attachmentId = attachmentId;
    }

    /**
     * @return the reference the url holds, or null when it holds none.
     */
    @Nullable
    public static ImageReference fromString(@Nullable String url) {
        for (Type type : Type.values()) {
            ImageReference reference = fromString(url, type);
            if (reference != null) {
                return reference;
            }
        }
        return null;
    }

    /**
     * @return the reference the url holds if it is of the given type, else null.
     */
    @Nullable
    public static ImageReference fromString(@Nullable String url, @NotNull Type type) {
        if (url == null || !url.startsWith(type.getPrefix()) || url.length() == type.getPrefix().length()) {
            return null;
        }
        return new ImageReference(type, url.substring(type.getPrefix().length()));
    }

    @NotNull
    public Type getType() {
        return type;
    }

    @NotNull
    public IAttachmentId getAttachmentId() {
        return new AttachmentId(attachmentId, type == Type.DOCUMENT);
    }

    /**
     * @return whether the attachment's name is that of an image format that can be shown.
     */
    public boolean isSupportedImage() {
        return AttachmentBase.SupportedImageFormat.isSupportedImageName(attachmentId);
    }

    @Override
    public String toString() {
        return type.getPrefix() + attachmentId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ImageReference)) {
            return false;
        }
        ImageReference other = (ImageReference) obj;
        return type == other.type && attachmentId.equals(other.attachmentId);
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + attachmentId.hashCode();
    }
}
