// Stand-in for the host's settings of where an index is kept.
package com.cydevia.subterra.index.config;

import java.io.File;

public interface IIndexStorageConfig {

    /** English words that searches in text skip. */
    String[] DEFAULT_STOP_WORDS = { "a", "an", "and", "are", "as", "at", "be", "but", "by", "for", "if", "in", "into", "is", "it",
            "no", "not", "of", "on", "or", "such", "that", "the", "their", "then", "there", "these", "they", "this", "to", "was",
            "will", "with" };

    /** The folder the index files lie in. */
    File getIndexFolder();

    /** Words that searches in text skip. */
    String[] getStopWords();
}
