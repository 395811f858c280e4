/*
 * Base for analyzer rules that evaluate a configured import rule against document paragraphs. It
 * defines a small condition tree of simple, AND, OR and NOT nodes, all tested on a list of
 * paragraphs, plus a holder for field value rules. parseCondition turns a configuration condition
 * into such a tree through AnalyzerConditionParser. The parser calls back into the subclass
 * lookups and into getStyle, so document properties must be set first whenever style arguments
 * occur. isActive restricts the rule to the sections listed in its scope.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IParagraph;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentProperties;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentProperties.Style;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.ICondition;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.IImportRule;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IParagraphCondition;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IParagraphConditionDescriptor;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IRuleComponentFactory;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.ooxml.wml.ListItemNumber;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractAnalyzerRule<T extends IImportRule> implements IAnalyzerRule {

    /**
     * Analyzer condition.
     */
    public interface IAnalyzerCondition {
        /**
         * @param paragraphs paragraphs to test
         * @return whether the condition is satisfied for the paragraphs
         */
        public boolean isSatisfied(List<IParagraph> paragraphs);
    }

    /**
     * Simple comparison condition.
     */
    public static class SimpleCondition implements IAnalyzerCondition {
        
        private IParagraphCondition condition;
        private Object argument;
        
        public SimpleCondition(IParagraphCondition condition, Object argument) {
            this.condition = condition;
            this.argument = argument;
        }
        
        /**
         * Delegates to the paragraph condition with the stored argument. For style-typed
         * conditions that argument is already a Style object, or null, as resolved by the parser.
         */
        public boolean isSatisfied(List<IParagraph> paragraphs) {
            return condition.isSatisfied(paragraphs, argument);
        }

        public IParagraphCondition getCondition() {
            return condition;
        }
        public Object getArgument() {
            return argument;
        }
    }

    /**
     * AND condition
     */
    public static class AndCondition implements IAnalyzerCondition {
        
        private List<IAnalyzerCondition> conditions;

        public AndCondition(List<IAnalyzerCondition> conditions) {
            this.conditions = conditions;
        }
        
        /**
         * Short-circuits on the first unsatisfied subcondition, evaluating them in list order; an
         * empty list is satisfied.
         */
        public boolean isSatisfied(List<IParagraph> paragraphs) {
            for (IAnalyzerCondition condition : conditions) {
                if (!condition.isSatisfied(paragraphs)) {
                    return false;
                }
            }
            return true;
        }

        public List<IAnalyzerCondition> getConditions() {
            return conditions;
        }
    }

    /**
     * OR condition
     */
    public static class OrCondition implements IAnalyzerCondition {
        
        private List<IAnalyzerCondition> conditions;

        public OrCondition(List<IAnalyzerCondition> conditions) {
            this.conditions = conditions;
        }
        
        /**
         * Short-circuits on the first satisfied subcondition, evaluating them in list order; an
         * empty list is not satisfied.
         */
        public boolean isSatisfied(List<IParagraph> paragraphs) {
            for (IAnalyzerCondition condition : conditions) {
                if (condition.isSatisfied(paragraphs)) {
                    return true;
                }
            }
            return false;
        }

        public List<IAnalyzerCondition> getConditions() {
            return conditions;
        }
    }

    /**
     * NOT condition
     */
    public static class NotCondition implements IAnalyzerCondition {
        
        private IAnalyzerCondition condition;

        public NotCondition(IAnalyzerCondition condition) {
            this.condition = condition;
        }
        
        public boolean isSatisfied(List<IParagraph> paragraphs) {
            return !condition.isSatisfied(paragraphs);
        }

        public IAnalyzerCondition getCondition() {
            return condition;
        }
    }

    /**
     * Field value rule.
     */
    public static class FieldValueRule {
        
        @NotNull
        private String fieldId;
        @Nullable
        private Object extractorArgument;
        @Nullable
        private String extractorId;
        @Nullable
        private IAnalyzerCondition condition;
        
        public FieldValueRule(@NotNull String fieldId, @Nullable String extractorId, @Nullable Object extractorArgument,
                @Nullable IAnalyzerCondition condition) {
            super();
            this.fieldId = fieldId;
            this.extractorId = extractorId;
            this.extractorArgument = extractorArgument;
            this.condition = condition;
        }

        @NotNull
        public String getFieldId() {
            return fieldId;
        }

        @Nullable
        public Object getExtractorArgument() {
            return extractorArgument;
        }

        @Nullable
        public String getExtractorId() {
            return extractorId;
        }

        @Nullable
        public IAnalyzerCondition getCondition() {
            return condition;
        }
    }

    /**
     * Stays null until setRuleComponentFactory is called after construction.
     */
    protected IRuleComponentFactory componentFactory;
    @NotNull
    protected IModule module;
    @NotNull
    protected DocumentAnalyzer documentAnalyzer;
    @NotNull
    protected T rule;
    /**
     * Package-private and null until setDocumentProperties runs; getStyle reads it.
     */
    IDocumentProperties documentProperties;
    
    public AbstractAnalyzerRule(@NotNull DocumentAnalyzer documentAnalyzer, @NotNull T rule) {
        super();
        this.documentAnalyzer = documentAnalyzer;
        this.rule = rule;
        // The module is read from the analyzer once, here, and kept in this field.
        this.module = documentAnalyzer.getModule();
    }
    
    /**
     * Builds the whole evaluation tree in one pass via AnalyzerConditionParser. The parser calls
     * back into getParagraphCondition, getParagraphConditionDescriptor and getStyle of this rule.
     */
    @NotNull
    protected IAnalyzerCondition parseCondition(@NotNull ICondition condition) {
        return new AnalyzerConditionParser(condition, this).parse();
    }

    @NotNull
    protected abstract IParagraphConditionDescriptor getParagraphConditionDescriptor(@NotNull String conditionId);

    @NotNull
    protected abstract IParagraphCondition getParagraphCondition(@NotNull String conditionId);

    /**
     * Returns the first used style whose id equals styleId, or null when none matches. The result
     * is typed as Object so it can serve directly as a SimpleCondition argument.
     * setDocumentProperties must have been called beforehand.
     */
    @Nullable
    protected Object getStyle(String styleId) {
        documentProperties.getUsedStyles();
        for (Style s : documentProperties.getUsedStyles()) {
            if (s.getId().equals(styleId)) {
                return s;
            }
        }
        return null;
    }
    @Override
    public void setDocumentProperties(IDocumentProperties documentProperties) {
        this.documentProperties = documentProperties;
    }
    
    public void setRuleComponentFactory(IRuleComponentFactory componentFactory) {
        this.componentFactory = componentFactory;
    }
    
    @NotNull
    private List<ListItemNumber> getScope() {
        List<ListItemNumber> scope = rule.getScope();
        if (scope == null) {
            scope = Collections.emptyList();
        }
        return scope;
    }

    /**
     * With no scope the rule applies everywhere. With a scope, a null heading number is inactive.
     * Otherwise the heading must equal a scope section, or some section's isParentOf must return
     * true for it. For example, a scope holding only section 3 with current heading 3 gives true
     * by equality.
     */
    protected boolean isActive(@Nullable ListItemNumber currentHeadingNumber) {
        if (!getScope().isEmpty()) {
            if (currentHeadingNumber == null) {
                return false;
            }
            for (ListItemNumber section : getScope()) {
                if (section.isParentOf(currentHeadingNumber) || section.equals(currentHeadingNumber)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

}
