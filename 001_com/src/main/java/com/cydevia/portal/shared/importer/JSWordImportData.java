/*
 * Bundles, in one GWT RPC-serializable object, the reference data a Word import works with:
 * heading, style, type and condition lists, rules, and per-type field lists and work item
 * templates. The twelve-argument constructor stores each reference as given, and the getters hand
 * the same objects back, so lists and maps are shared with the caller rather than copied. Table
 * conditions and table columns stay outside that constructor; they start as empty lists and are
 * swapped through their setters.
 */
package com.cydevia.portal.shared.importer;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.portal.internal.shared.navigation.JSWikiSpaceNode;
import com.cydevia.portal.shared.JSEnumOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JSWordImportData implements IsSerializable {

    private List<JSHeading> headings;
    private List<JSStyle> styles;
    private List<JSEnumOption> types;
    private List<JSEnumOption> notAllowedTypes;
    private List<JSCondition> conditions;
    private List<JSExtractor> extractors;
    private List<ImportRule> workItemRules;
    /**
     * Both field maps are keyed by a type string and read through getFields and
     * getPrimitiveFields; neither is copied or given a default here.
     */
    private Map<String, List<JSImportField>> fieldsMap;
    private Map<String, List<JSImportField>> primitiveFieldsMap;
    private Map<String, JSWorkItem> wiTemplatesMap;
    private List<JSEnumOption> documentTypes;
    private List<JSWikiSpaceNode> spaces;
    /**
     * Unlike the constructor-set fields, these two start as empty lists, so they are non-null even
     * after the no-argument constructor, as long as their setters are never given null.
     */
    @NotNull
    private List<JSCondition> tableConditions = new ArrayList<JSCondition>();
    @NotNull
    private List<JSColumnData> tableColumns = new ArrayList<JSColumnData>();

    /**
     * Used by GWT serialization; every constructor-set field stays null until deserialization
     * fills it.
     */
    public JSWordImportData() {
    }

    public JSWordImportData(List<JSHeading> headings, List<JSStyle> styles, List<JSEnumOption> types,
            List<JSEnumOption> notAllowedTypes, List<JSCondition> conditions, List<JSExtractor> extractors,
            List<ImportRule> workItemRules, Map<String, List<JSImportField>> fieldsMap,
            Map<String, List<JSImportField>> primitiveFieldsMap, Map<String, JSWorkItem> wiTemplatesMap,
            List<JSEnumOption> documentTypes, List<JSWikiSpaceNode> spaces) {
        super();
        this.headings = headings;
        this.styles = styles;
        this.types = types;
        this.notAllowedTypes = notAllowedTypes;
        this.conditions = conditions;
        this.extractors = extractors;
        this.workItemRules = workItemRules;
        this.fieldsMap = fieldsMap;
        this.primitiveFieldsMap = primitiveFieldsMap;
        this.wiTemplatesMap = wiTemplatesMap;
        this.documentTypes = documentTypes;
        this.spaces = spaces;
    }

    public List<JSHeading> getHeadings() {
        return headings;
    }

    public List<JSStyle> getStyles() {
        return styles;
    }

    public List<JSEnumOption> getTypes() {
        return types;
    }

    public List<JSEnumOption> getNotAllowedTypes() {
        return notAllowedTypes;
    }

    public List<JSCondition> getConditions() {
        return conditions;
    }

    public List<JSExtractor> getExtractors() {
        return extractors;
    }

    public List<ImportRule> getWorkItemRules() {
        return workItemRules;
    }

    /**
     * Plain Map.get lookup: a type key with no entry yields null.
     */
    public List<JSImportField> getFields(String type) {
        return fieldsMap.get(type);
    }

    @NotNull
    public List<JSImportField> getPrimitiveFields(@NotNull String type) {
        return primitiveFieldsMap.get(type);
    }

    /**
     * Same keyed lookup as getFields, over the template map.
     */
    public JSWorkItem getWorkItemTemplate(String type) {
        return wiTemplatesMap.get(type);
    }

    public List<JSEnumOption> getDocumentTypes() {
        return documentTypes;
    }

    public List<JSWikiSpaceNode> getSpaces() {
        return spaces;
    }

    public void setTableConditions(@NotNull List<JSCondition> tableConditions) {
        this.tableConditions = tableConditions;
    }

    @NotNull
    public List<JSCondition> getTableConditions() {
        return tableConditions;
    }

    public void setTableColumns(@NotNull List<JSColumnData> tableColumns) {
        this.tableColumns = tableColumns;
    }

    public List<JSColumnData> getTableColumns() {
        return tableColumns;
    }
}
