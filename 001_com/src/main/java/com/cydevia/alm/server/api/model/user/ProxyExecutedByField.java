/*
 * A user field for the person who executed a test record. The field's value comes from the
 * record's old-API object, and it is rendered together with the record's executed and signed
 * fields through a signature renderer.
 */
package com.cydevia.alm.server.api.model.user;

import com.cydevia.alm.server.api.model.fields.TestRecordSignatureRenderer;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;

import org.jetbrains.annotations.NotNull;

public class ProxyExecutedByField extends ProxyUserField {

    private TestRecord testRecord;

    public ProxyExecutedByField(@NotNull String id, @NotNull TestRecord testRecord, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, testRecord.getOldApi(), transaction);
        this.testRecord = testRecord;
    }

    @Override
    @NotNull
    public Renderer render() {
        transaction.checkNotFinished();
        // Without read permission an empty renderer is returned, so neither the executor nor the
        // signature details are shown.
        if (!can().read()) {
            return new EmptyRenderer(getUiContext());
        }
        return new TestRecordSignatureRenderer(getUiContext(), this, testRecord.fields().executed(), testRecord
                .fields().signed());
    }
}
