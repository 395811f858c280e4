/*
 * Tests the paragraphs against a precompiled regular expression, which must be a
 * java.util.regex.Pattern or else InvalidArgumentException is raised. The paragraphs are turned
 * into rich text, then into the string produced by ParagraphsTool.prepareForRegexMatching, and
 * that string is searched.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IParagraph;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IParagraphCondition;
import com.cydevia.alm.tracker.importer.docanalysis.rules.InvalidArgumentException;
import com.cydevia.core.util.types.Text;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains text matching the given regular expression
 *
 */
public class ContainsTextMatchingRegexCondition implements IParagraphCondition {
    
    public boolean isSatisfied(List<IParagraph> paragraphs, Object argument) {
        if (! (argument instanceof Pattern)) {
            throw new InvalidArgumentException(argument);
        }
        Pattern regex = (Pattern)argument;
        
        ParagraphsTool paragraphsTool = new ParagraphsTool();
        Text html = paragraphsTool.toRichText(paragraphs);
        String plainText = paragraphsTool.prepareForRegexMatching(html);
        // find() succeeds on a match anywhere in the text, so the pattern need not cover the whole
        // string.
        Matcher matcher = regex.matcher(plainText);
        return matcher.find();
    }
}
