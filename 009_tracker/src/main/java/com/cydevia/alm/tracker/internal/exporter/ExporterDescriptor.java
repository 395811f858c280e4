/*
 * An immutable value holder for an exporter's settings. The constructor stores every value once
 * and wraps the export types and parameters in read-only views, and each getter returns the stored
 * field as is. The three deprecated methods work out their answers from other state:
 * canExportField asks the field export capability, and isTreeExporter looks for "tree" among the
 * export types.
 */
package com.cydevia.alm.tracker.internal.exporter;

import com.cydevia.alm.tracker.exporter.IExporterDescriptor;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ExporterDescriptor implements IExporterDescriptor {
    
    private final String id;
    private final String label;
    private final String hint;
    private final String contentType;
    private final String fileName;
    private final Set<String> exportTypes;
    private final boolean isTemplateExporter;
    private final boolean isCharsetSelectable;
    private final IFieldExportCapability fieldExportCapability;
    private final List<ExporterContribution.Parameter> params;
    private final boolean isFieldExporter;

    public ExporterDescriptor(String id, String label, String hint,
                              String contentType, String fileName,
                              Set<String> exportTypes,
                              boolean isTemplateExporter,
                              boolean isCharsetSelectable,
                              IExporterDescriptor.IFieldExportCapability fieldExportCapability,
                              List<ExporterContribution.Parameter> params,
                              boolean isFieldExporter) {
        this.id = id;
        this.label = label;
        this.hint = hint;
        this.contentType = contentType;
        this.fileName = fileName;
        // This wraps the set rather than copying it, so callers get a read-only view, but later
        // changes to the set passed in still show through. A null set throws NullPointerException
        // here, so exportTypes must be non-null.
        this.exportTypes = Collections.unmodifiableSet(exportTypes);
        this.isTemplateExporter = isTemplateExporter;
        this.isCharsetSelectable = isCharsetSelectable;
        this.fieldExportCapability = fieldExportCapability;
        // Like exportTypes, this is a read-only view of the caller's list rather than a copy, and
        // a null list throws NullPointerException.
        this.params = Collections.unmodifiableList(params);
        this.isFieldExporter = isFieldExporter;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getHint() {
        return hint;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public Set<String> getExportTypes() {
        return exportTypes;
    }
    
    @Override
    public boolean isTemplateExporter() {
        return isTemplateExporter;
    }

    @Override
    public boolean isCharsetSelectable() {
        return isCharsetSelectable;
    }

    @Override
    public IFieldExportCapability getFieldExportCapability() {
        return fieldExportCapability;
    }

    /**
     * The return type is a raw List, but its elements are the ExporterContribution.Parameter
     * values given to the constructor, and it cannot be modified.
     */
    @Override
    public List getParameterDescriptors() {
        return params;
    }

    @Override
    @Deprecated
    public boolean isFieldsExporter() {
        return isFieldExporter;
    }    
    
    @Override
    @Deprecated
    public boolean canExportField(String fieldId) {
        // With no capability set, every field counts as not exportable. Otherwise the capability
        // decides, and null is passed as its second argument.
        if (getFieldExportCapability() != null) {
            return getFieldExportCapability().canExport(fieldId, null);
        }
        return false;
    }

    @Override
    @Deprecated
    public boolean isTreeExporter() {
        // The result is true only when the export types hold the exact entry "tree". For example,
        // a set {"tree"} gives true and an empty set gives false.
        return getExportTypes().contains("tree");
    }

}
