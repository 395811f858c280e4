/*
 * Saves images from a document as module attachments and remembers, for each image source, the
 * attachment id created for it. Each file name is made unique against the module's existing
 * resolvable attachments and against the names this instance has already used.
 */
package com.cydevia.alm.tracker.internal.roundtrip;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleAttachment;
import com.cydevia.core.util.FileHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ModuleAttachmentCreator {

    private IModule module;
    /**
     * Filled by createAttachment; getAttachmentId returns null for any source that was never
     * created here.
     */
    private Map<String, String> attachmentIdsMap = new HashMap<>();
    private Collection<String> fileNames = null;

    public ModuleAttachmentCreator(IModule module) {
        this.module = module;
    }

    public String getAttachmentId(final String imgSrc) {
        return attachmentIdsMap.get(imgSrc);
    }

    public String createAttachment(final String imgSrc, String fileName, final InputStream content) {
        String attachmentId = createAttachmentInternal(getUniqueFileName(fileName), content);
        attachmentIdsMap.put(imgSrc, attachmentId);
        return attachmentId;
    }

    private String getUniqueFileName(String fileName) {
        // Loaded once, on first use; later calls reuse this list, so attachments added to the
        // module by other means afterwards are not seen.
        if (fileNames == null) {
            fileNames = new ArrayList<>();
            Iterator iterator = module.getAttachments().iterator();
            while (iterator.hasNext()) {
                IModuleAttachment attachment = (IModuleAttachment) iterator.next();
                if (!attachment.isUnresolvable()) {
                    fileNames.add(attachment.getFileName());
                }
            }
        }

        // Tries suffixes from 2 upward: with plan.png and plan_2.png both taken, plan.png becomes
        // plan_3.png.
        if (fileNames.contains(fileName)) {
            final String nameBase = FileHelper.removeExtension(fileName);
            final String nameExt = FileHelper.getExtension(fileName);
            int i = 2;
            do {
                fileName = nameBase + "_" + String.valueOf(i) + "." + nameExt;
                i++;
            } while (fileNames.contains(fileName));
        }
        // The chosen name is recorded so that a later call on this instance gets a different one.
        fileNames.add(fileName);
        return fileName;
    }

    private String createAttachmentInternal(final String fileName, final InputStream content) {
        IModuleAttachment attachment = module.createAttachment(fileName, null, content);
        attachment.save();
        return attachment.getId();
    }
}
