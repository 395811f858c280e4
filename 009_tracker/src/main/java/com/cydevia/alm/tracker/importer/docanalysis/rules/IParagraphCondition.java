/*
 * A yes-or-no test over a list of paragraphs, guided by an argument of open type.
 */
package com.cydevia.alm.tracker.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer;

import java.util.List;

public interface IParagraphCondition {
    boolean isSatisfied(List<IDocumentAnalyzer.IParagraph> paragraphList, Object argument);
}
