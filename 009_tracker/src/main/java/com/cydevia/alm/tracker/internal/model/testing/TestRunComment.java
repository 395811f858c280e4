/*
 * Comment attached to a test run, whose container is read from the "testRun" key through the
 * CommentBase machinery. getTestRun requires that key to be set and fails otherwise. A child
 * comment is created at test run level through the run's comments manager and only then passed to
 * processCreatedComment along with the reopen flag.
 */
package com.cydevia.alm.tracker.internal.model.testing;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.model.CommentBase;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.ITestRunComment;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunComment extends CommentBase<ITestRunComment> implements ITestRunComment {

    public TestRunComment(@NotNull ITrackerService trackerService, @NotNull IDataObject dao) {
        super(trackerService, dao);
    }

    public TestRunComment(ITrackerService trackerService, SubterraURI uri) {
        super(trackerService, uri);
    }

    public TestRunComment(ITrackerService trackerService, SubterraURI uri, IDataObject dao) {
        super(trackerService, uri, dao);
    }

    public TestRunComment(ITrackerService trackerService, IPrototype prototype) {
        super(trackerService, prototype);
    }

    @Override
    @NotNull
    public ITestRun getTestRun() {
        // ObjectUtils.notNull enforces the non-null contract, so a comment without a test run
        // fails here instead of returning null.
        return ObjectUtils.notNull((ITestRun) getValue("testRun"));
    }

    @Override
    @NotNull
    protected String getContainerKey() {
        // Key under which the base class finds the owning test run.
        return "testRun";
    }


    @Override
    @Nullable
    public String getTitle() {
        return (String) getValue("title");
    }



    @Override
    @NotNull
    public ITestRunComment createChildComment(Text text, boolean reopen) {
        // The child is created through the run's comments manager rather than from this comment;
        // processCreatedComment then handles it with the reopen flag.
        final ITestRunComment c = getTestRun().getCommentsManager().createComment(text);
        processCreatedComment(c, reopen);
        return c;
    }

}
