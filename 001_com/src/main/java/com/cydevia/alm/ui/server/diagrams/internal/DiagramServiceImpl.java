/*
 * RPC servlet that stores diagrams from the client and reads them back. uploadDiagram asks the
 * chosen editor to render an image and serializes the source plus editor state into an XML
 * wrapper. Each result is written to a fresh upload file by saveToTempFile, and the two file names
 * are returned. getDiagramData resolves an attachment URL, first as a module URL and then as a
 * work item URL. It parses the XML and rebuilds DiagramData from the
 * diagram/source/state/property/name/value layout that saveDiagramData writes.
 */
package com.cydevia.alm.ui.server.diagrams.internal;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.url.ModuleUrlResolver;
import com.cydevia.alm.tracker.internal.url.WorkItemUrlResolver;
import com.cydevia.alm.ui.client.diagrams.DiagramService;
import com.cydevia.alm.ui.server.diagrams.IDiagramEditor;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.alm.ui.shared.diagrams.DiagramData;
import com.cydevia.alm.ui.shared.diagrams.DiagramUploadData;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.xml.JerichoHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.portal.internal.server.fileupload.FileUploadServlet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.htmlparser.jericho.Element;

public class DiagramServiceImpl extends RPCServlet implements DiagramService {

    private static Logger log = Logger.getLogger(DiagramServiceImpl.class);

    /**
     * These element names are shared by the writer and the reader; changing one without the other
     * breaks reading stored diagrams.
     */
    private static final String ELEMENT_DIAGRAM = "diagram";
    private static final String ELEMENT_SOURCE = "source";
    private static final String ELEMENT_STATE = "state";
    private static final String ELEMENT_PROPERTY = "property";
    private static final String ELEMENT_NAME = "name";
    private static final String ELEMENT_VALUE = "value";

    private ITrackerService trackerService;

    public DiagramServiceImpl() {
        // The tracker service is looked up once per servlet instance and reused by both URL
        // resolvers.
        this.trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    }

    @Override
    public DiagramUploadData uploadDiagram(String editorId, DiagramData diagramData, Map<String, String> diagramImageProperties) {
        try {
            DiagramUploadData uploadData = new DiagramUploadData();
            // An unknown or null editor id throws inside the try, so it reaches the caller as the
            // localized upload error.
            IDiagramEditor editor = DiagramEditorsRegistry.getInstance().getEditor(editorId);

            // The image is written before the data, so if image conversion fails no data file is
            // created.
            uploadData.imageTempFile = saveDiagramAsImageInternal(editor, diagramImageProperties);
            uploadData.dataTempFile = saveDiagramData(diagramData);

            return uploadData;
        } catch (Exception e) {
            // Every failure, including lock and empty-file errors, is wrapped with one localized
            // message.
            throw new UserFriendlyRuntimeException(Localization.getString("dialog.diagramEditor.error.uploadData"), e);
        }
    }

    @Override
    public DiagramData getDiagramData(String dataAttachmentUrl) {
        try {
            InputStream stream = new ModuleUrlResolver(trackerService).resolve(dataAttachmentUrl);
            if (stream == null) {
                // The work item resolver is tried only when the module resolver returns no stream;
                // if both fail the result is null.
                stream = new WorkItemUrlResolver(trackerService).resolve(dataAttachmentUrl);
            }
            if (stream == null) {
                return null;
            }

            Element root = JerichoHelper.parseUTF8Stream(stream);
            if (root == null) {
                return null;
            }
            // A non-wrapper root yields a DiagramData with null editor state.
            if (!ELEMENT_DIAGRAM.equals(root.getName())) {
                // no diagram wrapper element: the whole content is taken as the diagram source
                return new DiagramData(JerichoHelper.toString(root), null);
            }

            // source
            String source = null;
            Element sourceElement = JerichoHelper.getChildElement(root, ELEMENT_SOURCE);
            if (sourceElement != null) {
                source = JerichoHelper.getXMLContent(sourceElement).trim();
                // The source is trimmed and then unwrapped from its CDATA section, reversing
                // appendCDATA in saveDiagramData.
                source = JerichoHelper.unfoldCDATA(source);
            }

            // state
            Map<String, String> editorState = null;
            // The editor state stays null when there is no state element, but becomes an empty map
            // when the element exists without properties.
            Element editorStateElement = JerichoHelper.getChildElement(root, ELEMENT_STATE);
            if (editorStateElement != null) {
                editorState = new HashMap<String, String>();
                List<Element> propertyElements = JerichoHelper.getChildElements(editorStateElement, ELEMENT_PROPERTY);
                for (Element propertyElement : propertyElements) {
                    Element nameElement = JerichoHelper.getChildElement(propertyElement, ELEMENT_NAME);
                    Element valueElement = JerichoHelper.getChildElement(propertyElement, ELEMENT_VALUE);

                    // A property missing its name or value is skipped; when a name repeats, the
                    // later value overwrites the earlier one.
                    if (nameElement != null && valueElement != null) {
                        String name = JerichoHelper.getXMLContent(nameElement).trim();
                        String value = JerichoHelper.getXMLContent(valueElement).trim();

                        editorState.put(name, value);
                    }
                }
            }

            return new DiagramData(source, editorState);
        } catch (Exception e) {
            // Unlike uploadDiagram, read failures are rethrown as a plain RuntimeException with no
            // localized message.
            throw new RuntimeException(e);
        }
    }

    private static String saveDiagramAsImageInternal(final IDiagramEditor editor, final Map<String, String> properties) throws Exception {
        return saveToTempFile(new Saver() {
            @Override
            public void save(OutputStream outputStream) throws Exception {
                // The editor writes the image bytes straight into the locked upload file's stream.
                editor.convertDiagramToImage(properties, outputStream);
            }
        });
    }

    private static String saveDiagramData(final DiagramData diagramData) throws Exception {
        return saveToTempFile(new Saver() {
            @Override
            public void save(OutputStream outputStream) throws Exception {
                // The whole XML is built in memory and then copied out as UTF-8 bytes. The layout
                // is diagram, then source holding CDATA, then an optional state holding property
                // elements, each with name and value.
                StringBuilder builder = new StringBuilder();
                JerichoHelper.appendElementStart(builder, ELEMENT_DIAGRAM);

                JerichoHelper.appendElementStart(builder, ELEMENT_SOURCE);
                JerichoHelper.appendCDATA(builder, diagramData.getDiagramSource());
                JerichoHelper.appendElementEnd(builder, ELEMENT_SOURCE);

                // The state element is written only for non-null state, so a null state reads back
                // as null and an empty map reads back as an empty map.
                if (diagramData.getEditorState() != null) {
                    JerichoHelper.appendElementStart(builder, ELEMENT_STATE);
                    for (Map.Entry<String, String> entry : diagramData.getEditorState().entrySet()) {
                        JerichoHelper.appendElementStart(builder, ELEMENT_PROPERTY);
                        JerichoHelper.appendChildElementWithText(builder, ELEMENT_NAME, entry.getKey());
                        JerichoHelper.appendChildElementWithText(builder, ELEMENT_VALUE, entry.getValue());
                        JerichoHelper.appendElementEnd(builder, ELEMENT_PROPERTY);
                    }
                    JerichoHelper.appendElementEnd(builder, ELEMENT_STATE);
                }

                JerichoHelper.appendElementEnd(builder, ELEMENT_DIAGRAM);

                String data = builder.toString();
                byte[] bytes = data.getBytes("UTF-8");
                StreamUtils.copy(new ByteArrayInputStream(bytes), outputStream);
            }
        });
    }

    /**
     * Writes the saver's output into a new locked upload file and returns the file name.
     */
    private static String saveToTempFile(Saver saver) throws Exception {
        // Each call gets a new upload file. An exclusive lock is taken with tryLock, and a null
        // lock means another holder already has it, which is an error.
        File uploadFile = FileUploadServlet.getNewUploadFile();
        FileOutputStream outputStream = null;
        FileLock lock = null;
        try {
            outputStream = new FileOutputStream(uploadFile);
            lock = outputStream.getChannel().tryLock();
            if (lock == null) {
                throw new RuntimeException("Uploaded file is locked by another program: " + uploadFile);
            }

            saver.save(outputStream);
        } finally {
            if (log.isDebugEnabled()) {
                log.debug("saving temp file: " + uploadFile.getAbsolutePath() + ", size: " + uploadFile.length());
            }
            // The lock is released before the stream closes, on both success and failure.
            if (lock != null) {
                lock.release();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("saved temp file: " + uploadFile.getAbsolutePath() + ", size: " + uploadFile.length());
        }
        // An empty file counts as a failure, for example when an editor wrote nothing.
        if (uploadFile.length() == 0) {
            throw new RuntimeException("Diagram data file: " + uploadFile.getAbsolutePath() + " is empty.");
        }

        // Only the file name is returned, not its full path.
        return uploadFile.getName();
    }

    /**
     * Callback that supplies the content, while saveToTempFile owns the file, lock and stream
     * lifecycle.
     */
    private interface Saver {
        void save(OutputStream outputStream) throws Exception;
    }

}
