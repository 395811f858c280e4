package com.cydevia.alm.tracker.importer.conditions.internal;

import com.cydevia.alm.tracker.importer.conditions.ITextCondition;
import com.cydevia.core.util.types.Text;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Satisfied when the plain text of the given text contains every word of the argument as a whole
 * word; words are runs of letters and digits. Case-insensitive unless set otherwise.
 */
public class ContainsWordsTextCondition implements ITextCondition {

    public static final String ID = "containsWords";

    private static final String NON_WORD = "[^\\p{L}\\p{N}]+";

    private boolean caseSensitive = false;

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public boolean isSatisfied(Text text, String argument) {
        if (text == null || argument == null) {
            return false;
        }
        String plain = text.convertToPlainText().getContent();
        // Runs of other characters separate words, so "Foo-bar, baz" yields foo, bar and baz.
        Set<String> words = new HashSet<String>(Arrays.asList(normalize(plain).split(NON_WORD)));
        for (String word : normalize(argument).split(NON_WORD)) {
            // A leading separator gives an empty first piece, for example " foo" splits to "" and
            // "foo". The length check skips it, so an argument with no words is always satisfied.
            if (word.length() > 0 && !words.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private String normalize(String s) {
        // Locale.ROOT keeps the lowercasing independent of the default locale, for example for the
        // Turkish dotted and dotless i.
        return caseSensitive ? s : s.toLowerCase(Locale.ROOT);
    }
}
