/*
 * Links images embedded in the editor document to attachment file names, so callers can scroll to,
 * replace or remove images by file name. loadEmbededAttachmentIds builds the state: it collects
 * img elements whose src, trimmed to the attachment prefix, points at module attachments, and maps
 * each file name the attachments manager recognises to its URL without the revision. Later calls
 * use that cached element list and map. URLs are compared with "?revision=" stripped on both
 * sides, so an image still matches after its revision changes.
 */
package com.cydevia.portal.js.editors.richtext.sidebar;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NodeList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.rt.attachments.AttachmentListBoxItem;
import com.cydevia.alm.tracker.web.internal.shared.Attachments;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.portal.js.editors.richtext.JSRichTextEditor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSRichTextEditorAdapter {
    
    /**
     * Set on an image only for the length of one scroll call, then removed.
     */
    private static final String CYDEVIA_ATTACHMENT_EMBEDED_ID = "cydevia-attachment-embeded";
    
    private static final String ATTACHMENT_PREFIX = "/cydevia/module-attachment/";
    
    private JSRichTextEditor editor;
    
    /**
     * Stays null until the marker element has been seen once; getEmbededAttachmentIds returns null
     * until then.
     */
    private Map<String, String>  embededAttachmentUrls;  // key - fileName , val url
    /**
     * Cached img elements whose src points at module attachments; refilled from the document by
     * loadEmbededImagesElements.
     */
    private StrictListImpl<Element> embededImagesElements = new StrictListImpl<Element>();
    
    public JSRichTextEditorAdapter(JSRichTextEditor editor) {
        this.editor = editor;
    }
    
    /**
     * Only the first matching image gets the temporary id, is scrolled to, and has the id removed
     * again.
     */
    public void scrollToId(String fileName) {
        if (this.embededAttachmentUrls != null) {
            String refUrl = removeRevision(this.embededAttachmentUrls.get(fileName));
            for (Element element : this.embededImagesElements) {
                String url = getRelativeURL(element.getAttribute("src"));
                if (refUrl.equals(removeRevision(url))) {
                    element.setAttribute("id", CYDEVIA_ATTACHMENT_EMBEDED_ID);
                    this.editor.scrollToId(CYDEVIA_ATTACHMENT_EMBEDED_ID);
                    element.removeAttribute("id");
                    break;
                }
            }
        }
    }
    
    /**
     * The marker element signals a freshly loaded document: the map is created and the marker is
     * removed from the DOM, so later calls take the else branch and rescan only if the map already
     * exists.
     */
    public void loadEmbededAttachmentIds() {
        
        Element attachmentIdsElement = getAttachmentIdsElement();
        if (attachmentIdsElement != null) {
            this.embededAttachmentUrls = new HashMap<String, String>();
            attachmentIdsElement.removeFromParent();
            loadEmbededImages();
        } else {
            if (this.embededAttachmentUrls != null) {
                //second loading (we have loaded it after file upload)
                loadEmbededImages();
            }
        }
    }
    
    /**
     * Rescans the document and rebuilds the map; images whose URL matches no attachment stay in
     * the element list but get no map entry.
     */
    private void loadEmbededImages() {
        loadEmbededImagesElements();
        this.embededAttachmentUrls.clear();
        Attachments attachements = this.editor.getAttachmentsManager().getAttachments();
        for (Element element : this.embededImagesElements) {
            String url = getRelativeURL(element.getAttribute("src"));
            String attachmentFileName = getAttachmentFileNameFromUrl(url, attachements);
            if (attachmentFileName != null) {
                this.embededAttachmentUrls.put(attachmentFileName, removeRevision(url));
            }
        }
    }
    
    /**
     * Cuts everything before the attachment prefix, so a src with scheme and host in front of
     * "/cydevia/module-attachment/a.png" becomes that path; a src without the prefix comes back
     * unchanged.
     */
    private String getRelativeURL(String url) {
        int index = url.indexOf(ATTACHMENT_PREFIX);
        if (index > 0) {
            return url.substring(index);
        }
        return url;
    }
    
    /**
     * Returns null when no attachment has that URL.
     */
    public String getAttachmentFileNameFromUrl(String url, Attachments attachements) {
        JSAttachment attachment = attachements.getAttachmentByUrl(url);
        if (attachment != null) {
            return attachment.getFilename();
        }
        return null;
    }
    
    /**
     * e.g. "/cydevia/module-attachment/a.png?revision=5" becomes
     * "/cydevia/module-attachment/a.png"; the last occurrence is the one cut.
     */
    private String removeRevision(String url) {
        int revisionIdx = url.lastIndexOf("?revision=");
        if (revisionIdx >= 0) {
            return url.substring(0, revisionIdx);
        }
        return url.toString();
    }
    
    /**
     * Matching uses the URL after getRelativeURL, so absolute and relative srcs both count.
     */
    private void loadEmbededImagesElements() {
        this.embededImagesElements.clear();
        
        NodeList<Element> imagesElements = this.editor.getDocument().getElementsByTagName("img");
        for (int i = 0; i < imagesElements.getLength(); i++) {
            Element element = imagesElements.getItem(i);
            String attribute = getRelativeURL(element.getAttribute("src"));
            if (attribute.startsWith(ATTACHMENT_PREFIX)) {
                this.embededImagesElements.add(element);
            }
        }
    }
    
    /**
     * Returns null while the editor has no document yet.
     */
    private Element getAttachmentIdsElement() {
        if (this.editor.getDocument() == null) {
            return null;
        }
        return this.editor.getDocument().getElementById("cydevia temporary element embeded-attachments-ids");
    }
    
    /**
     * Checks for the marker every 500 ms and runs the callback once when it exists; since
     * loadEmbededAttachmentIds removes the marker, this waits for it only before that removal.
     */
    public void showResult(final @NotNull Runnable callback) {
        Element attachIdsElement = getAttachmentIdsElement();
        if (attachIdsElement == null) {
            new CydeviaTimer() {
                @Override
                public void run() {
                    showResult(callback);
                }
            }.schedule(500);
        } else {
            callback.run();
        }
    }
    
    /**
     * Returns the attachment manager's current list, not a value cached here.
     */
    public List<JSAttachment> getAttachments() {
        return this.editor.getAttachmentsManager().getAttachments().getAttachments();
    }
    
    /**
     * Takes the undo snapshot before the change and refreshes the toolbar. Images are repointed
     * only if the file name is already embedded; the map then holds the new URL for later lookups.
     * Relies on the map having been created by loadEmbededAttachmentIds.
     */
    public void addAttachment(String fileName, String title, String serverPath) {
        this.editor.undoRedoHandler.snapshot();
        this.editor.getToolbar().updateActions();
        String newUrl = this.editor.getAttachmentsManager().addAttachment(fileName, title, serverPath);
        String embededUrl = this.embededAttachmentUrls.get(fileName);
        if (embededUrl != null) {
            replaceOldImagesURL(newUrl, embededUrl);
            this.embededAttachmentUrls.put(fileName, newUrl);
        }
    }
    
    /**
     * Rescans before removing so the element list reflects the current DOM; every matching image
     * is removed, through the iterator so the cached list stays in step.
     */
    public void removeEmbededImage(AttachmentListBoxItem attachment) {
        this.editor.undoRedoHandler.snapshot();
        this.editor.getToolbar().updateActions();
        String url = this.embededAttachmentUrls.get(attachment.getFileName());
        if (url != null) {
            loadEmbededImages();
            Iterator<Element> iterator = this.embededImagesElements.iterator();
            while (iterator.hasNext()) {
                Element element = iterator.next();
                if (removeRevision(getRelativeURL(element.getAttribute("src"))).equals(removeRevision(url))) {
                    element.removeFromParent();
                    iterator.remove();
                }
            }
            this.embededAttachmentUrls.remove(attachment.getFileName());
        }
    }
    
    /**
     * Adds the new upload under the old file name, then repoints the images that used the old URL.
     */
    public void replaceEmbeddedImage(JSAttachment oldAttachment, JSAttachment newAttachment) {
        this.editor.undoRedoHandler.snapshot();
        this.editor.getToolbar().updateActions();
        String newUrl = this.editor.getAttachmentsManager().addAttachment(oldAttachment.getFilename(), null, newAttachment.uploadedFileId);
        String url = this.embededAttachmentUrls.get(oldAttachment.getFilename());
        if (url != null) {
            replaceOldImagesURL(newUrl, url);
            this.embededAttachmentUrls.put(oldAttachment.getFilename(), newUrl);
        }
    }
    
    /**
     * Works on the cached element list without rescanning; every matching image gets the new src.
     */
    public void replaceOldImagesURL(String newUrl, String oldUrl) {
        for (Element element : this.embededImagesElements) {
            if (removeRevision(getRelativeURL(element.getAttribute("src"))).equals(removeRevision(oldUrl))) {
                element.setAttribute("src", newUrl);
            }
        }
        
    }
    
    /**
     * Returns the map's live key set, so later changes to the map show through it.
     */
    public Set<String> getEmbededAttachmentIds() {
        if (this.embededAttachmentUrls != null) {
            return this.embededAttachmentUrls.keySet();
        }
        return null;
    }
    
}
