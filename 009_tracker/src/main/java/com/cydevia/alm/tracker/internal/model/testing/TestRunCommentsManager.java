/*
 * Comments manager for one test run, giving its CommentsManager base "TestRunComment" and "title";
 * createComment only narrows the result to ITestRunComment.
 */
package com.cydevia.alm.tracker.internal.model.testing;

import com.cydevia.alm.tracker.internal.model.comments.CommentsManager;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.ITestRunComment;
import com.cydevia.alm.tracker.model.ITestRunCommentsManager;
import com.cydevia.core.util.types.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunCommentsManager extends CommentsManager<ITestRunComment> implements ITestRunCommentsManager {

    public TestRunCommentsManager(@NotNull ITestRun testRun) {
        super(testRun, "TestRunComment", "title");
    }

    @Override
    @NotNull
    public ITestRunComment createComment(@NotNull Text text, @Nullable String title) {
        // Delegates unchanged; the title may be null.
        return super.createComment(text, title);
    }
}
