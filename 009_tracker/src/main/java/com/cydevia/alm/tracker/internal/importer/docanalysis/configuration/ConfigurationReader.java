/*
 * Parses an XML import configuration from a stream into a Configuration holding a list of import
 * rules. read() builds a DOM, checks the root element, and passes each workItemRule to table or
 * work item parsing depending on its type attribute; table rules nest row rules that reuse the
 * work item parsing and add a column-to-field mapping. Conditions are parsed recursively into
 * compound not/and/or conditions and simple conditions whose names must be known to the component
 * factory. A field rule value is either a named value extractor with an argument or a literal
 * parsed now by the field's type against the tracker project. The component factory and serializer
 * must be set before read().
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.configuration;

import com.cydevia.alm.tracker.importer.docanalysis.configuration.Configuration;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.ConfigurationException;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.ICondition;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.IConfiguration;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.IFieldRule;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.IImportRule;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.ILayout;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.IWorkItemRowRule;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.IWorkItemRule;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.IWorkItemsTableRule;
import com.cydevia.alm.tracker.importer.docanalysis.rules.ArgumentType;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IParagraphConditionDescriptor;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IRuleComponentFactory;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IValueExtractorDescriptor;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.ooxml.wml.ListItemNumber;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.object.ParseException;
import com.cydevia.subterra.persistence.serialization.IPrimitiveValueSerializer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConfigurationReader {

    public static final String ROOT_EL = "configuration";
    public static final String RULES_EL = "workItemRules";
    public static final String ROW_RULES_EL = "rowRules";
    public static final String MAPPINGS_EL = "mappings";
    public static final String MAPPING_EL = "mapping";
    public static final String MAPPING_FIELD = "field";
    public static final String MAPPING_COLUMN = "column";

    public static final String RULE_EL = "workItemRule";
    public static final String SCOPE_EL = "scope";
    public static final String SECTION_EL = "section";
    public static final String WORK_ITEM_TYPE_EL = "workItemType";
    public static final String START_CONDITION_EL = "startCondition";
    public static final String TABLE_CONDITION_EL = "tableCondition";
    public static final String CONTINUATION_CONDITION_EL = "continuationCondition";

    public static final String CONDITION_EL = "condition";
    public static final String FIELD_RULES_EL = "fieldRules";
    public static final String FIELD_RULE_EL = "fieldRule";
    public static final String FIELD_EL = "field";
    public static final String VALUE_EL = "value";
    public static final String LAYOUT = "layout";
    /**
     * SCOPE is read as an attribute of the tableCondition element, while SCOPE_EL, with the same
     * text, names the scope child element read by getScope.
     */
    public static final String SCOPE = "scope";
    public static final String LAYOUT_SECTION = "titleAndDescription";
    public static final String LAYOUT_FIELDS_AT_START = "fieldsAtStart";
    public static final String LAYOUT_FIELDS_AT_END = "fieldsAtEnd";

    /**
     * TABLE is the value of the TYPE attribute that selects table parsing; REPLACE_TABLE names a
     * boolean attribute on a table rule.
     */
    public static final String TABLE = "table";
    public static final String REPLACE_TABLE = "replaceTable";

    public static final String TYPE = "type";

    private InputStream xmlIn;
    private ITrackerProject project;
    private IRuleComponentFactory componentFactory;
    private IPrimitiveValueSerializer serializer;

    public ConfigurationReader(InputStream xmlIn, ITrackerProject project) {
        this.xmlIn = xmlIn;
        this.project = project;
    }

    public void setPrimitiveValueSerializer(IPrimitiveValueSerializer serializer) {
        this.serializer = serializer;
    }

    public void setComponentFactory(IRuleComponentFactory componentFactory) {
        this.componentFactory = componentFactory;
    }

    public IConfiguration read() throws ConfigurationException {
        Document doc;
        try {
            // Any parse failure, including an I/O error on the stream, is wrapped in
            // ConfigurationException, so callers handle one checked type.
            doc = DOMHelper.parseDocument(xmlIn, null);
        } catch (Exception e) {
            throw new ConfigurationException("Failed to parse XML", e);
        }
        return read(doc);
    }

    private IConfiguration read(Document doc) throws ConfigurationException {
        Configuration configuration = new Configuration();

        Element rootEl = doc.getDocumentElement();
        // The root tag is compared exactly and case-sensitively; any other root element rejects
        // the whole document.
        if (!rootEl.getTagName().equals(ROOT_EL)) {
            throw new ConfigurationException("Unexpected root element: " + rootEl.getTagName());
        }

        List<IImportRule> workItemRules = new ArrayList<>();

        // A missing workItemRules element is not an error: the configuration then gets an empty
        // rule list.
        Element rulesEl = DOMHelper.getContainedElement(rootEl, RULES_EL);
        if (rulesEl != null) {
            for (Element ruleEl : DOMHelper.getContainedElements(rulesEl, RULE_EL)) {
                // DOM getAttribute returns an empty string for an absent attribute, so a rule
                // without a type, or with any value other than exactly "table", is parsed as a
                // work item rule.
                boolean isTable = TABLE.equals(ruleEl.getAttribute(TYPE));

                if (isTable) {
                    workItemRules.add(parseTableRule(ruleEl));
                } else {
                    workItemRules.add(parseWorkItemRule(ruleEl));
                }
            }
        }
        configuration.setImportRules(workItemRules);

        return configuration;
    }

    private IWorkItemRule parseWorkItemRule(Element ruleEl) throws ConfigurationException {
        Configuration.WorkItemRule rule = new Configuration.WorkItemRule();

        // Passing false makes startCondition required for top-level work item rules.
        parseWorkItemRuleImpl(ruleEl, rule, false);

        return rule;
    }

    private IWorkItemRowRule parseWorkItemRowRule(Element ruleEl) throws ConfigurationException {
        Configuration.WorkItemRowRule rule = new Configuration.WorkItemRowRule();

        // Passing true makes startCondition optional for rows of a table rule.
        parseWorkItemRuleImpl(ruleEl, rule, true);

        Element mappingsElement = DOMHelper.getContainedElement(ruleEl, MAPPINGS_EL);

        // LinkedHashMap keeps the mappings in document order; a repeated column replaces the
        // earlier field but keeps its first position, so column A mapped to title and then to
        // status leaves A mapped to status. Absent attributes give empty strings as key or value.
        Map<String, String> columnToFieldMapping = new LinkedHashMap<>();
        List<Element> mappings = DOMHelper.getContainedElements(mappingsElement);
        for (Element element : mappings) {
            columnToFieldMapping.put(element.getAttribute(MAPPING_COLUMN), element.getAttribute(MAPPING_FIELD));
        }

        rule.setColumnToFieldMapping(columnToFieldMapping);

        return rule;
    }

    private void parseWorkItemRuleImpl(Element ruleEl, Configuration.WorkItemRule rule, boolean rowRule) throws ConfigurationException {
        parseScope(ruleEl, rule);

        // The work item type element is optional; its trimmed text is wrapped as an option of the
        // project's type enumeration, and without it the enumeration's default option is used.
        Element typeEl = getContainedElement(ruleEl, WORK_ITEM_TYPE_EL, false);
        ITypeOpt typeOpt;
        if (typeEl != null) {

            String text = DOMHelper.getContainedText(typeEl).trim();
            typeOpt = (ITypeOpt) project.getWorkItemTypeEnum().wrapOption(text);
        } else {
            typeOpt = (ITypeOpt) project.getWorkItemTypeEnum().getDefaultOption(null);
        }
        rule.setWorkItemType(typeOpt);

        // For a top-level rule a missing startCondition throws, with a message naming
        // startCondition and the rule element's tag.
        Element startConditionEl = getContainedElement(ruleEl, START_CONDITION_EL, !rowRule);
        if (startConditionEl != null) {
            // The wrapper element must hold exactly one condition child; false selects paragraph
            // condition descriptors.
            rule.setStartCondition(parseConditionFromChild(startConditionEl, false));
        }

        Element contConditionEl = getContainedElement(ruleEl, CONTINUATION_CONDITION_EL, false);
        if (contConditionEl != null) {
            rule.setContinueCondition(parseConditionFromChild(contConditionEl, false));
        }

        // Field types are resolved against the chosen work item type, so custom fields defined
        // only for that type are found.
        Element fieldRulesEl = getContainedElement(ruleEl, FIELD_RULES_EL, false);
        if (fieldRulesEl != null) {
            List<IFieldRule> fieldRules = new ArrayList<>();

            List<Element> fieldRuleEls = DOMHelper.getContainedElements(fieldRulesEl, FIELD_RULE_EL);
            for (Element fieldRuleEl : fieldRuleEls) {
                fieldRules.add(parseFieldRule(fieldRuleEl, typeOpt));
            }

            // When fieldRules is absent, setFieldRules is never called and the rule keeps whatever
            // default Configuration.WorkItemRule has.
            rule.setFieldRules(fieldRules);
        }

        // The layout is also optional and set only when present.
        Element layoutEl = getContainedElement(ruleEl, LAYOUT, false);
        if (layoutEl != null) {
            rule.setLayout(parseLayout(layoutEl));
        }
    }

    /**
     * Returns null both when the scope element is missing and when it has no section children, so
     * parseScope then leaves the rule's scope unchanged; otherwise each section's trimmed text is
     * converted with ListItemNumber.fromString, in document order.
     */
    private List<ListItemNumber> getScope(Element ruleEl) {
        Element scopeEl = DOMHelper.getContainedElement(ruleEl, SCOPE_EL);
        if (scopeEl != null) {
            List<Element> sectionEls = DOMHelper.getContainedElements(scopeEl, SECTION_EL);
            if (sectionEls.size() > 0) {
                List<ListItemNumber> scope = new ArrayList<>();
                for (Element sectionEl : sectionEls) {
                    String text = DOMHelper.getContainedText(sectionEl).trim();
                    scope.add(ListItemNumber.fromString(text));
                }
                return scope;
            }
        }
        return null;
    }

    private IWorkItemsTableRule parseTableRule(Element ruleEl) throws ConfigurationException {
        Configuration.WorkItemsTableRule rule = new Configuration.WorkItemsTableRule();

        parseScope(ruleEl, rule);

        // Boolean.parseBoolean is true only for "true" in any case; a missing attribute reads as
        // an empty string and gives false.
        rule.setReplaceTable(Boolean.parseBoolean(ruleEl.getAttribute(REPLACE_TABLE)));

        Element tableConditionEl = getContainedElement(ruleEl, TABLE_CONDITION_EL, false);
        if (tableConditionEl != null) {
            // true makes every name inside the condition, including those nested in not/and/or,
            // resolve through the table condition descriptors.
            rule.setTableCondition(parseConditionFromChild(tableConditionEl, true));

            String tableConditionScopeValue = tableConditionEl.getAttribute(SCOPE);
            // Enum.valueOf needs the exact constant name; an absent attribute (empty string) or
            // unknown value throws IllegalArgumentException, which is not wrapped in
            // ConfigurationException.
            rule.setTableConditionScope(IWorkItemsTableRule.TableConditionScope.valueOf(tableConditionScopeValue));
        }

        // Row rules reuse the workItemRule tag inside rowRules; their type attribute is not read,
        // so every one is parsed as a row rule. Without rowRules an empty list is set.
        Element rulesEl = DOMHelper.getContainedElement(ruleEl, ROW_RULES_EL);
        List<IWorkItemRowRule> rowRules = new ArrayList<IWorkItemRowRule>();
        if (rulesEl != null) {
            for (Element rowRuleEl : DOMHelper.getContainedElements(rulesEl, RULE_EL)) {
                rowRules.add(parseWorkItemRowRule(rowRuleEl));
            }
        }

        rule.setRowRules(rowRules);

        return rule;
    }

    /**
     * Shared by work item, row and table rules through their common AbstractRule base.
     */
    private void parseScope(Element ruleEl, Configuration.AbstractRule rule) {
        List<ListItemNumber> scope = getScope(ruleEl);
        if (scope != null) {
            rule.setScope(scope);
        }
    }

    private ILayout parseLayout(Element layoutEl) throws ConfigurationException {
        Configuration.Layout layout = new Configuration.Layout();

        Element sectionLayoutEl = getContainedElement(layoutEl, LAYOUT_SECTION, false);
        if (sectionLayoutEl != null) {
            String sectionLayoutElStr = DOMHelper.getContainedText(sectionLayoutEl).trim();
            // Boolean.valueOf gives true only for "true" in any case; any other text, including an
            // empty element, gives false.
            layout.setTitleAndDescription(Boolean.valueOf(sectionLayoutElStr));
        }

        String fieldsAtStart = null;
        Element fieldsAtStartEl = getContainedElement(layoutEl, LAYOUT_FIELDS_AT_START, false);
        if (fieldsAtStartEl != null) {
            fieldsAtStart = DOMHelper.getContainedText(fieldsAtStartEl).trim();
            // Blank text is treated like an absent element, so null is the only "not set" value
            // passed to the layout.
            if (fieldsAtStart.isEmpty()) {
                fieldsAtStart = null;
            }
        }
        layout.setFieldsAtStart(fieldsAtStart);

        String fieldsAtEnd = null;
        Element fieldsAtEndEl = getContainedElement(layoutEl, LAYOUT_FIELDS_AT_END, false);
        if (fieldsAtEndEl != null) {
            fieldsAtEnd = DOMHelper.getContainedText(fieldsAtEndEl).trim();
            if (fieldsAtEnd.isEmpty()) {
                fieldsAtEnd = null;
            }
        }
        layout.setFieldsAtEnd(fieldsAtEnd);

        return layout;
    }

    /**
     * Wraps the DOMHelper lookup so a required child that is missing becomes a
     * ConfigurationException naming both the child tag and the parent tag.
     */
    private Element getContainedElement(Element parent, String tag, boolean required) throws ConfigurationException {
        Element child = DOMHelper.getContainedElement(parent, tag);
        if (child == null && required) {
            throw new ConfigurationException("Missing required element " + tag + " in element " +
                    parent.getTagName());
        }
        return child;
    }

    /**
     * Zero children and two or more children are both rejected, so a wrapper such as
     * startCondition cannot hold an implicit list of conditions.
     */
    private ICondition parseConditionFromChild(Element parentEl, boolean table) throws ConfigurationException {
        List<Element> childEls = DOMHelper.getContainedElements(parentEl);
        if (childEls.size() != 1) {
            throw new ConfigurationException("Invalid condition - exactly one child element expected: " +
                    parentEl.getTagName());
        }
        return parseCondition(childEls.get(0), table);
    }

    private ICondition parseCondition(Element conditionEl, boolean table) throws ConfigurationException {
        String tag = conditionEl.getTagName();

        List<Element> childEls = DOMHelper.getContainedElements(conditionEl);

        // All children are parsed before the count is checked, so an unknown condition inside a
        // not is reported before a wrong number of children.
        if ("not".equals(tag)) {
            List<ICondition> subconditions = parseConditions(childEls, table);
            if (subconditions.size() != 1) {
                throw new ConfigurationException("Invalid condition - exactly one child element expected: " + tag);
            }

            Configuration.CompoundCondition condition = new Configuration.CompoundCondition();
            condition.setId("not");
            condition.setSubconditions(subconditions);
            return condition;
        } else if ("and".equals(tag) || "or".equals(tag)) {
            Configuration.CompoundCondition condition = new Configuration.CompoundCondition();
            condition.setId(tag);
            condition.setSubconditions(parseConditions(childEls, table));
            return condition;
        } else {
            // Any other tag is a simple condition; tags are compared case-sensitively, so "AND" is
            // looked up as a simple condition name.
            return parseSimpleCondition(conditionEl, table);
        }
    }

    private List<ICondition> parseConditions(List<Element> elements, boolean table) throws ConfigurationException {
        List<ICondition> conditions = new ArrayList<>();
        for (Element element : elements) {
            conditions.add(parseCondition(element, table));
        }
        return conditions;
    }

    private ICondition parseSimpleCondition(Element conditionEl, boolean table) throws ConfigurationException {
        String name = conditionEl.getTagName();
        // The table flag chooses which descriptor registry to search; an unknown name in the
        // chosen registry fails even if the other registry knows it.
        IParagraphConditionDescriptor descriptor = table ? componentFactory
                .getTableConditionDescriptor(name) : componentFactory.getParagraphConditionDescriptor(name);
        if (descriptor == null) {
            throw new ConfigurationException(String.format("Invalid configuration - unknown condition: %s", name));
        }

        // The element text is trimmed before conversion, so whitespace around a regex or string
        // argument is dropped here.
        String argumentStr = DOMHelper.getContainedText(conditionEl).trim();
        Object argument = parseArgument(argumentStr, descriptor.getArgumentType());

        Configuration.SimpleCondition conditionConfig = new Configuration.SimpleCondition();
        conditionConfig.setId(name);
        conditionConfig.setArgument(argument);

        return conditionConfig;
    }

    private Object parseArgument(String text, ArgumentType type) throws ConfigurationException {
        // Only REGEX arguments are converted, compiling the pattern once at read time so a bad
        // expression fails the configuration; other argument types stay as the given string.
        if (type == ArgumentType.REGEX) {
            try {
                return Pattern.compile(text);
            } catch (PatternSyntaxException e) {
                throw new ConfigurationException("Invalid regular expression: " + text, e);
            }
        }
        return text;
    }

    private Configuration.FieldRule parseFieldRule(Element fieldRuleEl, ITypeOpt typeOpt) throws ConfigurationException {
        Element fieldEl = getContainedElement(fieldRuleEl, FIELD_EL, true);
        // Unlike most element text in this reader, the field id is not trimmed, so surrounding
        // whitespace stays part of the id used for type lookup and stored in the rule.
        String fieldId = DOMHelper.getContainedText(fieldEl);

        IType fieldType = getFieldType(fieldId, typeOpt);

        ICondition condition = null;
        Element conditionEl = getContainedElement(fieldRuleEl, CONDITION_EL, false);
        if (conditionEl != null) {
            condition = parseConditionFromChild(conditionEl, false);
        }

        Element valueEl = getContainedElement(fieldRuleEl, VALUE_EL, true);

        List<Element> containedElements = DOMHelper.getContainedElements(valueEl);
        // Only the first child element of value is read as the extractor; further children are
        // ignored.
        Element extractorEl = !containedElements.isEmpty() ? containedElements.get(0) : null;
        String extractorName = null;
        Object extractorArgument = null;
        Object value = null;

        // Without an extractor the text is parsed now by the field's type, so a bad literal fails
        // while reading; the rule then carries a value and a null extractor, and extractor rules
        // carry a null value.
        if (extractorEl == null) {
            String text = DOMHelper.getContainedText(valueEl);
            value = parseValue(text, fieldId, fieldType);
        } else {
            extractorName = extractorEl.getTagName();
            IValueExtractorDescriptor descriptor = componentFactory
                    .getValueExtractorDescriptor(extractorName);
            if (descriptor == null) {
                throw new ConfigurationException(String.format("Invalid configuration - unknown value extractor: %s",
                        extractorName));
            }

            String text = DOMHelper.getContainedText(extractorEl);
            // This text is not trimmed, so surrounding whitespace becomes part of the regex or
            // string argument.
            extractorArgument = parseArgument(text, descriptor.getArgumentType());
        }

        Configuration.FieldRule fieldRule = new Configuration.FieldRule();
        fieldRule.setField(fieldId);
        fieldRule.setExtractorId(extractorName);
        fieldRule.setExtractorArgument(extractorArgument);
        fieldRule.setValue(value);
        fieldRule.setCondition(condition);

        return fieldRule;
    }

    /**
     * Built-in WorkItem prototype keys are checked first; otherwise custom fields defined for all
     * types (null control value) and for the given type are searched, and if neither list has the
     * id, getCustomField is asked directly.
     */
    private IType getFieldType(String fieldId, Object controlValue) {
        IDataService dataService = project.getDataSvc();
        IPrototype prototype = dataService.getPrototype("WorkItem");

        if (prototype.isKeyDefined(fieldId))
            return prototype.getKeyType(fieldId);

        ICustomFieldsService customFieldsService = dataService.getCustomFieldsService();
        List<ICustomField> customFields = new ArrayList<ICustomField>();
        // Definitions for all types are added before the type-specific ones, so when both define
        // the same id the first match, from the general list, decides the type.
        customFields.addAll(customFieldsService.getDefinedCustomFields("WorkItem", project.getContextId(), null));
        customFields.addAll(customFieldsService.getDefinedCustomFields("WorkItem", project.getContextId(), controlValue));

        for (ICustomField customField : customFields) {
            if (fieldId.equals(customField.getId())) {
                return customField.getType();
            }
        }

        return customFieldsService.getCustomField(fieldId, "WorkItem",
                project.getContextId(), controlValue).getType();
    }

    /**
     * Primitive values are deserialized by type name through the serializer, enum values are
     * wrapped as options of the enumeration for the project's context, and among reference types
     * only TimePoint is resolved, by looking up the text as a project time point.
     */
    private Object parseValue(String text, String fieldId, IType fieldType) throws ConfigurationException {
        if (fieldType instanceof IPrimitiveType) {
            try {
                // All primitive types seem to be parseable with
                // IPrimitiveValueSerializer#deserializeValue().
                IPrimitiveType primitiveType = (IPrimitiveType) fieldType;
                return serializer.deserializeValue(text, primitiveType.getTypeName());
            } catch (ParseException e) {
                throw new ConfigurationException("Unparseable primitive value " + text
                        + " for field " + fieldId, e);
            }
        } else if (fieldType instanceof IEnumType) {
            IEnumType enumType = (IEnumType) fieldType;
            IEnumeration enumeration = project.getDataSvc().getEnumerationForEnumId(enumType, project.getContextId());
            IEnumOption option = enumeration.wrapOption(text);
            return option;
        } else if (fieldType instanceof IReferenceType) {
            String prototype = ((IReferenceType) fieldType).getPrototype();
            if ("TimePoint".equals(prototype)) {
                // Whatever getTimePoint returns for the text is stored as the value, with no
                // further check here.
                ITimePoint timePoint = project.getTimePoint(text);
                return timePoint;
            }
        }

        // Every type not handled above, including reference types other than TimePoint, ends here,
        // and the message carries the field id and the type's class name.
        throw new ConfigurationException(
                String.format("Invalid configuration - unsupported type of field %s: %s",
                        fieldId, fieldType.getClass().getName()));
    }

}
