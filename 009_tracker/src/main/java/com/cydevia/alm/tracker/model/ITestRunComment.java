package com.cydevia.alm.tracker.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Test run comment with title.
 */
public interface ITestRunComment extends ICommentBase<ITestRunComment> {

    /**
     * Prototype name of the persisted test run comment; the keys are its fields.
     */
    String PROTO = "TestRunComment";
    String KEY_TITLE = "title";
    String KEY_TEST_RUN = "testRun";

    /**
     * Human readable title of this comment.
     *
     * @return null if there is no title.
     */
    @Nullable
    String getTitle();

    /**
     * @return Test Run instance where this comment belongs to. Is never null.
     */
    @NotNull
    ITestRun getTestRun();
}
