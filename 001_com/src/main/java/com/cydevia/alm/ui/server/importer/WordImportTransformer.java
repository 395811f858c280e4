/*
 * Converts Word-import rule settings between the UI's shared objects (ImportRule, JSWorkItemRule,
 * JSWorkItemsTableRule, JSCondition, JSFieldRule) and the document-analysis Configuration model,
 * in both directions. transformRules walks the UI rules into configuration rules and builds
 * compound "and", "or" and "not" condition trees. transformRulesToJS walks a configuration back
 * and flattens those trees into a condition list plus a junction. Fixed field values are converted
 * through a fresh work item of the project, so the regular work item transformers decide the UI
 * and model representations. The shared state is the project given at construction and a lazily
 * built JSProject; the statically looked-up analysis service supplies condition and extractor
 * descriptors for the reverse direction.
 */
package com.cydevia.alm.ui.server.importer;

import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalysisService;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.Configuration;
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
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.server.transformer.WorkitemTransformer;
import com.cydevia.ooxml.wml.ListItemNumber;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.server.transformer.ProjectTransformer;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.portal.shared.importer.ImportRule;
import com.cydevia.portal.shared.importer.JSArgumentType;
import com.cydevia.portal.shared.importer.JSCondition;
import com.cydevia.portal.shared.importer.JSConditionsJunction;
import com.cydevia.portal.shared.importer.JSExtractor;
import com.cydevia.portal.shared.importer.JSFieldRule;
import com.cydevia.portal.shared.importer.JSWorkItemRule;
import com.cydevia.portal.shared.importer.JSWorkItemsTableRule;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.subterra.base.data.model.IType;

import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class WordImportTransformer {
    /**
     * Looked up once, when the class is initialized, and shared by all instances; only the reverse
     * direction uses it, in createExtractor and getConditionDescriptor.
     */
    private static IDocumentAnalysisService docAnalysisService = 
        (IDocumentAnalysisService) PlatformContext.getPlatform().lookupService(IDocumentAnalysisService.class);
    private ITrackerProject project;
    /**
     * Built on first use by getJSProject and then reused for every field value this instance
     * converts.
     */
    private JSProject jsProject;
    
    public WordImportTransformer(ITrackerProject project) {
        this.project = project;
    }
    
    /**
     * Produces one import rule per UI rule, in the same order. Rules that JSWorkItemsTableRule.is
     * accepts become table rules; any other rule is cast to JSWorkItemRule, so a rule of another
     * kind fails with ClassCastException. An empty input yields a configuration with an empty rule
     * list.
     */
    public IConfiguration transformRules(List<ImportRule> jsRules) {
        Configuration analyzerConfig = new Configuration();
        List<IImportRule> rules = new ArrayList<IImportRule>();
        
        for (ImportRule importRule : jsRules) {
            rules.add(JSWorkItemsTableRule.is(importRule) ? createWorkItemsTableRule((JSWorkItemsTableRule) importRule) : createWorkItemRule((JSWorkItemRule) importRule));
        }
        
        analyzerConfig.setImportRules(rules);
        return analyzerConfig;
    }
    
    private IWorkItemsTableRule createWorkItemsTableRule(JSWorkItemsTableRule jsWorkItemsTableRule) {
        Configuration.WorkItemsTableRule wisTableRule = new Configuration.WorkItemsTableRule();
        
        wisTableRule.setScope(getScope(jsWorkItemsTableRule));

        // The table scope is read only when a table condition exists; valueOf throws if the scope
        // string names no TableConditionScope constant.
        if (!emptyCondition(jsWorkItemsTableRule.getTableJunction(), jsWorkItemsTableRule.getTableConditions())) {
            IWorkItemsTableRule.TableConditionScope tableScope = IWorkItemsTableRule.TableConditionScope.valueOf(jsWorkItemsTableRule.getTableScope());
            wisTableRule.setTableConditionScope(tableScope);
            wisTableRule.setTableCondition(getCondition(jsWorkItemsTableRule.getTableConditions(), jsWorkItemsTableRule.getTableJunction()));
        }
        
        List<IWorkItemRowRule> rules = new ArrayList<IWorkItemRowRule>();
        // Each nested rule becomes a row rule, which also carries the column-to-field mapping.
        for (JSWorkItemRule jsWorkItemRule : jsWorkItemsTableRule.getWiRules()) {
            rules.add(createWorkItemRowRule(jsWorkItemRule));
        }
        
        wisTableRule.setRowRules(rules);
        wisTableRule.setReplaceTable(jsWorkItemsTableRule.isReplaceTable());
        
        return wisTableRule;
    }
    
    private IWorkItemRule createWorkItemRule(JSWorkItemRule jsWorkItemRule) {
        Configuration.WorkItemRule wiRule = new Configuration.WorkItemRule();
        createWorkItemRuleImpl(jsWorkItemRule, wiRule);
        return wiRule;
    }
    
    private IWorkItemRowRule createWorkItemRowRule(JSWorkItemRule jsWorkItemRule) {
        Configuration.WorkItemRowRule wiRule = new Configuration.WorkItemRowRule();
        
        createWorkItemRuleImpl(jsWorkItemRule, wiRule);
        
        wiRule.setColumnToFieldMapping(jsWorkItemRule.getColumnToFieldMapping());
        
        return wiRule;
    }
    
    /**
     * Shared by plain and row rules. The work item type is resolved first because every fixed
     * field value below is converted in the context of that type; an unknown type throws before
     * anything else is filled.
     */
    private void createWorkItemRuleImpl(JSWorkItemRule jsWorkItemRule, Configuration.WorkItemRule wiRule) {
        wiRule.setScope(getScope(jsWorkItemRule));
        
        ITypeOpt workItemType = getWorkItemType(jsWorkItemRule);
        wiRule.setWorkItemType(workItemType);
        
        // With no junction or no conditions the start condition stays unset instead of becoming an
        // empty compound; the continue condition below follows the same rule.
        if (!emptyCondition(jsWorkItemRule.getStartJunction(), jsWorkItemRule.getStartConditions())) {
            wiRule.setStartCondition(getCondition(jsWorkItemRule.getStartConditions(), jsWorkItemRule.getStartJunction()));
        }
        
        if (!emptyCondition(jsWorkItemRule.getContinueJunction(), jsWorkItemRule.getContinueConditions())) {
            wiRule.setContinueCondition(getCondition(jsWorkItemRule.getContinueConditions(), jsWorkItemRule.getContinueJunction()));
        }
        
        List<IFieldRule> fieldValueRules = new ArrayList<IFieldRule>();
        // Field rules without a field id come back as null and are dropped, so the result may be
        // shorter than the UI list.
        for (JSFieldRule uiFieldRule : jsWorkItemRule.getFieldRules()) {
            IFieldRule fieldRule = getFieldValueRule(uiFieldRule, workItemType);
            if (fieldRule != null) {
                fieldValueRules.add(fieldRule);
            }
        }
        wiRule.setFieldRules(fieldValueRules);
        
        // A layout is always attached, even when the UI flags are at their defaults.
        Configuration.Layout layout = new Configuration.Layout();
        layout.setTitleAndDescription(jsWorkItemRule.isSectionLayout());
        layout.setFieldsAtStart(jsWorkItemRule.getLayoutFieldsAtStart());
        layout.setFieldsAtEnd(jsWorkItemRule.getLayoutFieldsAtEnd());
        
        wiRule.setLayout(layout);
    }
    
    /**
     * Any missing part (junction, list, or entries) counts as no condition at all.
     */
    private boolean emptyCondition(JSConditionsJunction junction, List<JSCondition> conditions) {
        if (junction == null || conditions == null || conditions.isEmpty()) {
            return true;
        }
        return false;
    }
    
    private IFieldRule getFieldValueRule(JSFieldRule fieldRule, ITypeOpt typeOpt) {
        String fieldId = fieldRule.getFieldId();
        if (fieldId == null) { // ignore incomplete rules
            return null;
        }
        
        Configuration.FieldRule rule = new Configuration.FieldRule();
        
        rule.setField(fieldId);

        // An extractor takes precedence: when one is chosen, the fixed value of the UI rule is not
        // used.
        if (fieldRule.getExtractor() != null) {
            Object value = fieldRule.getExtractorArgument();
            // A REGEX argument is compiled here, so it must be a String; an invalid expression
            // throws PatternSyntaxException and aborts the whole transformation.
            if (fieldRule.getExtractor().getArgumentType() == JSArgumentType.REGEX) {
                value = Pattern.compile((String) value);
            }
            rule.setExtractorId(fieldRule.getExtractor().getId());
            rule.setExtractorArgument(value);
        } else {
            // Without an extractor the UI value is converted into the model's form for this field
            // and type.
            rule.setValue(transformFromJS(fieldRule.getValue(), fieldId, typeOpt));
        }
        
        ICondition condition = null;
        // The condition stays null when no junction is set or the list is empty.
        if (fieldRule.getConditionJunction() != null && !fieldRule.getConditions().isEmpty()) {
            condition = getCondition(fieldRule.getConditions(), fieldRule.getConditionJunction());
        }
        rule.setCondition(condition);
        
        return rule;
    }
    
    /**
     * Unwraps the UI value, places it on a JSWorkItem next to the project and type, lets
     * WorkitemTransformer apply that JS object to a new work item of the given type, and reads the
     * field back. The result is therefore whatever model value the standard work item update
     * produces for that field.
     */
    private Object transformFromJS(IJSUIValue wrappedValue, final String fieldId, ITypeOpt typeOpt) {
        Object uiValue = JSUIObject.unwrapValue(wrappedValue);

        IWorkItem workItem = project.createWorkItem();
        workItem.setType(typeOpt);
        final WorkitemTransformer transformer = new WorkitemTransformer(workItem);
        final JSWorkItem jsWorkItem = new JSWorkItem();
        jsWorkItem.setValue("project", getJSProject());
        jsWorkItem.setValue("type", new JSEnumOption(typeOpt.getId(), typeOpt.getName(), null));
        jsWorkItem.setValue(fieldId, uiValue);
        ISecurityService ss = (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);
        // The update runs through the security service as the system user rather than under the
        // caller's rights.
        ss.doAsSystemUser(new PrivilegedAction() {
            @Override
            public Object run() {
                transformer.updateFromJS(jsWorkItem);
                return null;
            }
        });
        // Reads the converted value back from the work item that the transformer just updated.
        return workItem.getValue(fieldId);
    }
    
    /**
     * Lazy: the first call transforms the project, later calls return the cached result.
     */
    private JSProject getJSProject() {
        if (jsProject == null) {
            ProjectTransformer tr = new ProjectTransformer(project);
            jsProject = (JSProject) tr.transformToJS(null, true, null, null, true, true, null);
        }
        return jsProject;
    }
    
    /**
     * ALL becomes an "and" compound and ANY an "or" compound, with one child per UI condition; any
     * other junction yields null, which callers store as no condition.
     */
    private static ICondition getCondition(List<JSCondition> conditions, JSConditionsJunction conditionJuction) {
        if (JSConditionsJunction.ALL == conditionJuction) {
            Configuration.CompoundCondition condition = new Configuration.CompoundCondition();
            condition.setId("and");
            condition.setSubconditions(getConditions(conditions));
            return condition;
        }
        if (JSConditionsJunction.ANY == conditionJuction) {
            Configuration.CompoundCondition condition = new Configuration.CompoundCondition();
            condition.setId("or");
            condition.setSubconditions(getConditions(conditions));
            return condition;
        }
        return null;
    }
    
    /**
     * Each UI condition becomes a simple condition with the same id; a negative one is wrapped in
     * a single-child "not" compound. Example: conditions A and negative B under ALL give and(A,
     * not(B)).
     */
    private static List<ICondition> getConditions(List<JSCondition> conditions) {
        List<ICondition> cs = new ArrayList<ICondition>();
        for (JSCondition jsCondition : conditions) {
            Configuration.SimpleCondition simpleCondition = new Configuration.SimpleCondition();
            simpleCondition.setId(jsCondition.getId());
            simpleCondition.setArgument(getConditionArgument(jsCondition));
            
            if (!jsCondition.isNegative()) {
                cs.add(simpleCondition);
            } else {
                Configuration.CompoundCondition condition = new Configuration.CompoundCondition();
                condition.setId("not");
                List<ICondition> subconditions = new ArrayList<ICondition>();
                subconditions.add(simpleCondition);
                condition.setSubconditions(subconditions);
                cs.add(condition);
            }
        }
        return cs;
    }
    
    /**
     * REGEX arguments become compiled Patterns, other types keep the raw string, and a missing
     * argument stays null.
     */
    private static Object getConditionArgument(JSCondition jsCondition) {
        if (jsCondition.getArgumentValue() != null) {
            if (jsCondition.getArgumentType() == JSArgumentType.REGEX) {
                return Pattern.compile(jsCondition.getArgumentValue());
            } 
            return jsCondition.getArgumentValue();
        } 
        return null;
    }
    
    /**
     * wrapOption returns a phantom option for an unknown id; that is rejected with a
     * RuntimeException, so one bad rule aborts the whole transformRules call.
     */
    private ITypeOpt getWorkItemType(JSWorkItemRule rule) {
        String type = rule.getWorkItemType().id;
        ITypeOpt typeOpt = (ITypeOpt) project.getWorkItemTypeEnum().wrapOption(type);
        if (typeOpt.isPhantom()) {
            throw new RuntimeException("Invalid configuration - unknown work item type: " + type);
        }
        return typeOpt;
    }
    
    /**
     * Null means the whole document. A "document" entry anywhere wins over listed sections: ids
     * "1.2" and "document" give null. Null scopes give null, but an empty list gives an empty
     * list. Other ids are parsed as list item numbers.
     */
    private static List<ListItemNumber> getScope(ImportRule rule) {
        List<JSEnumOption> scope = rule.getDocumentScopes();
        if (scope != null) {
            List<ListItemNumber> sections = new ArrayList<ListItemNumber>();
            for (JSEnumOption section : scope) {
                if ("document".equals(section.id)) {
                    return null;
                }
                sections.add(ListItemNumber.fromString(section.id));
            }
            return sections;
        }
        return null;
    }
    
    /**
     * Table rules are recognized by instanceof; every other rule is treated as a plain work item
     * rule.
     */
    public List<ImportRule> transformRulesToJS(IConfiguration analyzerConfig) {
        List<ImportRule> jsRules = new ArrayList<ImportRule>();
        for (IImportRule importRule : analyzerConfig.getImportRules()) {
            if (importRule instanceof IWorkItemsTableRule) {
                jsRules.add(createTableRule((IWorkItemsTableRule) importRule));
            } else {
                jsRules.add(createWorkItemRule((IWorkItemRule) importRule));
            }
        }
        return jsRules;
    }
    
    /**
     * Used for table row rules; createWorkItemRule detects row rules and carries their column
     * mapping back.
     */
    private List<JSWorkItemRule> transformWorkItemRulesToJS(List<? extends IWorkItemRule> rules) {
        List<JSWorkItemRule> jsRules = new ArrayList<JSWorkItemRule>();
        for (IWorkItemRule rule : rules) {
            jsRules.add(createWorkItemRule(rule));
        }
        return jsRules;
    }
    
    private JSWorkItemsTableRule createTableRule(IWorkItemsTableRule rule) {
        JSWorkItemsTableRule jsRule = new JSWorkItemsTableRule();
        transformScopeToJS(rule, jsRule);
        jsRule.setReplaceTable(rule.isReplaceTable());
        // Junction, table scope and condition list are restored only when the table has a
        // condition.
        if (rule.getTableCondition() != null) {
            jsRule.setTableJunction(getConditionsJunction(rule.getTableCondition()));
            IWorkItemsTableRule.TableConditionScope tableConditionScope = rule.getTableConditionScope();
            if (tableConditionScope != null) {
                jsRule.setTableScope(tableConditionScope.name());
            }
            createConditions(jsRule.getTableConditions(), rule.getTableCondition());
        }
        // Row rules are converted with the same method as plain rules and wrapped in a
        // StrictListImpl.
        jsRule.setWiRules(new StrictListImpl<JSWorkItemRule>(transformWorkItemRulesToJS(rule.getRowRules())));
        return jsRule;
    }
    
    /**
     * A null or empty scope leaves the JS rule's document scopes as they were constructed.
     */
    private void  transformScopeToJS(IImportRule rule, ImportRule jsRule) {
        if (rule.getScope() != null && !rule.getScope().isEmpty()) {
            List<JSEnumOption> scopes = new ArrayList<JSEnumOption>();
            for (ListItemNumber section : rule.getScope()) {
                // Each section number goes back as an option id in its string form, with no label.
                scopes.add(new JSEnumOption(section.toString(), null, null));
            }
            jsRule.setDocumentScopes(scopes);
        }
    }
    
    /**
     * Reverses createWorkItemRuleImpl: type, scope, start and continue conditions, layout, field
     * rules, and for row rules the column mapping.
     */
    private JSWorkItemRule createWorkItemRule(IWorkItemRule rule) {
        JSWorkItemRule jsRule = new JSWorkItemRule();
        jsRule.setWorkItemType(AbstractTransformer.transformEnumValueToJS(rule.getWorkItemType()));
        transformScopeToJS(rule, jsRule);

        if (rule.getStartCondition() != null) {
            jsRule.setStartJunction(getConditionsJunction(rule.getStartCondition()));
            createConditions(jsRule.getStartConditions(), rule.getStartCondition());
        }

        if (rule.getContinueCondition() != null) {
            jsRule.setContinueJunction(getConditionsJunction(rule.getContinueCondition()));
            createConditions(jsRule.getContinueConditions(), rule.getContinueCondition());
        }
            
        createLayoutData(jsRule, rule);

        // A rule without a type passes a null type id on to the field rule conversion.
        String workItemTypeId = rule.getWorkItemType() != null ? rule.getWorkItemType().getId() : null;
        createFieldRules(jsRule.getFieldRules(), rule.getFieldRules(), workItemTypeId);
        
        if (rule instanceof IWorkItemRowRule) {
            IWorkItemRowRule rowRule = (IWorkItemRowRule) rule;
            jsRule.setColumnToFieldMapping(rowRule.getColumnToFieldMapping());
        }
        
        return jsRule;
    }

    /**
     * Without a layout the JS rule keeps its default layout settings.
     */
    private static void createLayoutData(JSWorkItemRule jsRule, IWorkItemRule wiRule) {
        ILayout layout = wiRule.getLayout();
        if (layout != null) {
            jsRule.setSectionLayout(layout.isTitleAndDescription());
            jsRule.setLayoutFieldsAtStart(layout.getFieldsAtStart());
            jsRule.setLayoutFieldsAtEnd(layout.getFieldsAtEnd());
        }
    }
    
    /**
     * Only an "and" compound maps to ALL; "or", "not" and simple conditions all map to ANY.
     * Example: a single simple condition becomes ANY with one entry, which the forward direction
     * turns into or(condition).
     */
    private static JSConditionsJunction getConditionsJunction(ICondition condition) {
        if (condition instanceof ICondition.ICompoundCondition) {
            if (condition.getId().equals("and")) {
                return JSConditionsJunction.ALL;
            }
            if (condition.getId().equals("or")) {
                return JSConditionsJunction.ANY;
            }
        }
        return JSConditionsJunction.ANY;
    }

    /**
     * A top-level "and" or "or" compound spreads its children into the list; a "not" compound or
     * simple condition is added as one entry. Nested "and"/"or" children reach createCondition and
     * make it throw.
     */
    private static void createConditions(List<JSCondition> conditions, ICondition condition) {
        if (condition instanceof ICondition.ICompoundCondition && !condition.getId().equals("not")) {
            ICondition.ICompoundCondition compoundCondition = (ICondition.ICompoundCondition) condition;
            for (ICondition subcondition : compoundCondition.getSubconditions()) {
                conditions.add(createCondition(subcondition));
            }
        } else {
            conditions.add(createCondition(condition));
        }
    }

    /**
     * Simple conditions are described from the service's descriptors; a "not" compound yields its
     * first child marked negative; any other shape throws.
     */
    private static JSCondition createCondition(ICondition condition) {
        if (condition instanceof ICondition.ISimpleCondition) {
            JSCondition jsCondition = new JSCondition();
            ICondition.ISimpleCondition simpleCondition = (ICondition.ISimpleCondition) condition;
            
            // When no descriptor matches the id, fillCondition does nothing and the JSCondition
            // keeps its defaults, without even the id.
            IParagraphConditionDescriptor descriptor = getConditionDescriptor(simpleCondition.getId());
            fillCondition(descriptor, jsCondition, simpleCondition);
            
            return jsCondition;
        } 
        if (condition.getId().equals("not")) {
            ICondition.ICompoundCondition notCondition = (ICondition.ICompoundCondition) condition;
            JSCondition jsCondition = createCondition(notCondition.getSubconditions().get(0));
            jsCondition.setNegative(true);
            return jsCondition;
        } 
        throw new RuntimeException("unsupported configuration");
    }

    /**
     * A null extractor id gives no extractor; for a non-null id the descriptor lookup must find an
     * entry, since its name is read directly.
     */
    private static JSExtractor createExtractor(String extractorId) {
        if (extractorId != null) {
            IRuleComponentFactory componentFactory = docAnalysisService.getRuleComponentFactory();
            IValueExtractorDescriptor valueExtractor = componentFactory.getValueExtractorDescriptor(extractorId);
            return new JSExtractor(extractorId, valueExtractor.getName(), valueExtractor.getTooltip(), createArgumentType(valueExtractor.getArgumentType()));
        }
        return null;
    }

    private static void fillCondition(IParagraphConditionDescriptor descriptor, JSCondition jsCondition, ICondition.ISimpleCondition condition) {
        if (descriptor != null) {
            jsCondition.setId(descriptor.getId());
            jsCondition.setLabel(descriptor.getName());
            jsCondition.setTooltip(descriptor.getTooltip());
            
            jsCondition.setNegativeLabel(descriptor.getNegativeName());
            jsCondition.setNegativeTooltip(descriptor.getNegativeTooltip());
            
            jsCondition.setArgumentType(createArgumentType(descriptor.getArgumentType()));
            // The argument is stored as text; for a compiled Pattern, String.valueOf yields the
            // regular expression source, so a REGEX argument round-trips.
            jsCondition.setArgumentValue(condition.getArgument() != null ? String.valueOf(condition.getArgument()) : null);
        }
    }
    
    /**
     * Maps through the argument type's string form, so both enums must share these names.
     */
    private static JSArgumentType createArgumentType(ArgumentType argType) {
        if (argType != null) {
            return JSArgumentType.fromValue(argType.toString());
        }
        return null;
    }
    
    /**
     * Linear search over all paragraph condition descriptors on every call; the first matching id
     * wins, otherwise null.
     */
    private static IParagraphConditionDescriptor getConditionDescriptor(String conditionId) {
        IRuleComponentFactory componentFactory = docAnalysisService.getRuleComponentFactory();
        List<IParagraphConditionDescriptor> descriptors = componentFactory.getParagraphConditionDescriptors();
        return descriptors.stream().filter(e -> e.getId().equals(conditionId)).findFirst().orElse(null);
    }
    
    /**
     * One work item of the rule's type is created per rule list, only to look up field types and
     * obtain its JS transformer; nothing is created when there are no field rules.
     */
    private void createFieldRules(List<JSFieldRule> jsFieldRules, List<IFieldRule> fieldRules, String workItemTypeId) {
        if (fieldRules != null && !fieldRules.isEmpty()) {
            IWorkItem wi = project.createWorkItem(workItemTypeId);
            IJSObjectTransformer transformer = (IJSObjectTransformer) wi.adapt(IJSObjectTransformer.class);
            for (IFieldRule rule : fieldRules) {
                String field = rule.getField();
                JSExtractor extractor = createExtractor(rule.getExtractorId());
                // The extractor argument is turned into text the same way as condition arguments,
                // so a Pattern becomes its expression.
                String extractorArgumentStr = rule.getExtractorArgument() != null ? 
                        String.valueOf(rule.getExtractorArgument()) : null;
                // The field's model type is needed so the scalar value is converted into the
                // matching JS representation.
                IType type = getFieldType(field, wi);
                Object ruleValue = rule.getValue();
                // need to pass model data type and get back JS data type
                Object valueObj = transformer.transformScalarValueToJs(type, ruleValue, false, field);
                IJSUIValue value = JSUIObject.wrapValue(valueObj);
                JSFieldRule jsFieldRule = new JSFieldRule(field, extractor, extractorArgumentStr, value);
                
                ICondition condition = rule.getCondition();
                if (condition != null) {
                    jsFieldRule.setConditionJunction(getConditionsJunction(condition));
                    createConditions(jsFieldRule.getConditions(), rule.getCondition());
                }
                jsFieldRules.add(jsFieldRule);
            }
        }
    }
    
    /**
     * Fields the work item prototype defines use their key type; any other field is resolved as a
     * custom field of the work item.
     */
    private static IType getFieldType(String field, IWorkItem wi) {
        IType type = null;
        IPrototype prototype = wi.getPrototype();
        if (prototype.isKeyDefined(field)) {
            type = prototype.getKeyType(field);
        } else {
            type = wi.getCustomFieldPrototype(field).getType();
        }
        
        return type;
    }
}
