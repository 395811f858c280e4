/*
 * Holds one importer's settings as a descriptor: ImportManager indexes it by id, sorts it by
 * label, resolves its templates folder from templatesPath and hands its command factory to each
 * import job. Defaults fill in what was not set: import types fall back to "workitems" and the
 * label to a localized string built from the id.
 */
package com.cydevia.alm.tracker.internal.importer;

import com.cydevia.alm.tracker.importer.IImportCommandFactory;
import com.cydevia.alm.tracker.importer.IImporter;
import com.cydevia.alm.tracker.importer.IImporterDescriptor;
import com.cydevia.alm.tracker.internal.exporter.ExporterContribution;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImporterContribution implements IImporterDescriptor {

    private String id;
    private String label;
    private boolean templateImporter;
    private String templatesPath;
    private IImportCommandFactory importCommandFactory;
    private List<ExporterContribution.Parameter> params = new ArrayList<ExporterContribution.Parameter>();
    private HashSet<String> types;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Set<String> getImportTypes() {
        // Created on the first call when setImportTypesString has not run, so such an importer
        // handles "workitems" only; the same set object is returned each time, so changes made by
        // callers persist.
        if (types == null) {
            types = new HashSet<String>();
            types.add("workitems");
        }
        return types;
    }
    
    public void setImportTypesString(String importTypes) {
        // Replaces any earlier or default set with the values CollectionsUtil parses from the
        // string.
        types = new HashSet<String>(CollectionsUtil.fromString(importTypes));
    }

    public String getLabel() {
        if (label == null) {
            // The fallback label is not cached; for id "csv" each call looks up
            // "core.import.importer.csv.label".
            return Localization.getString("core.import.importer." + getId()
                    + ".label");
        }
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isTemplateImporter() {
        return templateImporter;
    }

    public void setTemplateImporter(boolean templateImporter) {
        this.templateImporter = templateImporter;
    }

    public String getTemplatesPath() {
        // A null path makes ImportManager use its default folder for this id.
        return templatesPath;
    }
    
    public void setTemplatesPath(String templatesPath) {
        this.templatesPath = templatesPath;
    }
    
    public void setImporter(IImporter importer) {
        // Looks up the platform transaction service at call time and wraps the importer in a
        // command factory; this method and setImportCommandFactory write the same field, so the
        // later call wins.
        ITransactionService txService = (ITransactionService) PlatformContext
                .getPlatform().lookupService(ITransactionService.class);
        importCommandFactory = new WrapperImporterCommandFactory(importer,
                txService);
    }

    public void setImportCommandFactory(IImportCommandFactory importCommandFactory) {
        this.importCommandFactory = importCommandFactory;
    }

    public IImportCommandFactory getImportCommandFactory() {
        return importCommandFactory;
    }

    @Override
    public String toString() {
        return "ImporterDescriptor[id=" + getId() + "]";
    }

    /**
     * Configuration parameter
     */
    public void addParameter(ExporterContribution.Parameter param) {
        params.add(param);
    }

    public List getParameterDescriptors() {
        // Returns the internal list itself, so parameters added later also appear in results
        // obtained earlier.
        return params;
    }

}
