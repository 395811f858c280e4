package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.shared.JSEnumOption;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * What the import dialogs show: the importers available for an import type with their saved
 * templates, and the progress and result of a running import.
 */
public class JSImportData implements IsSerializable, Serializable {

    private static final long serialVersionUID = 1L;

    private ArrayList<JSImporter> importers;

    /**
     * Used by serialization. It leaves importers null, which getImporters turns into an empty
     * list.
     */
    public JSImportData() {
    }

    public JSImportData(List<JSImporter> importers) {
        // Copies the list, so later changes to the caller's list do not reach this object. A null
        // list gives an empty one.
        this.importers = importers != null ? new ArrayList<JSImporter>(importers) : new ArrayList<JSImporter>();
    }

    public List<JSImporter> getImporters() {
        // Returns the stored list itself, so changes made through it are kept. When importers is
        // null, a fresh list is returned and changes to it are lost.
        return importers != null ? importers : new ArrayList<JSImporter>();
    }

    /**
     * An importer and its saved configurations (templates).
     */
    public static class JSImporter implements IsSerializable, Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Import into one document.
         */
        public static final String IMPORT_TYPE_MODULE = "module";
        /**
         * Import creating several documents.
         */
        public static final String IMPORT_TYPE_MODULES = "modules";
        /**
         * Import of work items outside documents.
         */
        public static final String IMPORT_TYPE_WORKITEMS = "workitems";

        public String id;
        public String label;
        public List<JSImportTemplate> templates;
        /**
         * Set together with cannotUseReason by setCannotUse.
         */
        public boolean cannotUse;
        public String cannotUseReason;
        private List<JSExporter.JSExportParameter> parameters;

        public JSImporter() {
        }

        public JSImporter(String id, String label, List<JSImportTemplate> templates) {
            this.id = id;
            this.label = label;
            this.templates = templates;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Marks the importer as unusable here, with the reason shown to the user.
         */
        public void setCannotUse(String reason) {
            // Once set, nothing here clears cannotUse. A null reason still marks the importer
            // unusable.
            this.cannotUse = true;
            this.cannotUseReason = reason;
        }

        /**
         * Parameters the importer asks for; empty when none.
         */
        public List<JSExporter.JSExportParameter> getParameters() {
            // Returns a fresh empty list when unset, so adding to it stores nothing; use
            // setParameters.
            return parameters != null ? parameters : new ArrayList<JSExporter.JSExportParameter>();
        }

        public void setParameters(List<JSExporter.JSExportParameter> parameters) {
            this.parameters = parameters;
        }
    }

    /**
     * A saved import configuration, stored in the project or globally.
     */
    public static class JSImportTemplate implements IsSerializable, Serializable {

        private static final long serialVersionUID = 1L;

        public String name;
        public String label;
        public boolean projectTemplate;

        public JSImportTemplate() {
        }

        public JSImportTemplate(String name, String label, boolean projectTemplate) {
            this.name = name;
            this.label = label;
            this.projectTemplate = projectTemplate;
        }

        public String getName() {
            return name;
        }

        /**
         * The label, or the name when there is no label.
         */
        public String getLabel() {
            // Only a null label falls back to the name; an empty label is returned as it is.
            return label != null ? label : name;
        }

        public String getTooltip() {
            // A project template labelled "Excel" gives "Excel (project)". With label and name
            // both null the result is "null (global)".
            return getLabel() + (projectTemplate ? " (project)" : " (global)");
        }

        public boolean isProjectTemplate() {
            return projectTemplate;
        }
    }

    /**
     * State of an import job.
     */
    public static class JSImportInfo implements IsSerializable, Serializable {

        private static final long serialVersionUID = 1L;

        public String id;
        public boolean finished;
        public boolean successful;
        public String authorId;
        public String statusMessage;
        public JSImportResult importResult;
        public String currentTaskName;
        /** The document a successful import of a document created. */
        public DSPathScope scope;

        public JSImportInfo() {
        }

        public JSImportInfo(String id, boolean finished, boolean successful, String authorId, String statusMessage,
                JSImportResult importResult, String currentTaskName) {
            this.id = id;
            this.finished = finished;
            this.successful = successful;
            this.authorId = authorId;
            this.statusMessage = statusMessage;
            this.importResult = importResult;
            this.currentTaskName = currentTaskName;
        }
    }

    /**
     * Counts and queries of the work items an import updated and created, and for test results
     * the test cases per result.
     */
    public static class JSImportResult implements IsSerializable, Serializable {

        private static final long serialVersionUID = 1L;

        private int updatedCount;
        private String updatedQuery;
        private int createdCount;
        private String createdQuery;
        private int allCount;
        private String allQuery;
        /**
         * The insertion order of the results is kept. The field is null unless
         * setTestCasesByResult was called, and neither constructor calls it.
         */
        private LinkedHashMap<JSEnumOption, Integer> testCasesByResult;

        public JSImportResult() {
        }

        public JSImportResult(int updatedCount, String updatedQuery, int createdCount, String createdQuery, int allCount, String allQuery) {
            this.updatedCount = updatedCount;
            this.updatedQuery = updatedQuery;
            this.createdCount = createdCount;
            this.createdQuery = createdQuery;
            this.allCount = allCount;
            this.allQuery = allQuery;
        }

        public int getUpdatedCount() {
            return updatedCount;
        }

        public String getUpdatedQuery() {
            return updatedQuery;
        }

        /**
         * False for 0 and for any negative count.
         */
        public boolean isUpdated() {
            return updatedCount > 0;
        }

        public int getCreatedCount() {
            return createdCount;
        }

        public String getCreatedQuery() {
            return createdQuery;
        }

        public boolean isCreated() {
            return createdCount > 0;
        }

        public int getAllCount() {
            return allCount;
        }

        public String getAllQuery() {
            return allQuery;
        }

        public boolean isAll() {
            return allCount > 0;
        }

        /**
         * May be null, unlike the other getters of this data, which never return null.
         */
        public LinkedHashMap<JSEnumOption, Integer> getTestCasesByResult() {
            return testCasesByResult;
        }

        public void setTestCasesByResult(LinkedHashMap<JSEnumOption, Integer> testCasesByResult) {
            this.testCasesByResult = testCasesByResult;
        }
    }
}
