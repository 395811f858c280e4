/*
 * Derives one value of open type from a list of paragraphs, guided by an argument of open type.
 */
package com.cydevia.alm.tracker.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer;

import java.util.List;

public interface IValueExtractor {
    Object extractValue(List<IDocumentAnalyzer.IParagraph> paragraphs, Object argument);
}
