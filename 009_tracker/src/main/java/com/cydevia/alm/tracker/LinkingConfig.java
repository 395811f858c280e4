/*
 * Holds two public linking flags with getters; autoSuspect starts false and externalLinking starts
 * true.
 */
package com.cydevia.alm.tracker;

public final class LinkingConfig  {

    public boolean autoSuspect = false;
    public boolean externalLinking = true;

    public boolean isAutoSuspect () {
        return autoSuspect;
    }

    public boolean isExternalLinking () {
        return externalLinking;
    }
}
