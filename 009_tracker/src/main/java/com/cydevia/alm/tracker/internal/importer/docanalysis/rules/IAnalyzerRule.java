package com.cydevia.alm.tracker.internal.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentProperties;

/**
 * Base interface for analyzer rule.
 */
public interface IAnalyzerRule {
    /**
     * Sets document properties.
     */
    void setDocumentProperties(IDocumentProperties documentProperties);
}
