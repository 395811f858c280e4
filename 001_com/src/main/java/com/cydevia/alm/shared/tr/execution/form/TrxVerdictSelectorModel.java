/*
 * Tracks the verdict chosen for one test record during execution. The server-only initialize loads
 * the project's verdict options and resolves the record's stored result into the original and
 * current verdict. The view reads the options and the current verdict, then calls setVerdict as
 * buttons toggle. Each change refreshes the parent record model's toolbar. isModified compares the
 * current verdict with the original, and save writes the current verdict's id to a TestExecutor.
 */
package com.cydevia.alm.shared.tr.execution.form;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.tr.internal.TestExecutor;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.item.SharedEnumOptionImpl;

import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrxVerdictSelectorModel implements HasUiProxy, Serializable, IsSerializable {

    /**
     * The parent record model: it supplies the test run reference for the project lookup and the
     * mode the view checks, and it receives the toolbar refreshes.
     */
    private TrxTestRecordModel model;

    private List<SharedEnumOptionImpl> verdictOptions;

    /**
     * originalVerdict is the verdict loaded by initialize and is the baseline for isModified;
     * currentVerdict follows setVerdict.
     */
    private SharedEnumOptionImpl originalVerdict;
    private SharedEnumOptionImpl currentVerdict;

    private transient TrxVerdictSelectorView view;

    private TrxVerdictSelectorModel() {
        super();
    }

    TrxVerdictSelectorModel(@NotNull TrxTestRecordModel model) {
        super();
        this.model = model;
    }

    public @NotNull TrxTestRecordModel testRecordModel() {
        return model;
    }

    @GwtIncompatible
    void initialize(@NotNull InternalReadOnlyTransaction transaction, @NotNull TestRecord testRecord) {
        // Verdict options are loaded per project, and the project id comes from the parent's test
        // run reference.
        String projectId = ObjectUtils.notNull(model.getTestRunReference().projectId());
        verdictOptions = transaction.testRuns().getVerdictOptions(projectId);

        originalVerdict = getVerdict(testRecord.fields().result().optionId());
        currentVerdict = originalVerdict;
    }

    /**
     * Scans the loaded options for one whose id equals verdictId and returns that same list
     * instance. A null id gives null, meaning no verdict. verdictOptions must already be loaded by
     * initialize.
     */
    private @Nullable SharedEnumOptionImpl getVerdict(@Nullable String verdictId) {
        if (verdictId != null) {
            for (SharedEnumOptionImpl option : verdictOptions) {
                if (option.getId().equals(verdictId)) {
                    return option;
                }
            }
            // id not among the known options: wrap it in an option using the id as label
            return new SharedEnumOptionImpl(verdictId, verdictId);
        }
        return null;
    }

    @Override
    public @NotNull SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // The view is created once with the first context; later calls return its existing widget.
        if (view == null) {
            view = new TrxVerdictSelectorView(this, context);
        }
        return view.getWidget();
    }

    public @NotNull List<SharedEnumOptionImpl> getVerdictOptions() {
        return verdictOptions;
    }

    public @Nullable SharedEnumOptionImpl getCurrentVerdict() {
        return currentVerdict;
    }

    /**
     * Passing null clears the verdict. Every call, clearing included, is followed by a toolbar
     * refresh on the parent record model.
     */
    public void setVerdict(@Nullable String verdictId) {
        currentVerdict = getVerdict(verdictId);
        model.updateToolbarButtons();
    }

    /**
     * For ids found among the options, getVerdict returns the same instance each time, so choosing
     * another verdict and then the original again makes this false once more.
     */
    public boolean isModified() {
        return !ObjectUtils.areEqual(originalVerdict, currentVerdict);
    }

    /**
     * Saving with no verdict throws IllegalStateException; otherwise only the option's id is
     * passed to the executor.
     */
    public void save(@NotNull TestExecutor executor) {
        SharedEnumOptionImpl verdict = getCurrentVerdict();
        if (verdict == null) {
            throw new IllegalStateException("verdict is not set");
        }
        executor.result(verdict.getId());
    }
}
