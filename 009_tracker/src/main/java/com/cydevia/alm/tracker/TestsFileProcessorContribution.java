/*
 * Abstract factory keyed by an immutable id; subclasses implement create to supply an
 * ITestsFileProcessor.
 */
package com.cydevia.alm.tracker;

public abstract class TestsFileProcessorContribution {

    public TestsFileProcessorContribution(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public abstract ITestsFileProcessor create();

    private final String id;

}
