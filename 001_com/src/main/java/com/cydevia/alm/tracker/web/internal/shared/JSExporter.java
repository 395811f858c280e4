/*
 * Describes an exporter offered to the user, together with the GWT-serializable objects passed
 * around an export. JSExporter holds the exporter's id, label, hint and capability flags, its
 * templates, its parameters and the field ids it cannot export. JSExportParameter defines one
 * option with a typed default. JSExportConfiguration and its tree, matrix and module subclasses
 * carry the chosen fields, charset, template and parameters, plus the filters of the view being
 * exported. JSExport reports the state of an export by id, and JSExportTemplate is one selectable
 * template with a localized tooltip.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.tracker.web.internal.shared.matrix.TrMatrixQuery;
import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeQuery;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JSExporter implements IsSerializable {

    /**
     * The exporter id that makes isTestsExporter return true.
     */
    private static String EXPORTER_EXCEL_TESTS = "xlsxTests";
    
    public static String EXPORTER_EXCEL = "xlsx";
    
    public static String EXPORT_TYPE_TABLE = "table";
    public static String EXPORT_TYPE_TREE = "tree";
    public static String EXPORT_TYPE_MATRIX = "matrix";
    public static String EXPORT_TYPE_MODULE = "module";
    
    /**
     * id of the exporter
     */
    protected String id;

    /**
     * label (displayed to user)
     */
    protected String label;

    /**
     * hint for extra info on exporter
     */
    protected String hint;

    /**
     * does exporter support template usage. Defaults to <code>false</code>
     */
    protected boolean template;
    /**
     * does exporter support marking readonly columns in customization dialog. Defualts to <code>false</code>
     */
    protected boolean supportReadOnlyChange;

    /**
     * does exporter support choosing fields. Defaults to <code>false</code>
     */
    protected boolean fields;
    /**
     * list of JSExportField.id that cannot export in this implement
     */
    protected List<String> notExportableFields;

    /**
     * templates that the user can choose from. <code>null</code> values means the templates do not exist and cannot be choosen
     */
    protected List<JSExportTemplate> templates;

    /**
     * parameters for the exporter
     */
    protected List<JSExportParameter> parameters;

    /**
     * does the export support charset change. Defaults to <code>false</code>
     */
    protected boolean isCharacterSet;

    public boolean cannotUse;
    
    /**
     * One option an exporter offers. type holds one of the TYPE_ class names, while the default
     * value is kept in one of three typed fields, picked by its runtime class and not by type.
     */
    public static class JSExportParameter implements IsSerializable{
        /**
         * The type constants are the fully qualified names of the Java wrapper classes Boolean,
         * Integer and String.
         */
        public static final String TYPE_BOOLEAN = "java.lang.Boolean";
        public static final String TYPE_INTEGER = "java.lang.Integer";
        public static final String TYPE_STRING = "java.lang.String";       
        
        protected String id;
        protected String label;
        protected String type;
        protected Boolean defaultBoolean;
        protected Integer defaultInteger;
        protected String defaultString;
        private String switchedOnAlert;
        
        @SuppressWarnings("unused")
        public JSExportParameter(){
            //For GWT
        }
        
        /**
         * Delegates with a null switchedOnAlert.
         */
        public JSExportParameter(String id, String label, String type, Object defaultValue){
            this(id, label, type, defaultValue, null);
        }
        
        public JSExportParameter(String id, String label, String type, Object defaultValue, String switchedOnAlert){
            this.id = id;
            this.label = label;
            this.type = type;
            // The default goes to the field matching its runtime class. Any other value, including
            // null, leaves all three fields null, so getDefaultValue returns null. For example,
            // passing Integer 5 with TYPE_BOOLEAN still sets defaultInteger and leaves
            // defaultBoolean null.
            if (defaultValue instanceof Boolean){
                defaultBoolean = (Boolean)defaultValue;
            }else if (defaultValue instanceof Integer){
                defaultInteger = (Integer)defaultValue;
            }else if (defaultValue instanceof String){
                defaultString = (String)defaultValue;
            }
            this.switchedOnAlert = switchedOnAlert;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public String getType() {
            return type;
        }        
        
        public String getSwitchedOnAlert() {
            return switchedOnAlert;
        }

        /**
         * Checks the typed fields in the order Boolean, Integer, String and returns the first one
         * that is not null. Because the constructor fills at most one of them, that one is what
         * comes back.
         */
        public Object getDefaultValue(){
            if (defaultBoolean != null){
                return defaultBoolean;
            }
            if (defaultInteger != null){
                return defaultInteger;
            }
            if (defaultString != null){
                return defaultString;
            }
            return null;
        }
    }

    /**
     * The export settings chosen for one run: the ordered fields, the charset, the template string
     * and the parameters keyed by id.
     */
    public static class JSExportConfiguration implements IsSerializable {
        protected ArrayList<JSExportField> fields;
        protected String charset;
        protected String template;
        protected LinkedHashMap<String, JSExportParameter> params;

        @SuppressWarnings("unused")
        public JSExportConfiguration() {
            // gwt
        }

        /**
         * fields is cast to ArrayList and params to LinkedHashMap, so callers must pass those
         * classes or a ClassCastException is thrown. Both are kept by reference.
         */
        public JSExportConfiguration(
                List<JSExportField> fields,
                String charset, String template,
                Map<String, JSExportParameter> params) {
            this.fields = (ArrayList<JSExportField>) fields;
            this.charset = charset;
            this.template = template;
            this.params = (LinkedHashMap<String, JSExportParameter>) params;
        }

        public List<JSExportField> getFields() {
            return fields;
        }

        public String getTemplate() {
            return template;
        }

        public String getCharset() {
            return charset;
        }

        public Map<String, JSExportParameter> getParams() {
            return params;
        }

    }

    /**
     * Adds the tree query used as the filter. It also adds a flag that is set after construction
     * through setHasStandaloneFilterQuery and is false until then.
     */
    public static class JSTreeExportConfiguration extends JSExportConfiguration {
        protected WITreeQuery filter;
        private boolean hasStandaloneFilterQuery;

        @SuppressWarnings("unused")
        public JSTreeExportConfiguration() {
            // gwt
        }

        public JSTreeExportConfiguration(
                WITreeQuery filter,
                List<JSExportField> fields,
                String charset, String template,
                Map<String, JSExportParameter> params) {
            super(fields, charset, template, params);
            this.filter = filter;
        }

        public WITreeQuery getFilter() {
            return filter;
        }

        public void setHasStandaloneFilterQuery(boolean b) {
            hasStandaloneFilterQuery = b;
        }

        public boolean hasStandaloneFilterQuery() {
            return hasStandaloneFilterQuery;
        }
    }

    /**
     * Adds separate queries for the matrix rows and columns, plus one link role option, which
     * getLinkRoles returns.
     */
    public static class JSMatrixExportConfiguration extends JSExportConfiguration {
        protected TrMatrixQuery rowFilter;
        protected TrMatrixQuery colFilter;
        protected JSEnumOption linkRole;

        @SuppressWarnings("unused")
        public JSMatrixExportConfiguration() {
            // gwt
        }

        public JSMatrixExportConfiguration(
                TrMatrixQuery rowFilter,
                TrMatrixQuery colFilter,
                JSEnumOption linkRole,
                List<JSExportField> fields,
                String charset, String template,
                Map<String, JSExportParameter> params) {
            super(fields, charset, template, params);
            this.rowFilter = rowFilter;
            this.colFilter = colFilter;
            this.linkRole = linkRole;
        }

        public TrMatrixQuery getRowFilter() {
            return rowFilter;
        }

        public TrMatrixQuery getColFilter() {
            return colFilter;
        }

        public JSEnumOption getLinkRoles() {
            return linkRole;
        }
    }

    /**
     * Has the same content as the base configuration; only its runtime type differs.
     */
    public static class JSModuleExportConfiguration extends JSExportConfiguration {

        @SuppressWarnings("unused")
        public JSModuleExportConfiguration() {
            // gwt
        }

        public JSModuleExportConfiguration(
                List<JSExportField> fields,
                String charset, String template,
                Map<String, JSExportParameter> params) {
            super(fields, charset, template, params);
        }
    }

    /**
     * Status of one export, identified by id: whether it finished, whether it succeeded, the
     * author id and a status message. All values are fixed at construction because there are no
     * setters.
     */
    public static class JSExport implements IsSerializable {
        protected String id;
        protected boolean finished;
        protected boolean successful;
        protected String authorId;
        protected String statusMessage;

        @SuppressWarnings("unused")
        public JSExport() {
            // gwt
        }

        public JSExport(
                String id,
                boolean finished,
                boolean successful,
                String authorId,
                String statusMessage) {
            this.id = id;
            this.finished = finished;
            this.successful = successful;
            this.authorId = authorId;
            this.statusMessage = statusMessage;
        }

        public String getAuthorId() {
            return authorId;
        }

        public boolean isFinished() {
            return finished;
        }

        public String getId() {
            return id;
        }

        public boolean isSuccessful() {
            return successful;
        }

        public String getStatusMessage() {
            return statusMessage;
        }
    }

    @SuppressWarnings("unused")
    public JSExporter() {
        // gwt
    }

    /**
     * The template and fields capabilities are not constructor arguments, so they stay false until
     * setTemplateExporter and setFieldsExporter are called. notExportableFields, templates and
     * parameters likewise stay null until they are set.
     */
    public JSExporter(String id, String label, String hint, boolean isCharacterSet, boolean supportReadOnlyChange) {
        this.id = id;
        this.label = label;
        this.hint = hint;
        this.isCharacterSet = isCharacterSet;
        this.supportReadOnlyChange = supportReadOnlyChange;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getHint() {
        return hint;
    }

    public boolean isCharacterSet() {
        return isCharacterSet;
    }

    public boolean supportReadOnlyChange() {
        return supportReadOnlyChange;
    }

    public boolean isTemplateExporter() {
        return template;
    }

    public void setTemplateExporter(boolean template) {
        this.template = template;
    }

    public boolean isFieldsExporter() {
        return fields;
    }

    public void setFieldsExporter(boolean fields) {
        this.fields = fields;
    }

    @SuppressWarnings("unused")
    public void setNotExportableFields(Collection<String> fields) {
        // The collection is cast to ArrayList, so it must be an ArrayList; it is stored by
        // reference.
        this.notExportableFields = (ArrayList<String>) fields;
    }
    
    /**
     * Returns true unless fieldId is in notExportableFields. setNotExportableFields must have been
     * called first, because a null list makes contains throw NullPointerException.
     */
    public boolean canExportField(String fieldId){
        return !notExportableFields.contains(fieldId);
    }

    public void setTemplates(List<JSExportTemplate> templates) {
        this.templates = templates;
    }

    public Collection<JSExportTemplate> getTemplates() {
        return templates;
    }
    
    public Collection<JSExportParameter> getParameters() {
        return parameters;
    }

    /**
     * Same ArrayList cast and by-reference storage as setNotExportableFields.
     */
    public void setParameters(Collection<JSExportParameter> parameters){
        this.parameters = (ArrayList<JSExportParameter>)parameters;
    }
    
    /**
     * The constant is the receiver of equals, so a null id gives false rather than throwing.
     */
    public boolean isTestsExporter(){
        return EXPORTER_EXCEL_TESTS.equals(id);
    }

    /**
     * One template the user can pick. The project flag separates project templates from global
     * ones and chooses the tooltip text. iconUrl can only be set through its public field.
     */
    public static class JSExportTemplate implements IsSerializable {
        public String name;
        public String label;
        public String fileName;
        public boolean project;
        public String iconUrl;

        @SuppressWarnings("unused")
        public JSExportTemplate() {
            // gwt
        }

        public JSExportTemplate(String name, String fileName, String label, boolean project) {
            this.name = name;
            this.label = label;
            this.fileName = fileName;
            this.project = project;
        }

        public String getName() {
            return name;
        }

        public String getFileName() {
            return fileName;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Returns the localized text for the project-template key when project is true, and the
         * global-template key otherwise.
         */
        public String getTooltip() {
            return project ? Localization.getString("dialog.exportWI.tooltip.projectTemplate") : Localization.getString("dialog.exportWI.tooltip.globalTemplate");
        }

        public boolean isProjectTemplate() {
            return project;
        }

        public String getIconUrl() {
            return iconUrl;
        }
    }

}
