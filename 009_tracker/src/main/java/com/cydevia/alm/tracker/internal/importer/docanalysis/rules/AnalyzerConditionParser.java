/*
 * Converts a configuration condition tree into an evaluable IAnalyzerCondition tree for one
 * analyzer rule. Compound conditions with the ids and, or and not become the matching logical
 * nodes, built recursively from their subconditions. Every other condition becomes a
 * SimpleCondition that pairs the rule's paragraph condition for that id with its argument.
 * Arguments declared as style type are resolved to Style objects through the rule at parse time.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.configuration.ICondition;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.ICondition.ICompoundCondition;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.ICondition.ISimpleCondition;
import com.cydevia.alm.tracker.importer.docanalysis.rules.ArgumentType;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IParagraphCondition;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IParagraphConditionDescriptor;
import com.cydevia.alm.tracker.internal.importer.docanalysis.rules.AbstractAnalyzerRule.AndCondition;
import com.cydevia.alm.tracker.internal.importer.docanalysis.rules.AbstractAnalyzerRule.IAnalyzerCondition;
import com.cydevia.alm.tracker.internal.importer.docanalysis.rules.AbstractAnalyzerRule.NotCondition;
import com.cydevia.alm.tracker.internal.importer.docanalysis.rules.AbstractAnalyzerRule.OrCondition;
import com.cydevia.alm.tracker.internal.importer.docanalysis.rules.AbstractAnalyzerRule.SimpleCondition;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Creates a real condition from ICondition.
 */
public class AnalyzerConditionParser {
    
    @NotNull
    private final ICondition mainCondition;
    @NotNull
    private final AbstractAnalyzerRule analyzer;
    
    public AnalyzerConditionParser(@NotNull ICondition mainCondition, @NotNull AbstractAnalyzerRule analyzer) {
        super();
        this.mainCondition = mainCondition;
        this.analyzer = analyzer;
    }

    @NotNull
    public IAnalyzerCondition parse() {
        return parseCondition(mainCondition);
    }

    @NotNull
    private IAnalyzerCondition parseCondition(@NotNull ICondition condition) {
        // Only the compound ids and, or and not map to logical nodes. Any other condition falls
        // through to the simple-condition path and its cast.
        if (condition instanceof ICompoundCondition) {
            ICompoundCondition ic = (ICompoundCondition) condition; 
            if (condition.getId().equals("and")) {
                return new AndCondition(parseConditions(ic.getSubconditions()));
            } else if (condition.getId().equals("or")) {
                return new OrCondition(parseConditions(ic.getSubconditions()));
            } else if (condition.getId().equals("not")) {
                // NOT wraps only the first parsed subcondition, and an empty subcondition list
                // makes get(0) throw IndexOutOfBoundsException.
                return new NotCondition(parseConditions(ic.getSubconditions()).get(0));
            }
        }
        return parseSimpleCondition((ISimpleCondition)condition);
    }

    @NotNull
    private List<IAnalyzerCondition> parseConditions(List<ICondition> cs) {
        List<IAnalyzerCondition> conditions = new ArrayList<IAnalyzerCondition>();
        for (ICondition c : cs) {
            conditions.add(parseCondition(c));
        }
        return conditions;
    }

    @NotNull
    private IAnalyzerCondition parseSimpleCondition(@NotNull ISimpleCondition condition) {
        IParagraphCondition pCondition = analyzer.getParagraphCondition(condition.getId());
        Object argument = condition.getArgument();
        if (argument != null) {
            IParagraphConditionDescriptor pConditionDescr = analyzer.getParagraphConditionDescriptor(condition.getId());
            if (pConditionDescr.getArgumentType() == ArgumentType.STYLE) {
                argument = analyzer.getStyle((String)argument);
            }
        }
        return new SimpleCondition(pCondition, argument);
    }
}
