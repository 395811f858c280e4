/*
 * Holds one test case result: a result id, an optional comment, attachments, and a list of
 * per-step results that grows in call order with each addTestStepResultData. Lists are stored and
 * returned as passed, without copying, so callers share them with this object.
 */
package com.cydevia.alm.tracker.internal.testing;

import com.cydevia.core.util.types.Text;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TestCaseResultData implements ITestCaseResultData {

    private String resultId;
    private Text comment;
    /**
     * Starts empty; step results are appended here, and the getter returns this same list rather
     * than a copy.
     */
    private List<ITestStepResultData> testStepResults = new ArrayList<ITestStepResultData>();
    @NotNull
    private List<AttachmentData> attachments = new ArrayList<AttachmentData>();

    public TestCaseResultData(String resultId, Text comment, @NotNull List<AttachmentData> attachments) {
        this.resultId = resultId;
        this.comment = comment;
        this.attachments = attachments;
    }

    @Override
    public String getResultId() {
        return resultId;
    }

    @Override
    public Text getComment() {
        return comment;
    }

    @Override
    public List<ITestStepResultData> getTestStepResultsData() {
        return testStepResults;
    }

    @Override
    public void addTestStepResultData(String resultId, Text comment, @NotNull List<AttachmentData> attachments) {
        testStepResults.add(new TestStepResultsData(resultId, comment, attachments));
    }

    @Override
    @NotNull
    public List<AttachmentData> getAttachments() {
        return attachments;
    }

    /**
     * Per-step counterpart of the outer class, with the same result id, comment and attachments
     * but no nested steps.
     */
    private static class TestStepResultsData implements ITestStepResultData {

        private String resultId;
        private Text comment;
        @NotNull
        private List<AttachmentData> attachments = new ArrayList<AttachmentData>();

        public TestStepResultsData(String resultId, Text comment, @NotNull List<AttachmentData> attachments) {
            this.resultId = resultId;
            this.comment = comment;
            this.attachments = attachments;
        }

        @Override
        public Text getComment() {
            return this.comment;
        }

        @Override
        public String getResultId() {
            return this.resultId;
        }

        @NotNull
        @Override
        public List<AttachmentData> getAttachments() {
            return attachments;
        }
    }

}
