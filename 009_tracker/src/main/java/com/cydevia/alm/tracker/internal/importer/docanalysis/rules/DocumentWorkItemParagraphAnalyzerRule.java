/*
 * A paragraph-based rule that decides whether a paragraph starts or continues a work item and
 * hands the collected paragraphs to DocumentWorkItemCreator. Both tests first require isActive for
 * the paragraph's heading number. Each test then evaluates a condition parsed lazily from the work
 * item rule against a one-paragraph list.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer;
import com.cydevia.alm.tracker.importer.docanalysis.configuration.IWorkItemRule;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IParagraphCondition;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IParagraphConditionDescriptor;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DocumentWorkItemParagraphAnalyzerRule<T extends IWorkItemRule> extends AbstractAnalyzerRule<T> implements
        IDocumentWorkItemParagraphAnalyzerRule {

    private IAnalyzerCondition startCondition;
    private IAnalyzerCondition continuationCondition;

    public DocumentWorkItemParagraphAnalyzerRule(@NotNull T workItemRule, @NotNull DocumentAnalyzer documentAnalyzer) {
        super(documentAnalyzer, workItemRule);
    }

    /**
     * Parsed on first use and cached; it stays null while the rule defines no start condition.
     */
    @Nullable
    public IAnalyzerCondition getStartCondition() {
        if (startCondition == null && rule.getStartCondition() != null) {
            startCondition = parseCondition(rule.getStartCondition());
        }
        return startCondition;
    }

    public IAnalyzerCondition getContinuationCondition() {
        if (continuationCondition == null && rule.getContinueCondition() != null) {
            continuationCondition = parseCondition(rule.getContinueCondition());
        }
        return continuationCondition;
    }
    
    /**
     * With no start condition configured, every paragraph that passes isActive starts a work item.
     */
    @Override
    public boolean isWorkItemStart(IDocumentAnalyzer.IParagraph paragraph, IDocumentAnalyzer.IDocumentContext context) {
        if (isActive(paragraph.getHeadingNumber())) {
            IAnalyzerCondition condition = getStartCondition();
            if (condition == null) {
                return true;
            }
            return condition.isSatisfied(Collections.singletonList(paragraph));
        }
        return false;
    }

    /**
     * With no continuation condition configured, nothing continues, so each work item consists of
     * its start paragraph alone.
     */
    @Override
    public boolean isWorkItemContinuation(IDocumentAnalyzer.IParagraph paragraph, IDocumentAnalyzer.IDocumentContext context) {
        if (isActive(paragraph.getHeadingNumber())) {
            if (getContinuationCondition() == null) {
                return false;
            }
            return getContinuationCondition().isSatisfied(Collections.singletonList(paragraph));
        }
        return false;
    }

    @Override
    public IDocumentAnalyzer.IWorkItemData createWorkItem(List<IDocumentAnalyzer.IParagraph> paragraphs,
            IDocumentAnalyzer.IDocumentContext context) {
        // A new creator is made for each work item and bound to the context of that call.
        return new DocumentWorkItemCreator(rule, this, context).createWorkItem(paragraphs);
    }

    /**
     * Condition descriptors and conditions are both looked up by id in the component factory given
     * to this rule when the analyzer was configured.
     */
    @Override
    protected @NotNull IParagraphConditionDescriptor getParagraphConditionDescriptor(@NotNull String id) {
        return componentFactory.getParagraphConditionDescriptor(id);
    }

    @Override
    protected @NotNull IParagraphCondition getParagraphCondition(@NotNull String id) {
        return componentFactory.getParagraphCondition(id);
    }
}
