/*
 * Builds the text that describes one test run change in the activity stream. It wraps a
 * TestRunRenderer that writes into the base class builder, plus the JSTestRun that renderer
 * exposes. It fills the hooks that the base render(before, after) calls: created, updated and
 * deleted sections, the content summary, field labels and field differences. Changes to records
 * appear as summary rows of added, planned and removed records.
 */
package com.cydevia.alm.ui.server.activity;

import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.web.internal.shared.JSTestRun;
import com.cydevia.alm.ui.server.testing.TestRunRenderer;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.portal.shared.JSUIObject;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunChangeRenderer extends TestRunOrPlanChangeRenderer {

    @NotNull
    private final ITestRun testRun;
    /**
     * Null for a creation, where processChange passes no before state. testRunAfter is null for a
     * deletion.
     */
    private final ITestRun testRunBefore;
    @Nullable
    private final ITestRun testRunAfter;
    @NotNull
    private final JSTestRun jsTestRun;
    @NotNull
    private final TestRunRenderer renderer;

    public TestRunChangeRenderer(@NotNull ITestRun testRun, @Nullable ITestRun testRunBefore, @Nullable ITestRun testRunAfter, @Nullable IChange change, @NotNull TestRunOrPlanActivitySource.Type type) {
        super(change, type);
        this.testRun = testRun;
        this.testRunBefore = testRunBefore;
        this.testRunAfter = testRunAfter;
        // The renderer must share this.builder so its output lands in the same text as the base
        // rows. jsTestRun can only be taken once the renderer exists.
        this.renderer = new TestRunRenderer(testRun, this.builder);
        this.jsTestRun = this.renderer.getJSObject();
    }

    public ITestRun getTestRun() {
        return this.testRun;
    }

    @NotNull
    public Text render() {
        return render(this.testRunBefore, this.testRunAfter);
    }

    @Override
    protected void renderCreated() {
        // A created run is shown with its status, plus its groupId and type fields.
        renderCreated(this.jsTestRun, this.jsTestRun.getStatus(), "status", "groupId", "type"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    @Override
    protected void renderUpdated() {
        // Field differences are rendered against the before state, given both as the object and in
        // its transformed form.
        renderUpdated(this.jsTestRun.getStatus(), this.testRunBefore, TestRunRenderer.transformInstance(this.testRunBefore));
    }

    @Override
    protected void renderDeleted() {
        renderDeleted(this.jsTestRun.getStatus());
    }

    @Override
    protected void renderContentSummary() {
        // For finished runs the totals come before the record changes; for unfinished runs the
        // record changes come first.
        if (jsTestRun.getFinishedOn() != null) {
            renderSummary();
            renderRecordsSummary();
        } else {
            renderRecordsSummary();
            renderSummary();
        }
    }

    private void renderSummary() {
        renderRowStart();
        renderCellStartMiddlePadded();
        // The totals are told to reflect current content for every type except DELETE.
        this.renderer.renderTotalRecordsSummary(this.type != TestRunOrPlanActivitySource.Type.DELETE);
        renderCellRowEnd();
    }

    private void renderRecordsSummary() {
        // Without a diff on "records" no record rows are written.
        IFieldDiff recordsDiff = getFieldDiff("records");
        if (recordsDiff == null) {
            return;
        }
        // In planning mode a row is always opened. A single paused added record replaces the
        // planned summary, and the removed-records row below is then skipped because of the early
        // return.
        if (isTestCasePlanning()) {
            Collection<ITestRecord> addedRecords = recordsDiff.getAdded();

            renderRowStart();
            renderCellStartMiddlePadded();
            if (this.renderer.renderIfOnlyOnePausedRecord(addedRecords)) {
                renderCellRowEnd();
                return;
            }
            if (addedRecords != null) {
                this.renderer.renderPlannedRecordsSummary(addedRecords);
            }
            renderCellRowEnd();
        } else {
            // Outside planning, the added-records row appears only when something was added.
            if (!CollectionsUtil.isEmptyOrNull(recordsDiff.getAdded())) {
                Collection<ITestRecord> addedRecords = recordsDiff.getAdded();
                renderRowStart();
                renderCellStartMiddlePadded();
                this.renderer.renderAddedRecordsSummary(addedRecords);
                renderCellRowEnd();
            }
        }

        if (!CollectionsUtil.isEmptyOrNull(recordsDiff.getRemoved())) {
            Collection<ITestRecord> removedRecords = recordsDiff.getRemoved();
            renderRowStart();
            renderCellStartMiddlePadded();
            this.renderer.renderRemovedRecordsSummary(removedRecords);
            renderCellRowEnd();
        }
    }

    @Override
    protected void renderFieldDifference(@NotNull IFieldDiff fieldDiff, @NotNull IPObject objectBefore, @NotNull JSUIObject jsObjectBefore) {
        this.renderer.renderFieldDifference(fieldDiff, objectBefore, jsObjectBefore);
    }

    @Override
    @Nullable
    protected String getFieldLabel(@NotNull IFieldDiff fieldDiff) {
        String fieldName = fieldDiff.getFieldName();
        // Returns null as the label for records, summaryDefect and workflowSignatures; records are
        // shown through the summary rows above.
        if ("records".equals(fieldName) || "summaryDefect".equals(fieldName) || "workflowSignatures".equals(fieldName)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return null;
        }
        if ("testRunParametersInHistory".equals(fieldName)) { //$NON-NLS-1$
            // testRunParametersInHistory is labelled with the label of the testParameters field.
            return this.jsTestRun.getLabel("testParameters");
        }
        return this.jsTestRun.getLabel(fieldName);
    }

    public boolean isTestCasePlanning() {
        // True as soon as any added record has no result. For example, two added records where the
        // second has none gives true. No records diff gives false.
        IFieldDiff recordsDiff = getFieldDiff("records");
        if (recordsDiff == null) {
            return false;
        }
        Collection<ITestRecord> testRecords = recordsDiff.getAdded();
        for (ITestRecord testRecord : testRecords) {
            IEnumOption result = testRecord.getResult();
            if (result == null) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void renderLabel(@Nullable String style, boolean withLink, @Nullable String verticalAlign) {
        this.renderer.renderLabel(style, withLink, verticalAlign);
    }

}
