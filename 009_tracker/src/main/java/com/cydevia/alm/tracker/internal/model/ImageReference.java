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
    @Nullable
    private final String oldLiveDocRevision;

    public ImageReference(@NotNull Type type, @NotNull String attachmentId) {
        this(type, attachmentId, null);
    }

    private ImageReference(@NotNull Type type, @NotNull String attachmentId, @Nullable String oldLiveDocRevision) {
        this.type = type;
        this.attachmentId = attachmentId;
        this.oldLiveDocRevision = oldLiveDocRevision;
    }

    /**
     * @return the reference the url holds, or null when it holds none.
     */
    @Nullable
    public static ImageReference fromString(@Nullable String url) {
        // The prefixes differ, so at most one type can match.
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
        // A bare prefix such as "attachment:" yields null rather than a reference with an empty
        // id.
        if (url == null || !url.startsWith(type.getPrefix()) || url.length() == type.getPrefix().length()) {
            return null;
        }
        String rest = url.substring(type.getPrefix().length());
        // Images of old LiveDoc documents are written "workitemimg:/<revision>/<attachment id>".
        if (type == Type.WORK_ITEM && rest.startsWith("/") && rest.indexOf('/', 1) > 1) {
            int slash = rest.indexOf('/', 1);
            return new ImageReference(type, rest.substring(slash + 1), rest.substring(1, slash));
        }
        return new ImageReference(type, rest);
    }

    @NotNull
    public Type getType() {
        return type;
    }

    @NotNull
    public IAttachmentId getAttachmentId() {
        // Only DOCUMENT references pass true.
        return new AttachmentId(attachmentId, type == Type.DOCUMENT);
    }

    /**
     * @return the revision of the attachment that an image of an old LiveDoc document refers to, or null.
     */
    @Nullable
    public String getOldLiveDocRevision() {
        return oldLiveDocRevision;
    }

    /**
     * @return whether the attachment's name is that of an image format that can be shown.
     */
    public boolean isSupportedImage() {
        return AttachmentBase.SupportedImageFormat.isSupportedImageName(attachmentId);
    }

    @Override
    public String toString() {
        // Rebuilds the form it was parsed from, so "workitemimg:/1234/img.png" prints unchanged.
        return type.getPrefix() + (oldLiveDocRevision != null ? "/" + oldLiveDocRevision + "/" : "") + attachmentId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ImageReference)) {
            return false;
        }
        ImageReference other = (ImageReference) obj;
        // The revision is left out, so two references to one attachment at different revisions are
        // equal; hashCode follows the same rule.
        return type == other.type && attachmentId.equals(other.attachmentId);
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + attachmentId.hashCode();
    }
}
