/*
 * Fills one work item's fields from analyzed paragraphs or table cells. Values come from
 * column-to-field mappings and from field rules, each either a constant or an extractor looked up
 * by id, optionally gated by a condition. Every value passes through ValueProcessor to fit the
 * field's type, and fields the work item does not allow changing are recorded as skipped instead
 * of set. After filling, rich-text fields get their images aligned and handled, and required
 * fields that are still empty receive enum defaults. The rules are built once per instance and
 * reused, and the target work item is fixed at construction.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IDocumentContext;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IParagraph;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.IFieldRule;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.IWorkItemRule;
import com.cydevia.alm.tracker.importer.docanalysis.rules.ArgumentType;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IParagraphCondition;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IValueExtractor;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IValueExtractorDescriptor;
import com.cydevia.alm.tracker.internal.TypeHelper;
import com.cydevia.alm.tracker.internal.importer.ModulePageTool;
import com.cydevia.alm.tracker.internal.importer.docanalysis.rules.AbstractAnalyzerRule.FieldValueRule;
import com.cydevia.alm.tracker.internal.importer.docanalysis.rules.AbstractAnalyzerRule.IAnalyzerCondition;
import com.cydevia.alm.tracker.internal.importer.docanalysis.rules.AbstractAnalyzerRule.SimpleCondition;
import com.cydevia.alm.tracker.internal.importers.word.WmlDocumentParser;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.IWorkflowAction;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads values to work item's fields.
 */
class WorkItemFieldsFiller {
    
    /**
     * Converts a raw value into the form its field expects and records whether that field takes
     * HTML; setFieldValue makes a new instance per value, so the flag describes one field.
     */
    static class ValueProcessor {
        @NotNull
        private IWorkItem workItem;
        private boolean targetRichText = false;
        
        public ValueProcessor(@NotNull IWorkItem workItem) {
            this.workItem = workItem;
        }
        
        @Nullable
        Object processValue(@NotNull String fieldId, @Nullable Object value) {
            if (value != null) {
                IType fieldType = null;
                boolean prototypeField = false;
                // Ids the prototype defines are built-in keys; any other id is resolved as a
                // custom field.
                if (workItem.getPrototype().isKeyDefined(fieldId)) {
                    fieldType = workItem.getPrototype().getKeyType(fieldId);
                    prototypeField = true;
                } else {
                    ICustomField customFieldPrototype = workItem.getCustomFieldPrototype(fieldId);
                    fieldType = customFieldPrototype.getType();
                }

                if (TypeHelper.isStringOrText(fieldType)) {
                    // A String is wrapped as HTML text first, so every string or text target
                    // starts from a Text value.
                    if (value instanceof String) {
                        value = Text.html((String) value);
                    }
                    Text textValue = (Text) value;
                    if (textValue != null) {
                        // Built-in text fields and rich-text custom fields keep HTML and set the
                        // rich-text flag; other text fields get plain Text; plain string fields
                        // get the String content of the plain-text form.
                        if ((prototypeField && TypeHelper.isText(fieldType)) || TypeHelper.isRichTextCustomField(fieldType)) {
                            this.targetRichText = true;
                            value = textValue.convertToHTML();
                        } else if (TypeHelper.isText(fieldType)) {
                            value = textValue.convertToPlainText();
                        } else if (TypeHelper.isString(fieldType)) {
                            value = textValue.convertToPlainText().getContent();
                        }
                    }                    
                }
            }
            // Null values and fields that are neither string nor text come back unchanged.
            return value;
        }
        
        public boolean isRichText() {
            return this.targetRichText;
        }
        
    }
    
    @NotNull
    private IWorkItem workItem;
    @NotNull
    private AbstractAnalyzerRule analyzer;
    /**
     * Built lazily by getFieldValueRules and kept for the life of this filler.
     */
    private List<FieldValueRule> fieldValueRules;
    @NotNull
    private IWorkItemRule workItemRule;
    @NotNull
    private IDocumentContext context;
    @NotNull
    private List<String> skippedFields = new ArrayList<String>();
    /**
     * Fields whose images are processed after filling; description is always included, others join
     * when they are set with HTML.
     */
    @NotNull
    private Collection<String> richTextFields = new HashSet<String>();
    /**
     * When true, the built-in title and description rules are left out, so only configured rules
     * apply.
     */
    private boolean table;

    public WorkItemFieldsFiller(@NotNull IWorkItem workItem, @NotNull IWorkItemRule workItemRule, 
            IDocumentContext context, @NotNull AbstractAnalyzerRule analyzer, boolean table) {
        this.workItem = workItem;
        this.workItemRule = workItemRule;
        this.analyzer = analyzer;
        this.context = context;
        this.table = table;
        this.richTextFields.add(IWorkItem.KEY_DESCRIPTION);
    }
    
    @NotNull
    public List<String> getSkippedFields() {
        return Collections.unmodifiableList(skippedFields);
    }
    
    @NotNull
    public Collection<String> fillWorkItemValuesFromTableRow(@NotNull List<IParagraph> cellsData,
            @NotNull List<String> columns, @NotNull Map<String, String> columnToFieldMapping) {
        
        // Column values are set first, then rule values, which overwrite a mapped field when a
        // rule also covers it; fillWorkItemValues already runs image processing and required
        // defaults, so both run again here. Only the ids filled from columns are returned.
        Collection<String> mappedFields = fillMappedValues(cellsData, columns, columnToFieldMapping);
        fillWorkItemValues(cellsData);        
        processRichTextFields();
        fillMissingRequiredFields(this.workItem);
        return mappedFields;
    }

    @NotNull
    private Collection<String> fillMappedValues(@NotNull List<IParagraph> cellsData, @NotNull List<String> columns,
            @NotNull Map<String, String> columnToFieldMapping) {
        
        // Cells and columns are paired by position, so cellsData needs at least as many entries as
        // columns.
        Iterator<IParagraph> cellsDataIt = cellsData.iterator();
        Iterator<String> columnsNameIt = columns.iterator();
        Collection<String> mappedFields = new HashSet<String>();        
        while (columnsNameIt.hasNext()) {
            IParagraph cellData = cellsDataIt.next();
            String columnName = columnsNameIt.next();
            String fieldId = columnToFieldMapping.get(columnName);
            // Unmapped columns are ignored, and when two columns map to the same field only the
            // first one is used.
            if (fieldId == null) {
                continue;
            }
            if (mappedFields.contains(fieldId)) {
                continue;
            }
            mappedFields.add(fieldId);

            Text cellText = convertCellToText(cellData);
            setFieldValue(fieldId, cellText);
        }
        return mappedFields;
    }

    /**
     * Copies the cell element's children under a new body element and serializes it, giving the
     * cell's inner HTML as Text.
     */
    @NotNull
    public static Text convertCellToText(@NotNull IParagraph columnData) {
        Document doc;
        try {
            doc = DOMHelper.createDocument();
        } catch (Exception e) {
            // Document creation failures are rethrown unchecked, so callers handle no checked
            // exception.
            throw new RuntimeException(e);
        }
        Element bodyEl = doc.createElement("body");
        doc.appendChild(bodyEl);
        NodeList childNodes = columnData.getHtmlElement().getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node importedNode = doc.importNode(childNodes.item(i), true);
            bodyEl.appendChild(importedNode);
        }

        Text result = HTMLHelper.writeNodeToText(bodyEl);
        String resultContent = result.getContent().trim();
        // The body tags are cut off by length, which relies on the trimmed text starting with
        // "<body>" and ending with "</body>".
        resultContent = resultContent.substring("<body>".length(), resultContent.length() - "</body>".length());
        return Text.html(resultContent);
    }
    
    public void fillWorkItemValues(@NotNull List<IParagraph> paragraphs) {
        // Rules are tried in list order and the first one per field whose condition holds wins;
        // configured rules come before the defaults, so they take precedence.
        List<FieldValueRule> rules = getFieldValueRules();
        Set<String> filledFields = new HashSet<String>();
        for (FieldValueRule valueRule : rules) {
            String fieldId = valueRule.getFieldId();
            // A field counts as filled even when setFieldValue skipped it as unmodifiable, so no
            // later rule for it is tried.
            if (filledFields.contains(fieldId)) {
                continue;
            }
            IAnalyzerCondition condition = valueRule.getCondition();
            if (condition != null) {
                if (!condition.isSatisfied(paragraphs)) {
                    continue;
                }
            }

            Object value = null;
            // A rule without an extractor carries its fixed value in the argument slot, as
            // parseValueRule stores it.
            if (valueRule.getExtractorId() == null) {
                value = valueRule.getExtractorArgument();
            } else {
                IValueExtractor extractor = analyzer.componentFactory.getValueExtractor(valueRule.getExtractorId());
                value = extractor.extractValue(paragraphs, valueRule.getExtractorArgument());
            }
            setFieldValue(fieldId, value);
            filledFields.add(fieldId);
        }
        processRichTextFields();
        fillMissingRequiredFields(this.workItem);
    }

    private void setFieldValue(@NotNull String fieldId, @Nullable Object value) {
        // A fresh processor per call keeps one field's rich-text flag from reaching another field.
        ValueProcessor valueProcessor = new ValueProcessor(workItem);
        value = valueProcessor.processValue(fieldId, value);

        // Fields that cannot be modified keep their value and are only listed in skippedFields.
        if (workItem.can().modifyKey(fieldId)) {
            if (valueProcessor.isRichText()) {
                this.richTextFields.add(fieldId);
            }
            workItem.setValue(fieldId, value);
        } else {
            skippedFields.add(fieldId);
        }
    }
    
    private void processRichTextFields() {
        // Covers every field marked rich text so far in this filler, including description, even
        // ones not set in this pass.
        for (String richTextField : this.richTextFields) {
            processImages(richTextField);
        }
    }

    @NotNull
    private List<FieldValueRule> getFieldValueRules() {
        // Null means the rules are not built yet; they are built once and then reused.
        if (this.fieldValueRules == null) {            
            fieldValueRules = new ArrayList<FieldValueRule>();
            for (IFieldRule fieldRule : workItemRule.getFieldRules()) {
                fieldValueRules.add(parseValueRule(fieldRule));
            }
            if (!table) {
                fieldValueRules.addAll(createDefaultFieldRules());
            }
        }
        return fieldValueRules;
    }

    @NotNull
    private FieldValueRule parseValueRule(@NotNull IFieldRule fieldRule) {
        String extractorName = fieldRule.getExtractorId();
        Object extractorArgument = null;
        // Without an extractor the rule's fixed value becomes the argument; otherwise the
        // configured extractor argument is used.
        if (extractorName == null) {
            extractorArgument = fieldRule.getValue();
        } else {
            extractorArgument = fieldRule.getExtractorArgument();
            if (extractorArgument != null) {
                IValueExtractorDescriptor descriptor = analyzer.componentFactory.getValueExtractorDescriptor(extractorName);
                // For extractors taking a style, the style name is resolved to a style object once
                // here instead of at each extraction.
                if (descriptor.getArgumentType() == ArgumentType.STYLE) {
                    extractorArgument = analyzer.getStyle((String) extractorArgument);
                }
            }
        }
        
        IAnalyzerCondition condition = null;
        if (fieldRule.getCondition() != null) {
            // A configured condition is parsed into an evaluable object; without one the rule
            // always applies.
            condition = new AnalyzerConditionParser(fieldRule.getCondition(), this.analyzer).parse();
        }
        return new FieldValueRule(fieldRule.getField(), extractorName, extractorArgument, condition);
    }
    
    /**
     * Parses the field's HTML, aligns its images and passes them to the image handler; the field
     * is written back only when either step reports a change.
     */
    private void processImages(@NotNull String fieldId) {
        Text richText = (Text) workItem.getValue(fieldId);
        if (richText == null) {
            return;
        }

        boolean modified = false;
        Document doc = HTMLHelper.parseHTMLAsDOM(richText.convertToHTML().getContent());

        modified = ModulePageTool.ensureImageAlignmentForWorkItem(doc);
        // The non-short-circuit |= makes image handling run even when alignment already changed
        // the document.
        modified |= WmlDocumentParser.handleImages(doc, context.getImageProvider(), context.getImageHandler(), analyzer.module);

        if (modified) {
            String html;
            try {
                html = HTMLHelper.convertToHTMLString(doc);
                // Only the body content is stored, so the value carries no html or body wrapper.
                html = HTMLHelper.getHTMLBodyContent(html);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            workItem.setValue(fieldId, Text.html(html));
        }
    }

    /**
     * Adds default values to required fields that are currently without value.
     */
    private void fillMissingRequiredFields(@NotNull IWorkItem workItem) {
        IPrototype prototype = workItem.getPrototype();

        // Required built-in fields come first, then required custom fields, then fields the
        // initial workflow action requires; each gets a default only while empty.
        Collection<String> fieldIds = workItem.getPrototype().getKeyNames();
        for (String fieldId : fieldIds) {
            if (prototype.isKeyRequired(fieldId)) {
                setEmptyFieldToDefaultValue(fieldId, prototype.getKeyType(fieldId), workItem);
            }
        }

        Collection<String> customFieldIds = workItem.getCustomFieldsList();
        for (String customFieldId : customFieldIds) {
            ICustomField customField = workItem.getCustomFieldPrototype(customFieldId);
            if (customField.isRequired()) {
                setEmptyFieldToDefaultValue(customFieldId, customField.getType(), workItem);
            }
        }

        // Fields the initial action requires may be built-in keys or custom fields; an id that is
        // neither is skipped.
        IWorkflowAction initialAction = workItem.getInitialAction();
        if (null != initialAction) {
            for (String fieldId : initialAction.getRequiredFeatures()) {
                if (prototype.isKeyDefined(fieldId)) {
                    setEmptyFieldToDefaultValue(fieldId, prototype.getKeyType(fieldId), workItem);
                } else {
                    ICustomField customField = workItem.getCustomFieldPrototype(fieldId);
                    if (null != customField) {
                        setEmptyFieldToDefaultValue(fieldId, customField.getType(), workItem);
                    }
                }
            }
        }
    }

    private void setEmptyFieldToDefaultValue(@NotNull String fieldId, @NotNull IType type, @NotNull IWorkItem workItem) {
        // Existing values are never replaced; only empty ones receive defaults.
        if (isEmptyValue(workItem.getValue(fieldId))) {
            fillDefaultFieldValue(type, fieldId, workItem);                    
        }
    }

    /**
     * Empty means null, an empty collection or a blank String; any other value, including a Text
     * object, counts as filled.
     */
    private boolean isEmptyValue(@Nullable Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof Collection<?>) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        return false;
    }

    /**
     * Only enum-typed fields get defaults: for a list of enums the default option is added to the
     * current collection, for a single enum it is set directly, and other types stay unchanged.
     */
    private void fillDefaultFieldValue(@NotNull IType keyType, @NotNull String fieldId, @NotNull IWorkItem workItem) {
        if (keyType instanceof IListType) {
            IType itemType = ((IListType) keyType).getItemType();
            if (itemType instanceof IEnumType) {
                IEnumeration enumeration = workItem.getDataSvc().getEnumerationForEnumId((IEnumType) itemType,
                        analyzer.module.getContextId());
                IEnumOption item = enumeration.getDefaultOption(workItem.getType());
                if (item != null) {
                    ((Collection<IEnumOption>) workItem.getValue(fieldId)).add(item);
                }
            }
        }

        else {
            Object value = null;
            if (keyType instanceof IEnumType) {
                IEnumType enumType = (IEnumType) keyType;
                IEnumeration enumeration = workItem.getDataSvc().getEnumerationForEnumId(enumType,
                        analyzer.module.getContextId());
                // The enumeration is resolved in the module's context and its default option
                // depends on the work item type.
                value = enumeration.getDefaultOption(workItem.getType());
            }

            // Without a default option the field stays empty.
            if (value != null) {
                workItem.setValue(fieldId, value);
            }
        }
    }
    
    /**
     * In section layouts the rules using textOfFirstParagraph and richTextWithoutFirstParagraph
     * apply only when the isHeading condition holds; otherwise the unconditional richText rule
     * fills description, because the first matching rule per field wins.
     */
    @NotNull
    private List<FieldValueRule> createDefaultFieldRules() {
        List<FieldValueRule> rules = new ArrayList<FieldValueRule>();
        if (DocumentWorkItemCreator.isSectionLayout(workItemRule)) {
            IParagraphCondition isHeadingCondition = this.analyzer.componentFactory.getParagraphCondition("isHeading");
            rules.add(new FieldValueRule(IWorkItem.KEY_TITLE, "textOfFirstParagraph", null, new SimpleCondition(isHeadingCondition, null)));
            rules.add(new FieldValueRule(IWorkItem.KEY_DESCRIPTION, "richTextWithoutFirstParagraph", null, new SimpleCondition(isHeadingCondition, null)));
            rules.add(new FieldValueRule(IWorkItem.KEY_DESCRIPTION, "richText", null, null));
        } else {
            // Other layouts fill only the description, with the richText extractor and no
            // condition.
            rules.add(new FieldValueRule(IWorkItem.KEY_DESCRIPTION, "richText", null, null));
        }
        return rules;
    }

    
}
