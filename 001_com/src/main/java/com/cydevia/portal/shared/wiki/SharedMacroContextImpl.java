/*
 * Holds a macro context in two maps and carries it through a flat string map. A reserved set of
 * "@" keys moves between the caller's parameter map and defaultProperties. persist writes these
 * keys into a map, and the Map constructor takes them back out. Every other lookup through get
 * reads the separate, public properties map. Mode flags are stored by presence: a non-null value
 * means true and null means false. This lets them travel as map entries with no boolean parsing.
 */
package com.cydevia.portal.shared.wiki;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SharedMacroContextImpl implements SharedMacroContext {

    /**
     * Free-form properties read by get. The constructors shown never fill this map, so callers
     * must put entries in directly. Reserved "@" keys placed here are not seen by the typed
     * getters.
     */
    public Map<String, String> properties = new LinkedHashMap<>();

    /**
     * Holds only the eleven reserved keys below. Every typed getter reads from here, never from
     * properties.
     */
    private Map<String, String> defaultProperties = new LinkedHashMap<>();
    /**
     * Reserved key names shared by persist, the Map constructor and the getters. Renaming one
     * breaks the round trip between persist and the constructor.
     */
    private static final String spaceName = "@spaceName";
    private static final String projectId = "@projectId";
    private static final String projectGroup = "@projectGroup";
    private static final String documentName = "@documentName";
    private static final String documentRevision = "@documentRevision";
    private static final String revision = "@revision";
    private static final String inDocumentEditor = "@inDocumentEditor";
    private static final String inCompareMode = "@inCompareMode";
    private static final String inHistoryMode = "@inHistoryMode";
    private static final String inReadOnlyMode = "@inReadOnlyMode";
    private static final String inPdfMode = "@inPdfMode";

    /**
     * With this constructor defaultProperties stays empty. Every string getter then returns null
     * and every mode flag is false.
     */
    public SharedMacroContextImpl() {

    }

    /**
     * Moves the reserved keys out of the caller's map, which is changed as a result. Afterwards
     * the map holds only non-reserved entries, so it must be mutable. A missing key is stored as
     * null, so its getter returns null or its flag reads false.
     */
    public SharedMacroContextImpl(@NotNull Map<String, String> parameters) {
        defaultProperties.put(spaceName, parameters.remove(spaceName));
        defaultProperties.put(projectId, parameters.remove(projectId));
        defaultProperties.put(projectGroup, parameters.remove(projectGroup));
        defaultProperties.put(documentName, parameters.remove(documentName));
        defaultProperties.put(documentRevision, parameters.remove(documentRevision));
        defaultProperties.put(revision, parameters.remove(revision));
        defaultProperties.put(inDocumentEditor, parameters.remove(inDocumentEditor));
        defaultProperties.put(inCompareMode, parameters.remove(inCompareMode));
        defaultProperties.put(inHistoryMode, parameters.remove(inHistoryMode));
        defaultProperties.put(inReadOnlyMode, parameters.remove(inReadOnlyMode));
        defaultProperties.put(inPdfMode, parameters.remove(inPdfMode));
    }

    public static void persist(@NotNull SharedMacroContext source, @NotNull Map<String, String> parameters) {
        parameters.put(spaceName, source.getSpaceName());
        parameters.put(projectId, source.getProjectId());
        parameters.put(projectGroup, source.getProjectGroup());
        parameters.put(documentName, source.getDocumentName());
        parameters.put(documentRevision, source.getDocumentRevision());
        parameters.put(revision, source.getRevision());
        parameters.put(inDocumentEditor, source.isInDocumentEditor() ? "" : null);
        parameters.put(inCompareMode, source.isInCompareMode() ? "" : null);
        parameters.put(inHistoryMode, source.isInHistoryMode() ? "" : null);
        parameters.put(inReadOnlyMode, source.isInReadOnlyMode() ? "" : null);
        parameters.put(inPdfMode, source.isInPdfMode() ? "" : null);
    }

    @Override
    public String getSpaceName() {
        return defaultProperties.get(spaceName);
    }

    @Override
    @Nullable
    public String getProjectId() {
         return defaultProperties.get(projectId);
    }

    @Override
    @Nullable
    public String getProjectGroup() {
        return defaultProperties.get(projectGroup);
    }

    @Override
    public String getDocumentName() {
        return defaultProperties.get(documentName);
    }

    @Override
    public String getDocumentRevision() {
        return defaultProperties.get(documentRevision);
    }

    @Override
    public String get(String propName) {
        return properties.get(propName);
    }

    @Override
    public String getRevision() {
        return defaultProperties.get(revision);
    }

    @Override
    public boolean isInDocumentEditor() {
        // True for any non-null stored value, including the marker persist writes. False when the
        // key is absent or was persisted as null. The four flag getters below follow the same
        // rule.
        if (defaultProperties.get(inDocumentEditor) != null) return true;
        return false;
    }

    @Override
    public boolean isInCompareMode() {
        if (defaultProperties.get(inCompareMode) != null) return true;
        return false;
    }

    @Override
    public boolean isInHistoryMode() {
        if (defaultProperties.get(inHistoryMode) != null) return true;
        return false;
    }

    @Override
    public boolean isInReadOnlyMode() {
        if (defaultProperties.get(inReadOnlyMode) != null) return true;
        return false;
    }

    @Override
    public boolean isInPdfMode() {
        if (defaultProperties.get(inPdfMode) != null) return true;
        return false;
    }
}
