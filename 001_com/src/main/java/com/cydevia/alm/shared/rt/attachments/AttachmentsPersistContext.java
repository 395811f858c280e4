/*
 * Tracks the file names a document's attachments currently use, so that copied attachments get
 * names not yet taken. The constructor feeds every attachment of the document through
 * registerAttachment, which adds the names of live attachments and drops those marked removed; for
 * a repeated name, the later call wins. copyAttachment picks a free name, asks the document to
 * make the copy and records the name the copy actually got. The no-argument constructor leaves
 * document null and exists for serialization such as GWT RPC; copyAttachment needs the document
 * constructor.
 */
package com.cydevia.alm.shared.rt.attachments;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.model.attachment.AttachmentReference;
import com.cydevia.alm.shared.api.model.attachment.internal.InternalUpdatableWithAttachments;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class AttachmentsPersistContext<T extends AttachmentReference> implements IsSerializable, Serializable {
    private InternalUpdatableWithAttachments<T> document;

    @NotNull
    private Set<String> existingFileNames = new HashSet<>();

    private int attachmentCounter = 0;

    public AttachmentsPersistContext() { // empty
    }

    public AttachmentsPersistContext(@NotNull InternalUpdatableWithAttachments<T> document) {
        this.document = document;
        for (JSAttachment attachment : this.document.getAttachments()) {
            registerAttachment(attachment);
        }
    }

    @NotNull
    public String copyAttachment(@NotNull T sourceAttachment) {
        // If the document returns null, the source name is returned unchanged and nothing is
        // recorded.
        T newAttachment = document.copyAttachment(sourceAttachment, adgustToUniqueName(sourceAttachment.name()));
        if (newAttachment != null) {
            String fileName = newAttachment.name();
            existingFileNames.add(fileName);
            return fileName;
        } else {
            return sourceAttachment.name();
        }
    }

    /**
     * Splits the name at its last dot and appends -2, -3 and so on to the base until the name is
     * free. For example, with chart.png and chart-2.png taken, chart.png becomes chart-3.png, and
     * readme becomes readme-2. The result is not recorded here.
     */
    private String adgustToUniqueName(@NotNull String originalName){
        String fileNameBase = originalName;
        String fileNameExt = "";

        int lastDotIdx = originalName.lastIndexOf('.');
        if (lastDotIdx >= 0) {
            fileNameBase = originalName.substring(0, lastDotIdx);
            // extension including the dot
            fileNameExt = originalName.substring(lastDotIdx);
        }
        String destAttachmentName = originalName;

        int idx = 2;
        while (existingFileNames.contains(destAttachmentName)) {
            destAttachmentName = fileNameBase + "-" + (idx++) + fileNameExt;
        }

        return destAttachmentName;
    }

    public void registerAttachment(@NotNull JSAttachment attachment) {
        String fileName = attachment.getFilename();
        if (attachment.isRemoved()) {
            existingFileNames.remove(fileName);
        } else {
            existingFileNames.add(fileName);
        }
    }

    public void setAttachmentCounter(int val) {
        this.attachmentCounter = val;
    }

    public int getAttachmentCounter() {
        return attachmentCounter;
    }
}
