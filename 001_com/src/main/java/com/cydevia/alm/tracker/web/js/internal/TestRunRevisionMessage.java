/*
 * Carries three revision strings as public fields, set once by the constructor.
 */
package com.cydevia.alm.tracker.web.js.internal;

public class TestRunRevisionMessage {
    public String revision;
    public String revision1;
    public String revision2;

    public TestRunRevisionMessage(String revision, String revision1, String revision2) {
        this.revision = revision;
        this.revision1 = revision1;
        this.revision2 = revision2;
    }
}
