/*
 * Finds the first match of a regex, passed as a Pattern argument, in the plain text of the
 * paragraphs after they are merged into rich text. It returns capture group 1 when the pattern has
 * groups and the whole match otherwise, or null without a match.
 */
package com.cydevia.alm.tracker.internal.importer.docanalysis.rules;

import com.cydevia.alm.tracker.importer.docanalysis.IDocumentAnalyzer.IParagraph;
import com.cydevia.alm.tracker.importer.docanalysis.rules.IValueExtractor;
import com.cydevia.alm.tracker.importer.docanalysis.rules.InvalidArgumentException;
import com.cydevia.core.util.types.Text;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextMatchingRegexExtractor implements IValueExtractor {

    @Override
    public Object extractValue(List<IParagraph> paragraphs, Object argument) {
        if ((!(argument instanceof Pattern))) {
            throw new InvalidArgumentException(argument);
        }

        Pattern regex = (Pattern) argument;
        ParagraphsTool paragraphsTool = new ParagraphsTool();
        Text html = paragraphsTool.toRichText(paragraphs);

        return extractValue(html, regex);
    }

    public Object extractValue(Text html, Pattern regex) {
        String plainText = new ParagraphsTool().prepareForRegexMatching(html);

        Matcher matcher = regex.matcher(plainText);

        // find looks for the first match anywhere, not for a full match: for "ID: (\d+)" on "Ref
        // ID: 42 and ID: 7" the result is "42".
        if (matcher.find()) {
            return Text.plain(matcher.groupCount() > 0 ? matcher.group(1) : matcher.group());
        }

        return null;
    }

}
