package com.cydevia.alm.tracker.model;

import com.cydevia.core.util.types.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Comments manager for test runs whose comments may carry a title.
 */
public interface ITestRunCommentsManager extends ICommentsManager<ITestRunComment> {

    /**
     * Add new comment to the test run.
     *
     * @param text
     * @param title
     * @return the created comment.
     */
    @NotNull
    ITestRunComment createComment(@NotNull Text text, @Nullable String title);
}
