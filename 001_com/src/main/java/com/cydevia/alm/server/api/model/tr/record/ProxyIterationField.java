/*
 * Presents a test record's iteration number as an integer field. get returns the raw number after
 * checking that the transaction is still open, while rendering shows a localized label counted
 * from one, and only for records that are iterations.
 */
package com.cydevia.alm.server.api.model.tr.record;

import com.cydevia.alm.server.api.model.fields.ProxyIntegerField;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.tracker.model.ITestRecord;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyIterationField extends ProxyIntegerField {

    public ProxyIterationField(@NotNull String id, @NotNull ITestRecord testRecord, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, testRecord, transaction);
    }

    @NotNull
    private ITestRecord getTestRecord() {
        return (ITestRecord) object;
    }

    @Nullable
    @Override
    public Integer get() {
        transaction.checkNotFinished();
        return getTestRecord().getIteration();
    }

    @NotNull
    @Override
    protected Renderer renderImpl() {
        return new EmptyRenderer(getUiContext()) {

            @Override
            public void htmlTo(@NotNull HtmlContentBuilder builder) {
                // Records that are not iterations render nothing.
                if (getTestRecord().isIteration()) {
                    // The raw value is shown plus one, so iteration 0 is displayed as 1.
                    String txt = transaction.context().localization().getString("core.testing.iterations.numIteration", new String[] { Integer.toString(getTestRecord()
                            .getIteration() + 1) });
                    builder.text(txt);
                }
            }
        };
    }
}
