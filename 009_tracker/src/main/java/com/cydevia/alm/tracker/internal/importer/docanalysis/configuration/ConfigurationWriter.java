/*
 * Serializes a document-analysis import configuration into XML and writes it to an output stream.
 * write() first builds a DOM tree in memory, with a configuration root that holds a workItemRules
 * container, and then hands the finished tree to DOMHelper for output. Each import rule goes to
 * either the plain writer or the table writer. Table rules nest their row rules, which reuse the
 * plain writer, and conditions are written recursively as elements named by the condition id.
 * Field values that are neither enum options nor time points depend on the primitive value
 * serializer, so it must be set before write().
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.configuration;

import com.cydevia.alm.tracker.importer.docanalysis.configuration.ICondition;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.ICondition.ICompoundCondition;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.ICondition.ISimpleCondition;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.IConfiguration;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.IFieldRule;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.IImportRule;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.ILayout;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.IWorkItemRowRule;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.IWorkItemRule;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.IWorkItemsTableRule;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.IWorkItemsTableRule.TableConditionScope;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.ooxml.wml.ListItemNumber;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.subterra.persistence.serialization.IPrimitiveValueSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates xml representation of given document analyzer configuration. Can be used for saving the configurations in xml document.
 *
 */

public class ConfigurationWriter {

    /**
     * Receives the serialized XML only at the end of write(), after the whole DOM tree has been
     * built in memory.
     */
    private OutputStream xmlOut;
    private IConfiguration configuration;
    /**
     * Used only by serializeFieldValue, for values that are neither enum options nor time points.
     * It has to be set through setPrimitiveValueSerializer before write() when any field rule
     * carries such a plain value.
     */
    private IPrimitiveValueSerializer serializer;
    
    /**
     * @param xmlOut where the xml is serialized
     * @param configuration configuration to be serialized
     */
    public ConfigurationWriter(OutputStream xmlOut, IConfiguration configuration) {
        this.xmlOut = xmlOut;
        this.configuration = configuration;
    }
    
    public void setPrimitiveValueSerializer(IPrimitiveValueSerializer serializer) {
        this.serializer = serializer;       
    }
    
    /**
     * Builds a fresh DOM document, fills it through write(Document), then serializes it to xmlOut.
     * The parser-configuration and transformer checked exceptions are rethrown unchecked as
     * RuntimeException.
     */
    public void write() throws IOException {
        Document doc;
        try {
            doc = DOMHelper.createDocument();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
        write(doc);
        try {
            DOMHelper.writeDocument(doc, xmlOut);
        } catch (TransformerException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each import rule becomes one workItemRule element under the single workItemRules container,
     * in the order getImportRules returns them.
     */
    private void write(Document doc) {
        Element rootEl = doc.createElement("configuration");
        doc.appendChild(rootEl);
        Element rulesEl = DOMHelper.createChildElement(rootEl, "workItemRules");
        for (IImportRule rule : configuration.getImportRules()) {
            if (rule instanceof IWorkItemRule) {
                writeWorkItemRule((IWorkItemRule)rule, rulesEl);
            } else {
                // Any rule that is not an IWorkItemRule is cast to IWorkItemsTableRule here.
                writeWorkItemsTableRule((IWorkItemsTableRule)rule, rulesEl);
            }
        }
    }

    /**
     * Table rules share the workItemRule element name with plain rules and are told apart only by
     * the type attribute set to table. The replaceTable flag is always written as true or false.
     */
    private void writeWorkItemsTableRule(IWorkItemsTableRule rule, Element parent) {
        Element ruleEl = DOMHelper.createChildElement(parent, "workItemRule");
        ruleEl.setAttribute("type", "table");
        ruleEl.setAttribute("replaceTable", String.valueOf(rule.isReplaceTable()));
        writeScope(rule, ruleEl);
        if (rule.getTableCondition() != null) {
            Element tableConditionEl = DOMHelper.createChildElement(ruleEl, "tableCondition");
            TableConditionScope tableConditionScope = rule.getTableConditionScope();
            // The scope attribute is optional and is written only when a table condition exists
            // and the rule gives a scope for it.
            if (tableConditionScope != null) {
                tableConditionEl.setAttribute("scope", tableConditionScope.name());
            }
            writeCondition(tableConditionEl, rule.getTableCondition());
        }
        // The rowRules element is always emitted, even when empty. Each row rule goes through
        // writeWorkItemRule, so the column mappings of IWorkItemRowRule instances are written
        // there.
        Element rowRules = DOMHelper.createChildElement(ruleEl, "rowRules");
        for (IWorkItemRule wiRule : rule.getRowRules()) {
            writeWorkItemRule(wiRule, rowRules);
        }
    }

    /**
     * An absent or empty scope produces no scope element. Otherwise each list item number becomes
     * one section element holding its toString form.
     */
    private void writeScope(IImportRule rule, Element ruleEl) {
        if (rule.getScope() != null && rule.getScope().size() > 0) {
            Element scopeEl = DOMHelper.createChildElement(ruleEl, "scope");
            for (ListItemNumber itemNum : rule.getScope()) {
                appendSimpleElement(scopeEl, "section", itemNum.toString());
            }
        }
    }

    /**
     * Children are written in the order scope, workItemType, startCondition,
     * continuationCondition, fieldRules, mappings, layout, and the optional parts are skipped when
     * null. The work item type must be non-null, since its id is read directly.
     */
    private void writeWorkItemRule(IWorkItemRule rule, Element parent) {
        Element ruleEl = DOMHelper.createChildElement(parent, "workItemRule");
        writeScope(rule, ruleEl);
        appendSimpleElement(ruleEl, "workItemType", rule.getWorkItemType().getId());
        if (rule.getStartCondition() != null) {
            Element startConditionEl = DOMHelper.createChildElement(ruleEl, "startCondition");
            writeCondition(startConditionEl, rule.getStartCondition());
        }
        if (rule.getContinueCondition() != null) {
            Element continueConditionEl = DOMHelper.createChildElement(ruleEl, "continuationCondition");
            writeCondition(continueConditionEl, rule.getContinueCondition());
        }
        // A non-null but empty list still yields an empty fieldRules element.
        if (rule.getFieldRules() != null) {
            Element fieldRulesEl = DOMHelper.createChildElement(ruleEl, "fieldRules");
            for (IFieldRule fieldRule : rule.getFieldRules()) {
                writeFieldRule(fieldRulesEl, fieldRule);
            }
        }
        if (rule instanceof IWorkItemRowRule) {
            IWorkItemRowRule rowRule = ((IWorkItemRowRule)rule);
            Map<String, String> columnToFieldMapping = rowRule.getColumnToFieldMapping();
            // The mapping map is read without a null check. An empty one writes no mappings
            // element, and each entry otherwise becomes a mapping element with column and field
            // attributes.
            if (!columnToFieldMapping.isEmpty()) {
                Element mappings = DOMHelper.createChildElement(ruleEl, "mappings");
                for (Entry<String, String> entry : columnToFieldMapping.entrySet()) {
                    Element mapping = DOMHelper.createChildElement(mappings, "mapping");
                    mapping.setAttribute("column", entry.getKey());
                    mapping.setAttribute("field", entry.getValue());
                }
            }
        }
        if (rule.getLayout() != null) {
            writeLayout(ruleEl, rule.getLayout());
        }
    }

    /**
     * The element name is the condition's own id. Compound conditions recurse, nesting one child
     * per subcondition. A simple condition stores String.valueOf of its argument as text, or no
     * text when the argument is null. For example, an and compound with two simple subconditions
     * yields an and element with two children named after their ids.
     */
    private void writeCondition(Element conditionEl, ICondition condition) {
        Element childEl = DOMHelper.createChildElement(conditionEl, condition.getId());
        if (condition instanceof ICompoundCondition) {
            ICompoundCondition compoundCondition = (ICompoundCondition) condition;
            for (ICondition subcondition : compoundCondition.getSubconditions()) {
                writeCondition(childEl, subcondition);
            }
        } else {
            ISimpleCondition simpleCondition = (ISimpleCondition)condition;
            if (simpleCondition.getArgument() != null) {
                String strValue = String.valueOf(simpleCondition.getArgument());
                appendText(childEl, strValue);
            }
        }
    }

    /**
     * The value element is always created. An extractor id takes precedence over a fixed value: it
     * becomes a child element named after the extractor, with its argument as text. Only when
     * there is no extractor is the fixed value serialized directly into value.
     */
    private void writeFieldRule(Element parentEl, IFieldRule fieldRule) {
        Element fieldRuleEl = DOMHelper.createChildElement(parentEl, "fieldRule");
        appendSimpleElement(fieldRuleEl, "field", fieldRule.getField());
        Element valueEl = DOMHelper.createChildElement(fieldRuleEl, "value");
        if (fieldRule.getExtractorId() != null) {
            Element extractorEl = DOMHelper.createChildElement(valueEl,  fieldRule.getExtractorId());
            if (fieldRule.getExtractorArgument() != null) {
                appendText(extractorEl, String.valueOf(fieldRule.getExtractorArgument()));
            }
        } else if (fieldRule.getValue() != null) {
            appendText(valueEl, serializeFieldValue(fieldRule.getValue()));
        }
        if (fieldRule.getCondition() != null) {
            Element conditionEl = DOMHelper.createChildElement(fieldRuleEl, "condition");
            writeCondition(conditionEl, fieldRule.getCondition());
        }
    }

    /**
     * Enum options and time points are stored by their id, and any other object goes through the
     * primitive value serializer.
     */
    private String serializeFieldValue(Object value) {
        if (value instanceof IEnumOption) {
            return ((IEnumOption)value).getId();
        } else if (value instanceof ITimePoint) {
            return ((ITimePoint)value).getId();
        }
        return serializer.serializeValue(value);
    }

    /**
     * titleAndDescription is always written as true or false, while the two field lists appear
     * only when non-null.
     */
    private void writeLayout(Element ruleEl, ILayout layout) {
        Element layoutEl = DOMHelper.createChildElement(ruleEl, "layout");
        appendSimpleElement(layoutEl, "titleAndDescription", String.valueOf(layout.isTitleAndDescription()));
        if (layout.getFieldsAtStart() != null) {
            appendSimpleElement(layoutEl, "fieldsAtStart", layout.getFieldsAtStart());
        }
        if (layout.getFieldsAtEnd() != null) {
            appendSimpleElement(layoutEl, "fieldsAtEnd", layout.getFieldsAtEnd());
        }
    }

    /**
     * Creates tag under parent with value as its only text node, passing value as it is.
     */
    private void appendSimpleElement(Element parent, String tag, String value) {
        Element childElement = DOMHelper.createChildElement(parent, tag);
        childElement.appendChild(parent.getOwnerDocument().createTextNode(value));
    }

    /**
     * A null text becomes an empty text node, so the element still receives a text child.
     */
    private void appendText(Element parentEl, String text) {
        String strValue;
        if (text != null) {
            strValue = text;
        } else {
            strValue = "";
        }
        parentEl.appendChild(parentEl.getOwnerDocument().createTextNode(strValue));
    }
}
