// Stand-in for the host index's analyzer: a keyword field (every field without a document creator) is one term (its whole value), another field its lower-case words less the stop words.
package com.cydevia.subterra.index.impl.query;

import com.cydevia.subterra.index.IDocumentCreator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Analyzer {

    private final Set<String> stopWords;
    private final IDocumentCreator documentCreator;

    public Analyzer(String[] stopWords, IDocumentCreator documentCreator) {
        this.stopWords = stopWords == null ? Collections.<String>emptySet() : new HashSet<>(Arrays.asList(stopWords));
        this.documentCreator = documentCreator;
    }

    /** Whether the field is searched by its whole value. */
    public boolean isKeyword(String field) {
        return documentCreator == null || documentCreator.isKeyword(null, field);
    }

    /** The terms of a text in a field. */
    public List<String> terms(String text, boolean tokenized) {
        if (text == null) {
            return Collections.emptyList();
        }
        if (!tokenized) {
            return Collections.singletonList(text);
        }
        List<String> result = new ArrayList<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}_]+")) {
            if (!word.isEmpty() && !stopWords.contains(word)) {
                result.add(word);
            }
        }
        return result;
    }
}
