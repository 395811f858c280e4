/*
 * Moves attachment data between the tracker model and the client. Module and work item attachments
 * are converted to JSAttachment objects with a human-readable size. A client-sent attachment list
 * is written into a container, creating, updating or deleting attachments from uploaded files.
 * Image URLs in HTML are rewritten so links to temporary uploads point at stored document
 * attachments. saveAttachments returns the stored attachments keyed by upload id, and
 * updateModuleAttachmentIds takes such a map of stored attachments to rewrite temporary image
 * links.
 */
package com.cydevia.alm.ui.server.tracker;

import com.cydevia.alm.tracker.internal.AttachmentUtils;
import com.cydevia.alm.tracker.internal.model.ImageReference;
import com.cydevia.alm.tracker.internal.url.ModuleUrlResolver;
import com.cydevia.alm.tracker.model.IAttachmentBase;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleAttachment;
import com.cydevia.alm.tracker.model.IWithAttachments;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.tracker.web.server.transformer.AttachmentTransformer;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.portal.internal.server.fileupload.FileUploadServlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModuleHandlerAttachments {

    @NotNull
    public static ArrayList<JSAttachment> getAttachments(@NotNull IModule module) {
        return new ArrayList<JSAttachment>(transformAttachments(module.getAttachments()));
    }

    @NotNull
    public static ArrayList<JSAttachment> getAttachments(@NotNull IWorkItem workItem) {
        return new ArrayList<JSAttachment>(transformAttachments(workItem.getAttachments()));
    }

    @NotNull
    public static <T extends IAttachmentBase> List<JSAttachment> transformAttachments(@NotNull Iterable<T> attachments) {
        ArrayList<JSAttachment> result = new ArrayList<JSAttachment>();
        for (T attachment : attachments) {
            result.add(transformAttachment(attachment));
        }
        return result;
    }

    @NotNull
    public static JSAttachment transformAttachment(@NotNull IAttachmentBase attachment) {
        // Each attachment is converted by its own AttachmentTransformer using its cached JS form,
        // and then gets the formatted length added.
        AttachmentTransformer transformer = new AttachmentTransformer(attachment);
        JSAttachment jsAttachment = transformer.transformToJsCached(true);
        jsAttachment.formatedLength = readableFileSize(jsAttachment.getLength());
        return jsAttachment;
    }

    /**
     * Formats a byte count as a human readable size with a unit suffix.
     */
    public static String readableFileSize(long size) {
        // Zero and negative sizes return a bare "0" with no unit, which also keeps log10 away from
        // non-positive input.
        if (size <= 0) {
            return "0";
        }
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        // The number of base-1024 steps chooses the unit. For example, 1536 gives log ratio 1.058,
        // so 1 step: 1536 / 1024 = 1.5, formatted as "1.5 KB". This index stays within the five
        // units only for sizes below 1024^5 bytes.
        int digitGroups = (int)(Math.log10(size) / Math.log10(1024));
        // An English locale fixes comma grouping and a dot as the decimal separator, whatever the
        // server's locale. The pattern keeps at most one decimal, so 999 gives "999 B".
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
        DecimalFormat decimalFormat = (DecimalFormat)numberFormat;
        decimalFormat.applyPattern("#,##0.#");
        return new StringBuilder().append(decimalFormat.format(size / Math.pow(1024, digitGroups))).append(" ").append(units[digitGroups]).toString();
    }

    /**
     * 
     * @param html original data with links to temp attachments
     * @param addedAttachments stored attachments by their temporary file name
     * @param module the document the attachments belong to
     * @return data where links are pointed to stored attachments
     */
    public static String updateModuleAttachmentIds(String html, final Map<String, IModuleAttachment> addedAttachments, IModule module) {
        String result = HTMLHelper.transformImgUrlsInHTML(html, true, false, false, false, new HTMLHelper.IUrlTransformer() {

            @Override
            public String transformImageUrl(String url) {
                // URLs that do not parse as attachment references are returned unchanged.
                ModuleUrlResolver.AttachmentInfo info = ModuleUrlResolver.readAttachmentInfo(url);
                if (info == null) {
                    return url;
                }
                if (info.tempFileName != null) {
                    // A temporary upload reference is resolved through the map to the stored
                    // attachment's object name. A temporary name with no saved attachment yields
                    // null.
                    IModuleAttachment attachment = addedAttachments.get(info.tempFileName);
                    if (attachment != null) {
                        return new ImageReference(ImageReference.Type.DOCUMENT, attachment.getLocalId().getObjectName()).toString();
                    } else {
                        return null;
                    }
                }
                // References to attachments that are already stored are rewritten into the
                // DOCUMENT image reference form.
                return new ImageReference(ImageReference.Type.DOCUMENT, info.attachment).toString();
            }

            @Override
            public String transformImageName(String url) {
                return null;
            }
        });
        // A single wrapping div is removed: "<div><p>x</p></div>" becomes "<p>x</p>".
        // "<div>a</div><div>b</div>" has two children and is left as it is.
        if (result != null && result.startsWith("<div>") && result.endsWith("</div>")) {
            Source source = new Source(result);
            @SuppressWarnings("unchecked")
            List<Element> childElements = (List<Element>)(List<?>)source.getChildElements();
            if (childElements.size() == 1 && "div".equals(childElements.get(0).getName())) {
                result = result.substring("<div>".length(), result.length() - "</div>".length());
            }
        }
        return result;
    }

    @NotNull
    public static <T extends IAttachmentBase> Map<String, T> saveAttachments(@NotNull List<JSAttachment> attachments, @NotNull IWithAttachments<T> container) {
        Map<String, T> addedAttachments = new HashMap<String, T>();
        T attachment;
        if (attachments != null) {
            // The list is copied so that reversing it does not change the caller's list.
            ArrayList<com.cydevia.alm.tracker.web.internal.shared.JSAttachment> newJSAttachments = new ArrayList<com.cydevia.alm.tracker.web.internal.shared.JSAttachment>(attachments);
            // After the reversal, the last entry for each filename is handled first. Later
            // duplicates reuse the cached result, so the last listed entry decides what happens to
            // that filename.
            Collections.reverse(newJSAttachments);
            Map<String, T> fileNameToAttachmentMap = new HashMap<String, T>();
            for (com.cydevia.alm.tracker.web.internal.shared.JSAttachment jsAttachment : newJSAttachments) {
                String fileName = jsAttachment.getFilename();
                attachment = fileNameToAttachmentMap.get(fileName);
                if (attachment == null) {
                    attachment = handleAttachment(jsAttachment, container);
                    // A removed entry that resolves to an attachment is deleted and not cached. An
                    // earlier duplicate with the same filename is then handled again by
                    // handleAttachment.
                    if (attachment != null && jsAttachment.isRemoved()) {
                        container.deleteAttachment(attachment);
                    } else {
                        fileNameToAttachmentMap.put(fileName, attachment);
                    }
                }
                if (!jsAttachment.isRemoved()) {
                    // Every non-removed entry is mapped by its upload id, even when
                    // handleAttachment returned null. Title-only entries have a null upload id,
                    // which HashMap accepts as a key.
                    addedAttachments.put(jsAttachment.uploadedFileId, attachment);
                }
            }
        }
        return addedAttachments;
    }

    /***
     * 
     * @param jsAtt - attachment to handle.
     * @param container - destination for attachment, where we adding/editing data.
     * @return the created, updated or removed attachment, or null if there is none
     */
    @Nullable
    private static <T extends IAttachmentBase> T handleAttachment(@NotNull JSAttachment jsAtt, @NotNull IWithAttachments<T> container) {
        try {
            if (jsAtt.uploadedFileId != null) {
                // Both File objects are built from the same upload folder, so containment is
                // checked against the upload id as it resolves.
                File uploadFolder = new File(FileUploadServlet.getUploadFolder(), "");
                File file = new File(FileUploadServlet.getUploadFolder(), jsAtt.uploadedFileId);
                // Upload ids that resolve outside the upload folder, such as ones containing "..",
                // and files that do not exist return null, and no attachment is touched.
                if (!isInsideFolder(uploadFolder, file) || !file.exists()) {
                    return null;
                }
                FileInputStream fileInputStream = new FileInputStream(file);
                String fileName = AttachmentUtils.getRealFileName(jsAtt.getFilename());
                String id = jsAtt.getId();
                // The client's attachment id is used when present; otherwise the real file name is
                // used. An attachment found under that identity gets the new data and title;
                // otherwise a new attachment is created.
                String identity = id != null ? id : fileName;
                T attachmentByIdentity = container.getAttachment(identity);
                if (attachmentByIdentity == null) {
                    String title = "";
                    title = jsAtt.getTitle();
                    T createdAttachment = container.createAttachment(fileName, title, fileInputStream);
                    createdAttachment.save();
                    return createdAttachment;
                } else {
                    attachmentByIdentity.setDataStream(fileInputStream);
                    attachmentByIdentity.setValue("title", jsAtt.getTitle());
                    attachmentByIdentity.save();
                    return attachmentByIdentity;
                }
            } else if (jsAtt.getId() != null && jsAtt.getValue("isTitleUpdate") != null) {
                T attachmentByIdentity = container.getAttachment(jsAtt.getId());
                attachmentByIdentity.setValue("title", jsAtt.getTitle());
                attachmentByIdentity.save();
                return attachmentByIdentity;
            } else if (jsAtt.isRemoved()) {
                // A removed entry with no upload returns the existing attachment, so that
                // saveAttachments can delete it.
                return container.getAttachment(jsAtt.getId());
            } else {
                return null;
            }
        } catch (FileNotFoundException e) {
            // The file can disappear between the exists check and opening the stream; that case
            // surfaces as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    private static boolean isInsideFolder(@NotNull File folder, @NotNull File file) {
        try {
            // Canonical paths resolve ".." and symbolic links before the comparison.
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            // The trailing separator keeps a sibling such as "/up2/x" from matching the base
            // "/up".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the folder.
            return false;
        }
    }

}
