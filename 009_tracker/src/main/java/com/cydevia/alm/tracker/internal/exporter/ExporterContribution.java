/*
 * Mutable description of one exporter, filled by setter calls and turned into an
 * ExporterDescriptor by getDescriptor. Parameter and Field are nested beans added through
 * addParameter and addField. Several getters supply lazy defaults: labels and hints from
 * localization keys, export types from treeExporter, and a field capability built from the
 * supported and not-supported lists. Order matters. setTreeExporter only counts before the first
 * getExportTypes call and when setExportTypesString is not used. Fields added after the capability
 * is built still count, because the capability reads the lists live.
 */
package com.cydevia.alm.tracker.internal.exporter;

import com.cydevia.alm.tracker.exporter.IExportCommandFactory;
import com.cydevia.alm.tracker.exporter.IExporter;
import com.cydevia.alm.tracker.exporter.IExporterDescriptor;
import com.cydevia.alm.tracker.exporter.IParameterDescriptor;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.subterra.base.data.model.IType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExporterContribution {

    public static class Parameter implements IParameterDescriptor {
        private String id;
        private String label;
        private Class type;
        private Object defaultValue;
        private String defaultValueStr;

        @Override
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        @Override
        public String getLabel() {
            // Without an explicit label, the localized "dialog.exportWI.contribution.label.<id>"
            // is looked up again on each call, not cached.
            if (label == null) {
                return Localization.getString("dialog.exportWI.contribution.label." + getId());
            }
            return label; // NOPMD
        }

        public void setLabel(String label) {
            this.label = label;
        }

        @Override
        public String getSwitchedOnAlert() {
            // Null when no message key exists for this id.
            String key = "dialog.exportWI.contribution.message." + getId();
            if (Localization.keyExists(key)) {
                return Localization.getString(key);
            } else {
                return null;
            }
        }

        @Override
        public Class getType() {
            return type;
        }

        public void setType(Class type) {
            this.type = type;
        }

        @Override
        public Object getDefaultValue() {
            // Parses the string lazily by type. A Boolean is true only for "true", ignoring case.
            // An Integer must be numeric or NumberFormatException is thrown. A String is returned
            // without caching. Any other type yields null. type must be set before a string
            // default is read.
            if (defaultValue == null && defaultValueStr != null) {
                if (type.equals(Boolean.class)) {
                    defaultValue = new Boolean(defaultValueStr);
                } else if (type.equals(String.class)) {
                    return defaultValueStr;
                } else if (type.equals(Integer.class)) {
                    defaultValue = new Integer(defaultValueStr);
                }
            }
            return defaultValue;
        }

        public void setDefaultValueStr(String defaultValueStr) {
            this.defaultValueStr = defaultValueStr;
            // Clears the parsed value so the next getDefaultValue parses the new string.
            this.defaultValue = null;
        }

    }

    /**
     * One entry of the field support lists. addField sorts it by its supported flag.
     */
    public static class Field {
        private String id;
        private boolean supported;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public boolean isSupported() {
            return supported;
        }

        public void setSupported(boolean supported) {
            this.supported = supported;
        }
    }

    private String id;
    private String label;
    private String hint;
    private boolean templateExporter;
    private boolean fieldsExporter;
    private IExporterDescriptor.IFieldExportCapability fieldExportCapability;
    private String templatesPath;
    private String templatesPattern;
    private IExportCommandFactory exportCommandFactory;
    private List<Parameter> params = new ArrayList<Parameter>();
    private List<String> fieldsSupported = new ArrayList<String>();
    private List<String> fieldsNotSupported = new ArrayList<String>();
    private String contentType;
    private String fileName;
    private Set<String> types;
    /**
     * Defaults to true, so without further settings the export types are "table" and "tree".
     */
    private boolean treeExporter = true;
    private boolean charsetSelectable;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        if (label == null) {
            return Localization.getString("core.export.exporter." + id + ".label");
        } else {
            return label; // NOPMD
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Set<String> getExportTypes() {
        // Built once, then cached. A later setTreeExporter call no longer changes the result.
        if (types == null) {
            types = new HashSet<String>();
            types.add("table");
            if (treeExporter) {
                types.add("tree");
            }
        }
        return types;
    }

    public void setExportTypesString(String exportTypes) {
        // Replaces the whole set, overriding the table/tree default.
        this.types = new HashSet<String>(CollectionsUtil.fromString(exportTypes));
    }

    public void setTemplateExporter(boolean templateExporter) {
        this.templateExporter = templateExporter;
    }

    public void setFieldExportCapability(IExporterDescriptor.IFieldExportCapability fieldExportCapability) {
        this.fieldExportCapability = fieldExportCapability;
    }

    public IExporterDescriptor.IFieldExportCapability getFieldExportCapability() {
        // An explicitly set capability is returned as is. Otherwise a fields exporter gets a
        // default capability, built once and cached. A non-fields exporter gets null.
        if (isFieldsExporter() && fieldExportCapability == null) {
            fieldExportCapability = new IExporterDescriptor.IFieldExportCapability() {

                @Override
                public boolean canExport(String fieldId, IType type) {
                    // The supported list wins whenever it is non-empty. With supported ["a"], only
                    // "a" is exportable. With supported empty and not-supported ["b"], every field
                    // except "b" is exportable.
                    if (!fieldsSupported.isEmpty()) {
                        return fieldsSupported.contains(fieldId);
                    } else {
                        return !fieldsNotSupported.contains(fieldId);
                    }
                }

				// The default capability never offers read-only fields.
				@Override
                public boolean canExportReadOnly() {
	                return false;
                }

				@Override
                public boolean canExportOnlyReadOnly(String fieldId, IType type) {
	                return false;
                }
            };
        }
        return fieldExportCapability;
    }

    public boolean isFieldsExporter() {
        // True when the flag is set or a capability has been assigned explicitly.
        if (!fieldsExporter && fieldExportCapability == null) {
            return false;
        } else {
            return true;
        }
    }

    public void setFieldsExporter(boolean fieldsExporter) {
        this.fieldsExporter = fieldsExporter;
    }

    public String getTemplatesPath() {
        return templatesPath;
    }

    public void setTemplatesPath(String templatesPath) {
        this.templatesPath = templatesPath;
    }

    public String getTemplatesPattern() {
        return templatesPattern;
    }

    public void setTemplatesPattern(String templatesPattern) {
        this.templatesPattern = templatesPattern != null ? templatesPattern : null;
    }

    public IExportCommandFactory getExportCommandFactory() {
        return exportCommandFactory;
    }

    public void setExporter(IExporter exporter) {
        // Replaces any factory set earlier. Whichever of setExporter and setExportCommandFactory
        // is called last decides the factory.
        this.exportCommandFactory = new WrapperExporterCommandFactory(exporter);
    }

    public void setExportCommandFactory(IExportCommandFactory exportCommandFactory) {
        this.exportCommandFactory = exportCommandFactory;
    }

    public void addParameter(Parameter param) {
        this.params.add(param);
    }

    public void addField(Field field) {
        if (field.isSupported()) {
            fieldsSupported.add(field.getId());
        } else {
            fieldsNotSupported.add(field.getId());
        }
    }

    public List<String> getNotSupportedFields() {
        // Returns the live list, not a copy.
        return fieldsNotSupported;
    }

    @SuppressWarnings("nls")
    @Override
    public String toString() {
        return "ExporterDescriptor[id=" + id + "]";
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setFileName(String fileName) {
        // Only a bare file name passes. For "dir/out.csv", File.getName gives "out.csv", which
        // differs from the input, so the call throws. A null name fails inside the File
        // constructor.
        if (!isValidFileName(fileName)) {
            throw new RuntimeException(String.format("%s: path is not allowed for fileName, fileName: %s", this,
                    fileName));
        }
        this.fileName = fileName;
    }

    private boolean isValidFileName(String fileName) {
        File file = new File(fileName);
        return fileName.equals(file.getName());
    }

    /**
     * Use setExportTypesString(String) instead
     */
    @Deprecated
    public void setTreeExporter(boolean treeExporter) {
        // Has an effect only before the first getExportTypes call and when no export types string
        // was set.
        this.treeExporter = treeExporter;
    }

    public String getHint() {
        // A hint found under the localization key is cached. When the key is missing, hint stays
        // null and the lookup repeats on each call.
        if (hint == null) {
            String messageKey = "dialog.exportWI.contribution.hint." + id;
            if (Localization.keyExists(messageKey)) {
                hint = Localization.getString(messageKey);
            }
        }
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    @Override
    public boolean equals(Object obj) {
        // Any IExporterDescriptor with an equal id counts as equal. Other objects fall back to
        // identity.
        if (obj instanceof IExporterDescriptor) {
            IExporterDescriptor descritor = (IExporterDescriptor) obj;
            return descritor.getId().equals(id);
        }
        return super.equals(obj);
    }

    public void setCharsetSelectable(boolean charsetSelectable) {
        this.charsetSelectable = charsetSelectable;
    }

    public IExporterDescriptor getDescriptor() {
        // Resolves the lazy defaults (label, hint, export types, field capability) at this point.
        // The params list is passed here without copying.
        return new ExporterDescriptor(id, getLabel(), getHint(), contentType, fileName, getExportTypes(), templateExporter, charsetSelectable,
                getFieldExportCapability(), params, isFieldsExporter());
    }

}
