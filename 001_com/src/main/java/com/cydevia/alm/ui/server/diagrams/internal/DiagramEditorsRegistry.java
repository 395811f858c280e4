/*
 * Lazily built singleton that collects every DiagramEditorContribution binding and creates each
 * editor through the global Guice injector. Editors are indexed by id, and a label-sorted list of
 * client-side JSDiagramEditor descriptors is built from them. getEditor serves server-side lookups
 * by id. getJSEditors returns the descriptor list only when the tracker policy allows diagramming.
 */
package com.cydevia.alm.ui.server.diagrams.internal;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.ui.server.diagrams.DiagramEditorContribution;
import com.cydevia.alm.ui.server.diagrams.IDiagramEditor;
import com.cydevia.alm.ui.shared.diagrams.JSDiagramEditor;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.guice.internal.GuicePlatform;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

public class DiagramEditorsRegistry {

    /**
     * Set by method injection during construction, and read by getJSEditors.
     */
    private ITrackerService trackerService;
    /**
     * Keyed by editor id in registration order; holds one editor per id.
     */
    private final Map<String, IDiagramEditor> editors = new LinkedHashMap<String, IDiagramEditor>();
    private final List<JSDiagramEditor> jsEditors = new ArrayList<JSDiagramEditor>();

    @Inject
    @SuppressWarnings("unused")
    private Set<DiagramEditorContribution> contributions;

    private DiagramEditorsRegistry() {
        // Must run first: it fills contributions and calls setTrackerService, and the loop below
        // would otherwise iterate a null set.
        GuicePlatform.getGlobalInjector().injectMembers(this);
        Logger log = Logger.getLogger(this);
        for (DiagramEditorContribution contribution : contributions) {
            IDiagramEditor editor = GuicePlatform.getGlobalInjector().getInstance(contribution.getExtensionClass());
            String editorId = editor.getId();
            String editorName = editor.getClass().getName();

            // On a duplicate id the first editor registered keeps it; the later one is logged and
            // left out of both editors and jsEditors.
            if (editors.containsKey(editorId)) {
                String duplicatedEditorName = editors.get(editorId).getClass().getName();
                log.error("Failed to register diagram editor " + editorName + " with id " + editorId + ", id ia already used by " + duplicatedEditorName);
                continue;
            }

            editors.put(editorId, editor);
            jsEditors.add(toJsEditor(editor));
            log.info("Registered diagram editor " + editor.getId() + " (" + editorName + ")");
        }
        // Only the client list is sorted, by label with the default-locale Collator; the editors
        // map keeps registration order.
        Collections.sort(jsEditors, new Comparator<JSDiagramEditor>() {
            private Collator collator = Collator.getInstance();

            @Override
            public int compare(JSDiagramEditor editor1, JSDiagramEditor editor2) {
                return collator.compare(editor1.getLabel(), editor2.getLabel());
            }
        });
    }

    @Inject
    public void setTrackerService(ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

    private JSDiagramEditor toJsEditor(IDiagramEditor editor) {
        return new JSDiagramEditor(editor.getId(), editor.getIcon(), editor.getLabel(),
                editor.getDescription(), editor.getEditorUrl(), editor.getDiagramImageFileExtension());
    }

    /**
     * Holder idiom: the registry is built on the first getInstance call, and JVM class
     * initialization makes that construction happen once.
     */
    private static class Holder {
        @SuppressWarnings("synthetic-access")
        public static final DiagramEditorsRegistry instance = new DiagramEditorsRegistry();
    }

    public static DiagramEditorsRegistry getInstance() {
        return Holder.instance;
    }

    public IDiagramEditor getEditor(String editorId) {
        // Null and unknown ids both throw instead of returning null.
        if (editorId == null) {
            throw new IllegalArgumentException("editorId is null");
        }

        IDiagramEditor editor = editors.get(editorId);
        if (editor == null) {
            throw new IllegalArgumentException("Unknown diagram editor: " + editorId);
        }

        return editor;
    }

    public List<JSDiagramEditor> getJSEditors() {
        // When diagramming is not allowed, an empty immutable list is returned; otherwise the
        // shared internal list itself, not a copy.
        if (!trackerService.getTrackerPolicy().canUseDiagramming()) {
            return Collections.emptyList();
        }
        return jsEditors;
    }

}
