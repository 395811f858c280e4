/*
 * Holds the step data for one test execution form and builds its view on demand. One of the two
 * server-only initialize overloads fills data, from a test record or from a test case work item.
 * Later, getUiProxy creates a TrxTestStepsView once, and that view reads the steps back through
 * data(). The view field is transient, so it is not serialized and gets recreated on the first
 * getUiProxy call afterwards.
 */
package com.cydevia.alm.shared.tr.execution.form;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.tr.execution.TrxModel;
import com.cydevia.alm.shared.widget.SharedWidget;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class TrxTestStepsModel implements HasUiProxy, Serializable, IsSerializable {
    private static final long serialVersionUID = 1;

    private TrxModel treModel;
    private transient TrxTestStepsView view;

    private TrxTestStepsData data;

    /**
     * Kept for serialization, which needs a no-argument constructor; it leaves treModel and data
     * null.
     */
    private TrxTestStepsModel() {
        super();
    }

    TrxTestStepsModel(@NotNull TrxModel treModel) {
        super();
        this.treModel = treModel;
    }

    @GwtIncompatible
    void initialize(@NotNull TestRecord record) {
        data = new TrxTestStepsData(record);
    }

    @GwtIncompatible
    void initialize(@NotNull WorkItem testCase) {
        data = new TrxTestStepsData(testCase);
    }

    @Override
    public @NotNull SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        if (view == null) {
            view = new TrxTestStepsView(this);
        }
        return view.getUiProxy(context);
    }

    /**
     * data is assigned only in an initialize overload, so one of them must have run before the
     * view calls this.
     */
    @NotNull
    final TrxTestStepsData data() {
        return data;
    }
}
