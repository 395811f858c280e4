/*
 * Parses a comma-separated activities parameter into plain sources and source:type pairs, trimming
 * each part and throwing ParsingError for any item with more than one colon. For example, " a, b :
 * c " gives the source "a" and the pair ("b", "c"), while "a:b:c" fails.
 */
package com.cydevia.alm.ui.shared.wiki.activity;

import java.util.ArrayList;
import java.util.List;

public class ActivitiesParameter {
    /**
     * Inner rather than static, so each instance needs an enclosing ActivitiesParameter; only the
     * constructor throws it.
     */
    public class ParsingError extends Exception {
        public ParsingError(String message) {
            super(message);
        }
    }
    
    public class SourceAndType {
        private final String source;
        private final String type;

        public SourceAndType(String source, String type) {
            this.source = source;
            this.type = type;
        }
        
        public String getSource() {
            return this.source;
        }
        
        public String getType() {
            return this.type;
        }
    }
    
    private List<SourceAndType> sourcesAndTypes = new ArrayList<SourceAndType>();
    private List<String> sources = new ArrayList<String>();

    public ActivitiesParameter(String stringParameter) throws ParsingError {
        // A null parameter leaves both lists empty, so isEmpty returns true.
        if (stringParameter != null) {
            final String splittedParameter[] = stringParameter.split(",");
            for (final String item : splittedParameter) {
                // String.split drops trailing empty parts, so "a:" is counted as the plain source
                // "a" rather than as a pair.
                final String sourceAndType[] = item.split(":");
                switch (sourceAndType.length) {
                case 1:
                    this.sources.add(sourceAndType[0].trim());
                    break;
                case 2:
                    this.sourcesAndTypes.add(new SourceAndType(sourceAndType[0].trim(), sourceAndType[1].trim()));
                    break;
                default:
                    throw new ParsingError("Error parsing activities list");
                }
            }
        }
    }
    
    /**
     * Returns the stored list itself, not a copy.
     */
    public List<SourceAndType> getSourcesAndTypes() {
        return this.sourcesAndTypes;
    }
    
    public List<String> getSources() {
        return this.sources;
    }

    public boolean isEmpty() {
        if (this.sources.isEmpty() && this.sourcesAndTypes.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

}
