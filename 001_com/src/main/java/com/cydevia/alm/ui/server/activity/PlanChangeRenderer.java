/*
 * Adapts the shared test-run-or-plan change rendering to plans. The base class's render(before,
 * after) calls back into the created, updated, deleted, content-summary, field-difference and
 * label hooks defined here. Each hook delegates to one PlanRenderer in ACTIVITY mode that writes
 * into the inherited builder, and a JSPlan taken from that renderer supplies the status and field
 * labels. Changes to the plan's records are kept out of the labelled field list and are shown
 * instead as added and removed summaries plus a total.
 */
package com.cydevia.alm.ui.server.activity;

import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.IPlanRecord;
import com.cydevia.alm.tracker.web.internal.shared.JSPlan;
import com.cydevia.alm.ui.server.plans.PlanRenderer;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.portal.shared.JSUIObject;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlanChangeRenderer extends TestRunOrPlanChangeRenderer {

    @NotNull
    private final IPlan plan;
    private final IPlan planBefore;
    @Nullable
    private final IPlan planAfter;
    @NotNull
    private final JSPlan jsPlan;
    @NotNull
    private final PlanRenderer renderer;

    public PlanChangeRenderer(@NotNull IPlan plan, @Nullable IPlan planBefore, @Nullable IPlan planAfter,
            @Nullable IChange change, @NotNull TestRunOrPlanActivitySource.Type type) {
        super(change, type);
        this.plan = plan;
        this.planBefore = planBefore;
        this.planAfter = planAfter;
        // The renderer writes into the inherited builder, so it is built after super(...) has run,
        // and its output ends up in the same text that render returns.
        this.renderer = new PlanRenderer(PlanRenderer.Type.ACTIVITY, plan, builder);
        // The JS object describes the current plan, so status and labels always come from the new
        // version (the old one for deletes).
        this.jsPlan = renderer.getJSObject();
    }

    public IPlan getPlan() {
        return plan;
    }

    @NotNull
    public Text render() {
        return render(planBefore, planAfter);
    }

    @Override
    protected void renderCreated() {
        renderCreated(jsPlan, jsPlan.getStatus(), "status");
    }

    @Override
    protected void renderUpdated() {
        // The old values are shown from planBefore, transformed to its JS form; PlanActivitySource
        // passes a non-null planBefore for updates.
        renderUpdated(jsPlan.getStatus(), planBefore, PlanRenderer.transformInstance(planBefore));
    }

    @Override
    protected void renderDeleted() {
        renderDeleted(jsPlan.getStatus());
    }

    @Override
    protected void renderContentSummary() {
        renderRecordsChangeSummary();
        renderTotalRecordsSummary();
    }

    /**
     * Does nothing when the records field did not change. Otherwise it writes one row for added
     * records and one for removed records, in that order, each only when that collection is
     * non-empty.
     */
    private void renderRecordsChangeSummary() {
        IFieldDiff recordsDiff = getFieldDiff("records");
        if (recordsDiff == null) {
            return;
        }
        Collection<IPlanRecord> addedRecords = recordsDiff.getAdded();
        if (!CollectionsUtil.isEmptyOrNull(addedRecords)) {
            renderRowStart();
            renderCellStartMiddlePadded();
            renderer.renderAddedRecordsSummary(addedRecords);
            renderCellRowEnd();
        }
        Collection<IPlanRecord> removedRecords = recordsDiff.getRemoved();
        if (!CollectionsUtil.isEmptyOrNull(removedRecords)) {
            renderRowStart();
            renderCellStartMiddlePadded();
            renderer.renderRemovedRecordsSummary(removedRecords);
            renderCellRowEnd();
        }
    }

    /**
     * Unlike the change summary, this row is written on every call, even when the records did not
     * change.
     */
    private void renderTotalRecordsSummary() {
        renderRowStart();
        renderCellStartMiddlePadded();
        renderer.renderTotalRecordsSummary(true);
        renderCellRowEnd();
    }

    @Override
    protected void renderFieldDifference(@NotNull IFieldDiff fieldDiff, @NotNull IPObject objectBefore, @NotNull JSUIObject jsObjectBefore) {
        // Field differences are formatted entirely by the plan renderer, using the old object and
        // its JS form.
        renderer.renderFieldDifference(fieldDiff, objectBefore, jsObjectBefore);
    }

    @Override
    @Nullable
    protected String getFieldLabel(@NotNull IFieldDiff fieldDiff) {
        String fieldName = fieldDiff.getFieldName();
        if ("records".equals(fieldName)) {
            // records are shown by the content summary, not as a labelled field
            return null;
        }
        return jsPlan.getLabel(fieldName);
    }

    @Override
    protected void renderLabel(@Nullable String style, boolean withLink, @Nullable String verticalAlign) {
        renderer.renderLabel(style, withLink, verticalAlign);
    }

}
