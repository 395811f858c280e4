package com.cydevia.alm.tracker.internal.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IDocumentContext;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IParagraph;
import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IWorkItemData;

import java.util.List;

/**
 * Defines work item rules.
 */
public interface IDocumentWorkItemParagraphAnalyzerRule extends IAnalyzerRule {

    /**
     * Checks if this paragraph starts work item.
     */
    boolean isWorkItemStart(IParagraph paragraph, IDocumentContext context);

    /**
     * Checks if this paragraph continues work item.
     */
    boolean isWorkItemContinuation(IParagraph paragraph, IDocumentContext context);

    /**
     * Creates work item.
     */
    IWorkItemData createWorkItem(List<IParagraph> paragraphs, IDocumentContext context);
}
