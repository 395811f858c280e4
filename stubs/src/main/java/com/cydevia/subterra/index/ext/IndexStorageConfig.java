// Stand-in for the host's settings of where an index is kept.
package com.cydevia.subterra.index.ext;

import com.cydevia.subterra.index.config.IIndexStorageConfig;

import java.io.File;

public class IndexStorageConfig implements IIndexStorageConfig {

    private final File folder;
    private final String[] stopWords;

    public IndexStorageConfig(File folder, String[] stopWords) {
        this.folder = folder;
        this.stopWords = stopWords;
    }

    @Override
    public File getIndexFolder() {
        return folder;
    }

    @Override
    public String[] getStopWords() {
        return stopWords;
    }
}
