/*
 * Request object that compares the work items of one plan at two revisions. The client builds it
 * with a plan reference and two revision strings. The server fills it in initialize, after which
 * the caller reads result and errors. initialize loads both plan versions outside the baseline. If
 * either revision cannot be resolved, it records a localized error and leaves result null.
 * Otherwise it stores the comparison text, and also records a no-changes message when that text is
 * blank.
 */
package com.cydevia.alm.shared.plans;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.plan.internal.InternalPlan;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.RunnableWithResult;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlanCompareWorkItemsRequest implements CanBeInitializedOnServer {

    /**
     * Null unless a revision could not be resolved or the comparison came out blank. In the blank
     * case it is set alongside a non-null result.
     */
    @Nullable
    private String errors;
    @Nullable
    private String result;
    private PlanReference planReference;
    private String revision1;
    private String revision2;

    public PlanCompareWorkItemsRequest(@NotNull PlanReference aPlanReference, @NotNull String aRevision1, @NotNull String aRevision2) {
        super();
        this.planReference = aPlanReference;
        this.revision1 = aRevision1;
        this.revision2 = aRevision2;
    }

    /**
     * The no-argument constructor is there for deserialization and leaves every field null.
     */
    @SuppressWarnings("unused")
    private PlanCompareWorkItemsRequest() {
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull final InternalReadOnlyTransaction transaction) {
        // result receives whatever run returns: null when a revision is unresolvable, otherwise
        // the comparison text, even if that text is blank.
        this.result = transaction.utils().executeOutsideBaseline(new RunnableWithResult<String>() {

            @Override
            @Nullable
            public String run() {
                InternalPlan plan1 = (InternalPlan) PlanCompareWorkItemsRequest.this.planReference.getFromRevision(transaction, PlanCompareWorkItemsRequest.this.revision1);
                Plan plan2 = PlanCompareWorkItemsRequest.this.planReference.getFromRevision(transaction, PlanCompareWorkItemsRequest.this.revision2);

                String wrongRevision = null;

                // revision1 is checked first, so when both revisions are unresolvable, only
                // revision1 is named in the error. For example, with revisions "10" and "20" both
                // missing, the message names "10".
                if (plan1.isUnresolvable()) {
                    wrongRevision = PlanCompareWorkItemsRequest.this.revision1;
                } else if (plan2.isUnresolvable()) {
                    wrongRevision = PlanCompareWorkItemsRequest.this.revision2;
                }

                if (wrongRevision != null) {
                    PlanCompareWorkItemsRequest.this.errors = transaction.context().localization().getString("form.plan.compare.revisionDoesNotExist",
                            new String[] { wrongRevision });
                    return null;
                }

                // The comparison is taken from plan1 toward plan2, so swapping the two revisions
                // in the constructor changes which plan the call is made on.
                String compareText = plan1.compareWorkItems(plan2);
                // Empty or whitespace-only comparison text counts as no changes. The error message
                // is set, but the text is still returned below and stored in result.
                if (StringUtils.isEmptyTrimmed(compareText)) {
                    PlanCompareWorkItemsRequest.this.errors = transaction.context().localization().getString("form.plan.compare.noChanges");
                }

                return compareText;
            }

        });
    }

    @Nullable
    public String getErrors() {
        return this.errors;
    }

    @Nullable
    public String getResult() {
        return this.result;
    }

}
