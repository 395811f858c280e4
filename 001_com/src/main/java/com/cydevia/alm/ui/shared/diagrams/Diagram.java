/*
 * Ties a diagram editor to the names and attachment URLs of a diagram's data and image files, plus
 * temporary upload file names and the owning container. fromImageUrl rebuilds a Diagram from an
 * image URL by trimming the URL to its attachment path, finding the image attachment, deriving the
 * data file name through DiagramFileName, then finding the data attachment and the editor with the
 * matching id. If any of these is missing, it returns null. getFilename and getRevision then parse
 * the stored URLs.
 */
package com.cydevia.alm.ui.shared.diagrams;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.tracker.web.internal.shared.Attachments;
import com.cydevia.alm.tracker.web.internal.shared.AttachmentsManager;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Diagram {

    private final JSDiagramEditor diagramEditor;
    private final DiagramFileName diagramFileName;
    private String dataTemporaryFile;
    private String imageTemporaryFile;

    private String imageAttachmentUrl;
    private String dataAttachmentUrl;

    private ModelObjectReference containerReference;

    public Diagram() {
        // The cast picks the DiagramFileName overload over the String one. Both fields stay null,
        // so the file-name getters must not be called on such an instance.
        this(null, (DiagramFileName) null);
    }

    public Diagram(JSDiagramEditor diagramEditor, DiagramFileName diagramFileName) {
        this.diagramEditor = diagramEditor;
        this.diagramFileName = diagramFileName;
    }

    /**
     * File names come from DiagramFileName.createNew: for name "x", editor id "mxg" and extension
     * "png", the data file is "diagram_x.mxg" and the image file is "diagram_x.mxg.png".
     */
    public Diagram(JSDiagramEditor diagramEditor, String uniqueDiagramName) {
        this(diagramEditor, DiagramFileName.createNew(diagramEditor, uniqueDiagramName));
    }

    public JSDiagramEditor getDiagramEditor() {
        return diagramEditor;
    }

    public String getImageTemporaryFile() {
        return imageTemporaryFile;
    }

    public void setImageTemporaryFile(String imageTemporaryFile) {
        this.imageTemporaryFile = imageTemporaryFile;
    }

    public String getDataTemporaryFile() {
        return dataTemporaryFile;
    }

    public void setDataTemporaryFile(String dataTemporaryFile) {
        this.dataTemporaryFile = dataTemporaryFile;
    }

    @Nullable
    public ModelObjectReference getContainerReference() {
        return containerReference;
    }

    public static Diagram fromImageUrl(
            @NotNull UiContext context,
            @Nullable String imageUrl,
            @Nullable AttachmentsManager attachmentsMgr,
            @Nullable ModelObjectReference containerReference) {
        // A null manager becomes null attachments, which makes the other overload return null.
        Attachments attachments = attachmentsMgr != null ? attachmentsMgr.getAttachments() : null;
        return fromImageUrl(context, imageUrl, attachments, containerReference);
    }

    public static Diagram fromImageUrl(
            @NotNull UiContext context,
            @Nullable String imageUrl,
            @Nullable Attachments attachments,
            @Nullable ModelObjectReference containerReference) {
        if (imageUrl == null || attachments == null) {
            return null;
        }
        // Checked before any URL parsing, so a list with no editors short-circuits the lookup.
        List<JSDiagramEditor> editors = context.service().diagrams().editors();
        if (editors == null || editors.isEmpty()) {
            return null;
        }
        // Only a match past index 0 trims the URL, dropping any leading scheme and host so the
        // path matches the attachment lookup keys; a URL already starting with the prefix is left
        // as is.
        int idx = imageUrl.indexOf("/cydevia/module-attachment/");
        if (idx > 0) {
            imageUrl = imageUrl.substring(idx);
        }
        idx = imageUrl.indexOf("/cydevia/wi-attachment/");
        if (idx > 0) {
            imageUrl = imageUrl.substring(idx);
        }
        JSAttachment imageAttachment = attachments.getAttachmentByUrl(imageUrl);
        if (imageAttachment == null) {
            return null;
        }
        // Returns null unless the image file's base name starts with "diagram_" and fits the old
        // or the new naming convention.
        DiagramFileName diagramFileName = DiagramFileName.fromImageFileName(imageAttachment.getFilename());
        if (diagramFileName == null) {
            return null;
        }
        String dataFileName = diagramFileName.getDataFileName();
        JSAttachment dataAttachment = attachments.getAttachmentByFileName(dataFileName);
        if (dataAttachment == null) {
            return null;
        }
        // The editor id is parsed from the file name and must match one of the available editors.
        JSDiagramEditor editor = getEditor(context, diagramFileName.getEditorId());
        if (editor == null) {
            return null;
        }
        Diagram diagram = new Diagram(editor, diagramFileName);
        diagram.setDataAttachmentUrl(dataAttachment.getAttachmentUrl());
        diagram.setImageAttachmentUrl(imageAttachment.getAttachmentUrl());
        // Assigned directly because the class has no setter for the container.
        diagram.containerReference = containerReference;
        return diagram;
    }

    public String getDataAttachmentFileName() {
        return diagramFileName.getDataFileName();
    }

    public String getDataAttachmentUrl() {
        return dataAttachmentUrl;
    }

    private void setDataAttachmentUrl(String dataAttachmentUrl) {
        this.dataAttachmentUrl = dataAttachmentUrl;
    }

    public String getImageAttachmentFileName() {
        return diagramFileName.getImageFileName();
    }

    public String getImageAttachmentUrl() {
        return imageAttachmentUrl;
    }

    private void setImageAttachmentUrl(String imageAttachmentUrl) {
        this.imageAttachmentUrl = imageAttachmentUrl;
    }

    /**
     * Takes the last path segment of the image URL and drops any query:
     * ".../diagram_x.mxg.png?revision=5" gives "diagram_x.mxg.png". It requires a non-null image
     * URL, which the shown code sets only in fromImageUrl.
     */
    public String getFilename() {
        String filename = this.imageAttachmentUrl.substring(this.imageAttachmentUrl.lastIndexOf("/") + 1);
        if (filename.contains("?")) {
            filename = filename.substring(0, filename.lastIndexOf("?"));
        }
        return filename;
    }

    /**
     * Parses the number after "revision=" in the data URL, so "...?revision=42" gives 42. It
     * returns -1 when the marker is absent. The text after the marker must be digits only, or
     * parseInt throws NumberFormatException.
     */
    public int getRevision() {
        int rev = -1;
        if (this.dataAttachmentUrl.contains("revision=")) {
            String[] substring = this.dataAttachmentUrl.split("revision=");
            if (substring != null && substring[1] != null && !substring[1].isEmpty()) {
                rev = Integer.parseInt(substring[1]);
            }
        }
        return rev;
    }

    /**
     * Linear search returning the first editor whose id equals editorId, or null when none
     * matches.
     */
    private static JSDiagramEditor getEditor(@NotNull UiContext context, @NotNull String editorId) {
        for (JSDiagramEditor editor : context.service().diagrams().editors()) {
            if (editorId.equals(editor.getId())) {
                return editor;
            }
        }
        return null;
    }

}
