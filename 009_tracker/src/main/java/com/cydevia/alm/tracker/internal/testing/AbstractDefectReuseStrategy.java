/*
 * Picks an existing defect that a new test record can reuse, using a template method.
 * findDefectToReuse builds a fresh finder for each record through createFinder and returns
 * whatever that finder's find yields, possibly null. Each finder captures the record's test case
 * revision and test run once, so subclasses search relative to those two values.
 */
package com.cydevia.alm.tracker.internal.testing;

import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractDefectReuseStrategy implements DefectReuseStrategy {

    @Override
    @Nullable
    public final IWorkItem findDefectToReuse(@NotNull ITestRecord testRecord) {
        AbstractFinder finder = createFinder(testRecord);
        return finder.find();
    }

    @NotNull
    protected abstract AbstractFinder createFinder(@NotNull ITestRecord testRecord);

    public abstract class AbstractFinder {
        @NotNull
        protected IWorkItem testCase;
        @NotNull
        protected ITestRun currentTestRun;

        public AbstractFinder(@NotNull ITestRecord testRecord) {
            testCase = ObjectUtils.notNull(testRecord.getTestCaseWithRevision());
            currentTestRun = ObjectUtils.notNull(testRecord.getTestRun());
        }

        @Nullable
        public abstract IWorkItem find();

        protected boolean isResolvableAndNotSummaryDefect(@Nullable IWorkItem defect, @NotNull ITestRun testRun) {
            // A candidate counts only when it is present, resolvable, and not the given run's own
            // summary defect.
            return defect != null && !defect.isUnresolvable() && !defect.equals(testRun.getSummaryDefect());
        }

    }

}
