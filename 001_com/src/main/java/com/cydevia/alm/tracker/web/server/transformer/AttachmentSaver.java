/*
 * Applies one client-side attachment description to a container. It can store a newly uploaded
 * file as a new attachment, swap the content of an existing attachment, or change only a title.
 * Uploaded file ids are resolved inside the upload folder, and an id whose normalized path leaves
 * that folder is rejected. The overwrite flag decides which existing attachment is targeted, and
 * the isUpdate flag together with that lookup decides whether a new one is created. A null return
 * means nothing was changed.
 */
package com.cydevia.alm.tracker.web.server.transformer;

import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.internal.AttachmentUtils;
import com.cydevia.alm.tracker.model.IAttachmentBase;
import com.cydevia.alm.tracker.model.IWithAttachments;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.portal.internal.server.fileupload.FileUploadServlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttachmentSaver {
    private static final Logger logger = Logger.getLogger(AttachmentSaver.class);

    //Handles upload of attachments and modifications of attachment titles
    @Nullable
    public IAttachmentBase save(@NotNull JSAttachment jsAtt, @NotNull IWithAttachments container, boolean isLiveDoc) {
        // Returns null when the uploaded file no longer exists, or when neither an upload nor a
        // title change is requested. A rejected path surfaces as a RuntimeException from the catch
        // below.
        try {
            //if file is uploaded
            if (jsAtt.uploadedFileId != null) {
                Path uploadFolder = Paths.get(FileUploadServlet.getUploadFolder());
                Path normalizedPath = uploadFolder.resolve(jsAtt.uploadedFileId).normalize().toAbsolutePath();
                // Example: with folder /tmp/up and id a/../../x, the resolved path normalizes to
                // /tmp/x. That does not start with /tmp/up, so the call fails before any file is
                // opened.
                if (!normalizedPath.startsWith(uploadFolder)) {
                   String message = "Possible security attack, attempting to access a file outside the usual upload folder: " + normalizedPath;
                   logger.error(message);
                   throw new FileNotFoundException(message);
                }
                File file = new File(FileUploadServlet.getUploadFolder(), jsAtt.uploadedFileId);
                //if file not exist doing nothing
                if (!file.exists()) {
                    return null;
                }

                FileInputStream fileInputStream = new FileInputStream(file);
                //real file name without unique id
                String fileName = AttachmentUtils.getRealFileName(ObjectUtils.notNull(jsAtt.getFilename()));
                //attachment to be replaced
                String attachmentId = jsAtt.isOverwriteExisting() ? jsAtt.getOverwrittenId() : jsAtt.getId();
                IAttachmentBase attachmentByFileName = attachmentId == null ? null : container.getAttachment(attachmentId);

                //if new attachment
                if (jsAtt.getValue("isUpdate") == null && !jsAtt.isOverwriteExisting() || attachmentByFileName == null) {
                    IAttachmentBase createdAttachment;
                    String title = "";
                    //create LiveDocAttachment (used for creation of Live Doc)
                    if (isLiveDoc) {
                        // The whole file is read into one buffer sized from its length and decoded
                        // as ISO-8859-1, one character per byte, to become the title. A read error
                        // keeps the empty title.
                        byte[] fileContent = new byte[(int) file.length()];
                        try {
                            fileInputStream.read(fileContent);
                            title = new String(fileContent, "ISO-8859-1");
                            fileInputStream.close();
                        } catch (IOException ignored) {
                            // title stays empty
                        }
                        // The first stream was consumed and closed while reading the title, so a
                        // fresh stream supplies the content.
                        fileInputStream = new FileInputStream(file);
                        createdAttachment = container.createAttachment(fileName, title, fileInputStream);
                        createdAttachment.setDataStream(fileInputStream);
                        createdAttachment.save();
                        // Unlike the plain branch, this one also appends the new attachment to the
                        // container's attachment list.
                        container.getAttachments().add(createdAttachment);
                        return createdAttachment;
                    }
                    //create normal attachment
                    title = jsAtt.getTitle();
                    createdAttachment = container.createAttachment(fileName, title, fileInputStream);
                    createdAttachment.save();
                    return createdAttachment;
                }
                //if swap file
                attachmentByFileName.setDataStream(fileInputStream);
                attachmentByFileName.setValue("title", jsAtt.getTitle());
                attachmentByFileName.save();
                return attachmentByFileName;

            } else {//file is not uploaded
                //if title modification only
                if (jsAtt.getId() != null && jsAtt.getValue("isTitleUpdate") != null) {
                    IAttachmentBase attachmentByFileName = container.getAttachment(jsAtt.getId());
                    attachmentByFileName.setValue("title", jsAtt.getTitle());
                    attachmentByFileName.save();
                    return attachmentByFileName;
                }
                return null; //file not modified
            }
        } catch (FileNotFoundException e) {
            // Wraps the checked exception, including the rejected-path case above, so callers need
            // not declare it.
            throw new RuntimeException(e);
        }
    }
}
