/*
 * Checks a list of work item import rules against a tracker project and collects localized problem
 * messages instead of throwing. validate walks the top-level rules, and validateRule recurses one
 * level into table rules, calling itself for each nested work item rule. For each work item rule
 * it checks the type, its conditions and its field rules. The workItemTypeId field is set per work
 * item rule before its field rules are checked, so field lookups see the custom fields of that
 * rule's type. Each message ends with a suffix naming the rule's 1-based position.
 */
package com.cydevia.alm.ui.server.importer;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.web.internal.shared.JSTimePoint;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.importer.ImportRule;
import com.cydevia.portal.shared.importer.JSArgumentType;
import com.cydevia.portal.shared.importer.JSCondition;
import com.cydevia.portal.shared.importer.JSExtractor;
import com.cydevia.portal.shared.importer.JSFieldRule;
import com.cydevia.portal.shared.importer.JSWorkItemRule;
import com.cydevia.portal.shared.importer.JSWorkItemsTableRule;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.IType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemRulesValidator {

    /**
     * Top-level rules only; the suffix logic reads its size to decide whether rule numbers are
     * worth printing.
     */
    private List<ImportRule> rules;
    /**
     * Shared accumulator that every validate* method appends to; validate clears and returns this
     * same instance.
     */
    private List<String> problems = new ArrayList<String>();
    private final ITrackerProject project;
    /**
     * Type id of the work item rule currently being checked, or null when that rule has none;
     * fieldExists and getFieldType read it.
     */
    private String workItemTypeId;

    public WorkItemRulesValidator(ITrackerProject project, List<ImportRule> rules) {
        this.project = project;
        this.rules = rules;
    }

    /**
     * Returns the live problems list, so a list returned earlier is emptied by the next call. An
     * empty result means no problems were found.
     */
    public List<String> validate() {
        problems.clear();
        for (int i = 0; i < rules.size(); i++) {
            ImportRule rule = rules.get(i);
            // Passing -1 as parent marks the rule as top level, which enables the start-condition
            // requirement and disables the column-mapping requirement.
            validateRule(rule, i, -1);
        }
        return problems;
    }

    private void validateRule(@NotNull ImportRule rule, int ruleNumber, int parentRule) {
        // Any rule that is not a work item rule is cast to a table rule. Its table conditions are
        // checked, then each nested rule is validated with its own index and this rule's index as
        // parent.
        if (!JSWorkItemRule.is(rule)) {
            JSWorkItemsTableRule wiTableRule = (JSWorkItemsTableRule) rule;
            validateTableConditions(wiTableRule.getTableConditions(), ruleNumber, parentRule);
            StrictList<JSWorkItemRule> wiRules = wiTableRule.getWiRules();
            for (int i = 0; i < wiRules.size(); i++) {
                JSWorkItemRule jsWIRule = wiRules.get(i);
                validateRule(jsWIRule, i, ruleNumber);
            }
            return;
        }
        JSWorkItemRule wiRule = (JSWorkItemRule) rule;
        if (wiRule.getWorkItemType() != null) {
            // Set before validateFieldRules runs, because field existence and type lookups depend
            // on it.
            workItemTypeId = wiRule.getWorkItemType().getId();
            IEnumOption option = project.getWorkItemTypeEnum().wrapOption(workItemTypeId);
            // A phantom option means the project's work item type enumeration has no such id.
            if (option.isPhantom()) {
                problems.add(Localization.getString("dialog.import.unknownWIType", workItemTypeId, getRuleProblemSuffix(
                        ruleNumber, parentRule)));
            }
        } else {
            // Cleared so field lookups for this rule only see custom fields defined without a
            // type, not those of the previous rule's type.
            workItemTypeId = null;
            problems.add(Localization.getString("dialog.import.missingWIType", getRuleProblemSuffix(ruleNumber,
                    parentRule)));
        }
        validateStartConditions(wiRule.getStartConditions(), ruleNumber, parentRule);
        validateContinueConditions(wiRule.getContinueConditions(), ruleNumber, parentRule);
        validateFieldRules(wiRule.getFieldRules(), ruleNumber, parentRule);
        // Nested rules inside a table must map at least one column to a field; top-level rules are
        // exempt.
        if (parentRule >= 0 && wiRule.getColumnToFieldMapping().size() == 0) {
            problems.add(Localization.getString("dialog.import.missingColumnToFieldMapping", getRuleProblemSuffix(ruleNumber,
                    parentRule)));
        }
    }

    private void validateStartConditions(@NotNull List<JSCondition> startConditions, int ruleNumber, int parentRule) {
        // Only top-level work item rules must have start conditions; nested table rules may have
        // none.
        if (parentRule < 0 && isEmpty(startConditions)) {
            problems.add(Localization.getString("dialog.import.conditions.missingWIConditions", getRuleProblemSuffix(
                    ruleNumber, parentRule)));
        }
        validateConditions(startConditions, ruleNumber, parentRule);
    }

    private void validateTableConditions(@NotNull List<JSCondition> tableConditions, int ruleNumber, int parentRule) {
        validateConditions(tableConditions, ruleNumber, parentRule);
    }

    private void validateContinueConditions(@NotNull List<JSCondition> continueConditions, int ruleNumber, int parentRule) {
        validateConditions(continueConditions, ruleNumber, parentRule);
    }

    /**
     * Null or empty condition lists are accepted without a problem.
     */
    private void validateConditions(List<JSCondition> conditions, int ruleNumber, int parentRule) {
        if (isEmpty(conditions)) {
            return;
        }
        for (JSCondition condition : conditions) {
            validateCondition(condition, ruleNumber, parentRule);
        }
    }

    private void validateCondition(JSCondition condition, int ruleNumber, int parentRule) {
        // A condition that takes an argument needs a non-empty value. A value of " " passes this
        // check, and validateRegex then skips it as blank.
        if (condition.getArgumentType() != null && isEmpty(condition.getArgumentValue())) {
            problems.add(Localization.getString("dialog.import.conditions.missignArgumentForCondition", getLabel(condition),
                    getRuleProblemSuffix(ruleNumber, parentRule)));
        }
        // A REGEX argument that is empty produces the missing-argument message above and no regex
        // message, since validateRegex ignores null and blank input.
        if (condition.getArgumentType() == JSArgumentType.REGEX) {
            validateRegex(condition.getArgumentValue(), ruleNumber, parentRule);
        }
    }

    private void validateFieldRules(@NotNull List<JSFieldRule> fieldRules, int ruleNumber, int parentRule) {
        if (fieldRules.isEmpty()) {
            return;
        }
        for (JSFieldRule fieldRule : fieldRules) {
            validateFieldRule(fieldRule, ruleNumber, parentRule);
        }
    }

    /**
     * Field rules without a field id are skipped entirely.
     */
    private void validateFieldRule(@NotNull JSFieldRule fieldRule, int ruleNumber, int parentRule) {
        if (fieldRule.getFieldId() != null) {
            if (!fieldExists(fieldRule.getFieldId())) {
                problems.add(Localization.getString("dialog.import.conditions.unknownField", fieldRule.getFieldId(),
                        getRuleProblemSuffix(ruleNumber, parentRule)));
                // Stops here so type and value checks never run against a field that could not be
                // resolved.
                return;
            }

            JSExtractor extractor = fieldRule.getExtractor();
            if (extractor != null) {
                // With an extractor, only its argument is checked; the fixed value is not
                // inspected.
                if (extractor.getArgumentType() != null && isEmpty(fieldRule.getExtractorArgument())) {
                    problems.add(Localization.getString("dialog.import.conditions.missignArgumentForCondition", extractor.getLabel(), getRuleProblemSuffix(ruleNumber, parentRule)));
                }
            } else {
                // Without an extractor the rule sets a fixed value, which is checked against the
                // field's type. Only enum fields and TimePoint reference fields are checked.
                IType fieldType = getFieldType(fieldRule.getFieldId());

                if (fieldType instanceof IEnumType) {
                    boolean unknownOption = false;
                    // Only values given as enum options are looked up. Any other value kind leaves
                    // unknownOption false and reports nothing.
                    if (fieldRule.getValue() instanceof JSEnumOption) {
                        IEnumType enumType = (IEnumType) fieldType;
                        // The enumeration is resolved for this project's context, so options
                        // defined only in another project count as unknown.
                        IEnumeration enumeration = project.getDataSvc().getEnumerationForEnumId(enumType, project.getContextId());
                        IEnumOption option = enumeration.wrapOption(((JSEnumOption) fieldRule.getValue()).getId());
                        unknownOption = option.isPhantom();
                    }
                    if (unknownOption) {
                        problems.add(Localization.getString("dialog.import.conditions.unknownValue", fieldRule.getValue().toString(),
                                getRuleProblemSuffix(ruleNumber, parentRule)));
                    }

                } else if (fieldType instanceof IReferenceType) {
                    String prototype = ((IReferenceType) fieldType).getPrototype();
                    if ("TimePoint".equals(prototype)) {
                        boolean unknownOption = false;
                        if (fieldRule.getValue() instanceof JSTimePoint) {
                            String id = ((JSTimePoint) fieldRule.getValue()).getId();
                            // A time point value with a null id is always reported as unknown. A
                            // non-null id is checked with isUnresolvable on the project's time
                            // point.
                            if (id != null) {
                                ITimePoint timePoint = project.getTimePoint(id);
                                unknownOption = timePoint.isUnresolvable();
                            } else {
                                unknownOption = true;
                            }
                        }
                        if (fieldRule == null || unknownOption) {
                            problems.add(Localization.getString("dialog.import.conditions.unknownValue", fieldRule.getValue().toString(),
                                    getRuleProblemSuffix(ruleNumber, parentRule)));
                        }
                    }
                }
            }
            // Field conditions are validated only when a junction is set; otherwise any conditions
            // on the rule are not checked.
            if (fieldRule.getConditionJunction() != null) {
                validateConditions(fieldRule.getConditions(), ruleNumber, parentRule);
            }
            if (fieldRule.getExtractor() != null && fieldRule.getExtractor().getArgumentType() == JSArgumentType.REGEX) {
                validateRegex(fieldRule.getExtractorArgument(), ruleNumber, parentRule);
            }
        }
    }

    /**
     * Built-in WorkItem prototype keys are checked first. Then custom fields defined for no type
     * and those for the current workItemTypeId are scanned by exact id.
     */
    private boolean fieldExists(@NotNull String fieldId) {
        IDataService dataService = project.getDataSvc();

        IPrototype prototype = dataService.getPrototype("WorkItem");
        if (prototype.isKeyDefined(fieldId)) {
            return true;
        }

        ICustomFieldsService customFieldsService = dataService.getCustomFieldsService();
        List<ICustomField> customFields = new ArrayList<ICustomField>();
        customFields.addAll(customFieldsService.getDefinedCustomFields("WorkItem", project.getContextId(), null));
        customFields.addAll(customFieldsService.getDefinedCustomFields("WorkItem", project.getContextId(), workItemTypeId));
        for (ICustomField customField : customFields) {
            if (fieldId.equals(customField.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same lookup order as fieldExists, so a field accepted there gets its type from the
     * same source.
     */
    private IType getFieldType(@NotNull String fieldId) {
        IDataService dataService = project.getDataSvc();

        IPrototype prototype = dataService.getPrototype("WorkItem");
        if (prototype.isKeyDefined(fieldId)) {
            return prototype.getKeyType(fieldId);
        }

        ICustomFieldsService customFieldsService = dataService.getCustomFieldsService();
        List<ICustomField> customFields = new ArrayList<ICustomField>();
        customFields.addAll(customFieldsService.getDefinedCustomFields("WorkItem", project.getContextId(), null));
        customFields.addAll(customFieldsService.getDefinedCustomFields("WorkItem", project.getContextId(), workItemTypeId));
        for (ICustomField customField : customFields) {
            if (fieldId.equals(customField.getId())) {
                return customField.getType();
            }
        }
        // Reached when the id matched neither a prototype key nor a listed custom field; it asks
        // the service directly for the field's definition.
        return customFieldsService.getCustomField(fieldId, "WorkItem", project.getContextId(), workItemTypeId).getType();
    }

    private boolean isEmpty(@Nullable String s) {
        return s == null || s.isEmpty();
    }

    private boolean isEmpty(@Nullable Collection<?> c) {
        return c == null || c.isEmpty();
    }

    /**
     * Example: with three top-level rules, nested rule 0 under parent 1 gives the text "2 - 1". A
     * top-level rule 2 gives "3". With one top-level rule the suffix is empty, even for rules
     * nested inside it.
     */
    private String getRuleProblemSuffix(int ruleNumber, int parentRule) {

        if (rules.size() > 1) {
            String ruleNumberText = "";

            if (parentRule >= 0) {
                ruleNumberText += parentRule + 1;
                ruleNumberText += " - ";
            }

            ruleNumberText += ruleNumber + 1;
            // The leading space separates the suffix from the message text it is appended to.
            return " " + Localization.getString("dialog.import.conditions.suffixInRuleAndRule", ruleNumberText);
        } else {
            return "";
        }
    }

    private String getLabel(@NotNull JSCondition condition) {
        // A negated condition is shown under its negative label, so the message matches what the
        // user selected.
        return condition.isNegative() ? condition.getNegativeLabel() : condition.getLabel();
    }

    /**
     * Returns null both for blank input and for a pattern that fails to compile; callers use only
     * the problem it records.
     */
    private Pattern validateRegex(@Nullable String regex, int ruleNumber, int parentRule) {
        if (regex == null || regex.trim().isEmpty()) {
            return null;
        }
        try {
            return Pattern.compile(regex);
        } catch (PatternSyntaxException e) {
            problems.add(Localization.getString("dialog.import.conditions.invalidRegularExpression", regex,
                    e.getMessage() + getRuleProblemSuffix(ruleNumber, parentRule)));
            return null;
        }
    }
}
