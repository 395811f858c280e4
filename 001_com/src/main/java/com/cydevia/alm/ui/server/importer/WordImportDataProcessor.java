/*
 * Builds the JSWordImportData that a Word import dialog needs. It reads the file at filePath,
 * parses it, and collects the document's headings and styles. It adds the project's creatable and
 * non-creatable work item types, the paragraph and table conditions, the value extractors and the
 * saved import rules for configName. It also adds per-type field lists (all fields and string or
 * text fields only), work item templates, wiki spaces, document types and the document's table
 * columns. Most data comes from static helpers on WordImportServiceImpl and the data providers,
 * and scope supplies the project and context for every lookup.
 */
package com.cydevia.alm.ui.server.importer;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentParser;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentProperties;
import com.cydevia.alm.tracker.importer.docanalysis.InvalidDocumentException;
import com.cydevia.alm.tracker.importer.docanalysis.rules.ArgumentType;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IParagraphConditionDescriptor;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IValueExtractorDescriptor;
import com.cydevia.alm.tracker.internal.TypeHelper;
import com.cydevia.alm.tracker.web.internal.server.ModulesDataProvider;
import com.cydevia.alm.tracker.web.internal.server.WorkItemDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.server.roundtrip.RoundTripServiceImpl;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.TimeOnly;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.portal.internal.server.navigation.WikiTreeProvider;
import com.cydevia.portal.internal.shared.navigation.JSWikiSpaceNode;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.importer.ImportRule;
import com.cydevia.portal.shared.importer.JSArgumentType;
import com.cydevia.portal.shared.importer.JSColumnData;
import com.cydevia.portal.shared.importer.JSCondition;
import com.cydevia.portal.shared.importer.JSExtractor;
import com.cydevia.portal.shared.importer.JSHeading;
import com.cydevia.portal.shared.importer.JSImportField;
import com.cydevia.portal.shared.importer.JSStyle;
import com.cydevia.portal.shared.importer.JSWordImportData;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.IType;

import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class WordImportDataProcessor {

    /**
     * Sorts import fields by label with a Collator for the default locale, so the order follows
     * the locale's collation rules rather than raw character codes.
     */
    private static final Comparator<? super JSImportField> importFieldsComparator = new Comparator<JSImportField>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(JSImportField o1, JSImportField o2) {
            return collator.compare(o1.getLabel(), o2.getLabel());
        }
    };

    @NotNull
    private String filePath;

    @Nullable
    private String configName;

    @NotNull
    private IScope scope;

    public WordImportDataProcessor(@NotNull String filePath, @Nullable String configName, @NotNull IScope scope) {
        this.filePath = filePath;
        this.configName = configName;
        this.scope = scope;
    }

    @Nullable
    public JSWordImportData getData() {
        InputStream is = WordImportServiceImpl.getContent(filePath);
        try {
            @SuppressWarnings("deprecation")
            IDocumentParser docParser = WordImportServiceImpl.setupDocParser(is);

            List<JSHeading> jsHeadings = new ArrayList<JSHeading>();
            List<JSStyle> jsStyles = new ArrayList<JSStyle>();

            // Fills the two lists passed in; if the parser reports an invalid document, the
            // InvalidDocumentException ends the whole build.
            readDocumentProperties(docParser, jsHeadings, jsStyles);

            String projectId = scope.getProjectId();
            // This one list of creatable types drives fieldsMap, primitiveFieldsMap and
            // wiTemplatesMap, so all three are keyed by the same type ids.
            List<JSEnumOption> types = WorkItemDataProvider.getWorkitemTypesForCreate(projectId);
            List<JSEnumOption> notAllowedTypes = WorkItemDataProvider.getWorkitemTypesNotAllowedForCreate(projectId);
            List<JSCondition> conditions = getConditions();
            List<JSExtractor> extractors = getExtractors();
            List<ImportRule> workItemRules = WordImportServiceProvider.getWorkItemRules(configName, scope);
            Map<String, List<JSImportField>> fieldsMap = getFieldsMap(types, false);
            Map<String, List<JSImportField>> primitiveFieldsMap = getPrimitiveFieldsMap(types);
            Map<String, JSWorkItem> wiTemplatesMap = getWorkItemTemplatesMap(types);
            List<JSWikiSpaceNode> spaces = WikiTreeProvider.getSpaces(scope);
            List<JSEnumOption> documentTypes = ModulesDataProvider.getDocumentTypes(projectId);

            JSWordImportData wordImportData = new JSWordImportData(jsHeadings, jsStyles, types, notAllowedTypes, conditions, extractors, workItemRules, fieldsMap, primitiveFieldsMap, wiTemplatesMap, documentTypes, spaces);

            // Table conditions and table columns are not constructor arguments, so they are set on
            // the finished object before it is returned.
            setupTableConditions(wordImportData);
            setupTableColumns(wordImportData, docParser);

            return wordImportData;
        } catch (InvalidDocumentException e) {
            return null;
        }
    }

    @NotNull
    private static List<JSExtractor> getExtractors() {
        List<JSExtractor> jsExtractors = new ArrayList<JSExtractor>();
        List<IValueExtractorDescriptor> descriptors = WordImportServiceImpl.docAnalysisService.getRuleComponentFactory().getValueExtractorDescriptors();

        for (IValueExtractorDescriptor descriptor : descriptors) {
            JSArgumentType jsArgType = null;
            ArgumentType argType = descriptor.getArgumentType();

            if (argType != null) {
                jsArgType = JSArgumentType.fromValue(argType.toString());
            }

            jsExtractors.add(new JSExtractor(descriptor.getId(), descriptor.getName(), descriptor.getTooltip(), jsArgType));
        }

        return jsExtractors;
    }

    @NotNull
    private static List<JSCondition> getConditions() {
        List<JSCondition> jsConditions = new ArrayList<JSCondition>();
        List<IParagraphConditionDescriptor> descriptors = WordImportServiceImpl.docAnalysisService.getRuleComponentFactory().getParagraphConditionDescriptors();

        for (IParagraphConditionDescriptor descriptor : descriptors) {
            JSArgumentType jsArgType = null;
            ArgumentType argType = descriptor.getArgumentType();

            if (argType != null) {
                jsArgType = JSArgumentType.fromValue(argType.toString());
            }

            jsConditions.add(new JSCondition(descriptor.getId(), descriptor.getName(), descriptor.getTooltip(), descriptor.getNegativeName(), descriptor.getNegativeTooltip(), jsArgType));
        }

        return jsConditions;
    }

    /**
     * Converts table condition descriptors exactly as getConditions converts paragraph ones, but
     * stores the list on the data object instead of returning it.
     */
    private void setupTableConditions(@NotNull JSWordImportData wordImportData) {
        List<JSCondition> jsConditions = new ArrayList<JSCondition>();
        List<IParagraphConditionDescriptor> descriptors = WordImportServiceImpl.docAnalysisService.getRuleComponentFactory().getTableConditionDescriptors();

        for (IParagraphConditionDescriptor descriptor : descriptors) {
            JSArgumentType jsArgType = null;
            ArgumentType argType = descriptor.getArgumentType();

            if (argType != null) {
                jsArgType = JSArgumentType.fromValue(argType.toString());
            }

            jsConditions.add(new JSCondition(descriptor.getId(), descriptor.getName(), descriptor.getTooltip(), descriptor.getNegativeName(), descriptor.getNegativeTooltip(), jsArgType));
        }
        wordImportData.setTableConditions(jsConditions);
    }

    private void setupTableColumns(@NotNull JSWordImportData wordImportData, @NotNull IDocumentParser docParser) {
        @SuppressWarnings("deprecation")
        List<IDocumentParser.ColumnData> tableColumns = docParser.getTableColumns();
        // Produces one JSColumnData per parser column, in the parser's order, copying the name and
        // section ids.
        List<JSColumnData> result = tableColumns.stream().map(columnData -> {
            // ColumnData exposes public fields, no getters
            return new JSColumnData(columnData.name, columnData.sectionIds);
        }).collect(Collectors.toList());
        wordImportData.setTableColumns(result);
    }

    @NotNull
    @SuppressWarnings("deprecation")
    private Map<String, List<JSImportField>> getFieldsMap(@NotNull List<JSEnumOption> types, boolean onlyStringOrTextFields) {
        IContextId contextId = PObjectDataProvider.scopeToContextId(scope);
        IPrototype prototype = WordImportServiceImpl.trackerService.getDataService().getPrototype("WorkItem");
        Map<String, List<JSImportField>> fieldsMap = new HashMap<String, List<JSImportField>>();

        for (JSEnumOption type : types) {
            String typeId = type.getId();
            List<JSImportField> importFields = new ArrayList<JSImportField>();

            Collection<String> fields = prototype.getKeyNames();

            for (String field : fields) {
                if (!WordImportServiceImpl.IGNORED_FIELDS.contains(field)) {
                    // A null label makes createImportField look up the WorkItem field label;
                    // custom fields below pass their own name instead.
                    addImportField(onlyStringOrTextFields, importFields, field, prototype.getKeyType(field), null);
                }
            }

            // Custom fields are looked up per type id, which is why the lists differ between types
            // even though the built-in keys are the same.
            Map<String, ICustomField> customFields = RoundTripServiceImpl.getCustomFields(typeId, contextId);

            for (ICustomField customField : customFields.values()) {
                addImportField(onlyStringOrTextFields, importFields, customField.getId(), customField.getType(), customField.getName());
            }

            Collections.sort(importFields, importFieldsComparator);
            fieldsMap.put(typeId, importFields);
        }

        return fieldsMap;
    }

    private void addImportField(boolean onlyStringOrTextFields, @NotNull List<JSImportField> importFields, @NotNull String field, @NotNull IType fieldType, @Nullable String name) {
        // When the flag is false every field passes the type check; when it is true only string or
        // text types pass. A null from createImportField marks an unsupported type, and that field
        // is skipped.
        if (!onlyStringOrTextFields || TypeHelper.isStringOrText(fieldType)) {
            JSImportField importField = createImportField(field, name, fieldType);

            if (importField != null) {
                importFields.add(importField);
            }
        }
    }

    @NotNull
    private Map<String, List<JSImportField>> getPrimitiveFieldsMap(@NotNull List<JSEnumOption> types) {
        // Differs from the full map only in the text filter. For example, a String field appears
        // in both maps, while an enum field appears only in the full map.
        return getFieldsMap(types, true);
    }

    private JSImportField createImportField(String fieldId, String label, IType type) {
        // Only enum, primitive and reference types can be imported; any other kind of field type
        // is dropped.
        if (!(type instanceof IEnumType) && !(type instanceof IPrimitiveType) && !(type instanceof IReferenceType)) {
            return null;
        }

        if (type instanceof IPrimitiveType) {
            IPrimitiveType primitiveType = (IPrimitiveType) type;
            String typeName = primitiveType.getTypeName();

            // Date, date-only and time-only primitives are excluded, so such fields never appear
            // in either field map.
            if (Date.class.getName().equals(typeName) || DateOnly.class.getName().equals(typeName) || TimeOnly.class.getName().equals(typeName)) {
                return null;
            }
        }

        if (label == null) {
            label = TypeHelper.getFieldLabel("WorkItem", fieldId);
        }

        // The third argument is true only for String or Text primitive types, as isTextBasedField
        // decides.
        return new JSImportField(fieldId, label, isTextBasedField(type));
    }

    private boolean isTextBasedField(IType type) {
        if (type instanceof IPrimitiveType) {
            IPrimitiveType primitiveType = (IPrimitiveType) type;
            String typeName = primitiveType.getTypeName();

            if (String.class.getName().equals(typeName) || Text.class.getName().equals(typeName)) {
                return true;
            }
        }

        return false;
    }

    @NotNull
    private Map<String, JSWorkItem> getWorkItemTemplatesMap(@NotNull List<JSEnumOption> types) {
        IContextId contextId = PObjectDataProvider.scopeToContextId(scope);
        String projectId = contextId.getContextName();
        Map<String, JSWorkItem> map = new HashMap<String, JSWorkItem>();

        for (JSEnumOption typeOption : types) {
            String typeId = typeOption.getId();
            // Fetches one template per type id with only the project and type given; the other
            // arguments are null or false.
            JSWorkItem wiTemplate = WorkItemDataProvider.getWorkitemTemplate(projectId, typeId, null, null, null, false, null);
            map.put(typeId, wiTemplate);
        }

        return map;
    }

    @SuppressWarnings("deprecation")
    private void readDocumentProperties(@NotNull IDocumentParser docParser, @NotNull List<JSHeading> jsHeadings, @NotNull List<JSStyle> jsStyles) throws InvalidDocumentException {
        IDocumentProperties docProps = docParser.getDocumentProperties();

        // Outline numbers are turned into strings for the client, and each used style carries its
        // id, name and type symbol.
        for (IDocumentProperties.Heading heading : docProps.getOutline()) {
            jsHeadings.add(new JSHeading(heading.getOutlineNumber().toString(), heading.getName()));
        }

        for (IDocumentProperties.Style style : docProps.getUsedStyles()) {
            jsStyles.add(new JSStyle(style.getId(), style.getName(), style.getType().getSymbol()));
        }
    }

}
