/*
 * Adapts a tracker work record to the WorkRecord API, forwarding resolvability and forget() to the
 * wrapped record. The field set is built once in the constructor, bound to the record's container
 * object and the read-only transaction, and returned on every fields() call. Renderers and
 * permission objects are created anew on each call. equals and hashCode both use only the wrapped
 * record, so two proxies of the same record in different transactions are equal.
 */
package com.cydevia.alm.server.api.model.wr;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.server.api.model.ProxyModelObjectPermissions;
import com.cydevia.alm.shared.api.model.ModelPermissions;
import com.cydevia.alm.shared.api.model.wr.WorkRecord;
import com.cydevia.alm.shared.api.model.wr.WorkRecordFields;
import com.cydevia.alm.shared.api.model.wr.WorkRecordRenderer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.IWorkRecord;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyWorkRecord implements WorkRecord {

    @NotNull
    private final IWorkRecord workRecord;

    @NotNull
    private final InternalReadOnlyTransaction transaction;

    @NotNull
    private final ProxyWorkRecordFields fields;

    public ProxyWorkRecord(
            @NotNull IWorkRecord workRecord,
            @NotNull IPObject containerObject,
            @NotNull InternalReadOnlyTransaction transaction) {
        this.workRecord = workRecord;
        this.transaction = transaction;
        // Must come after workRecord is assigned, because the fields constructor calls getOldApi()
        // on this partly built proxy.
        this.fields = new ProxyWorkRecordFields(this, containerObject, transaction);
    }

    @Override
    @NotNull
    @GwtIncompatible
    public IWorkRecord getOldApi() {
        return workRecord;
    }

    @Override
    public boolean isUnresolvable() {
        return workRecord.isUnresolvable();
    }

    @Override
    @NotNull
    public WorkRecordFields fields() {
        return fields;
    }

    @Override
    public int hashCode() {
        return workRecord.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof ProxyWorkRecord)) {
            return false;
        }
        return (workRecord.equals(((ProxyWorkRecord) obj).workRecord));
    }

    @Override
    public void forget() {
        workRecord.forget();
    }

    @Override
    @NotNull
    public WorkRecordRenderer render() {
        // The renderer takes its UI context from the transaction this proxy was created with.
        return new WorkRecordRendererImpl(transaction.context(), this);
    }

    @Override
    @NotNull
    public ModelPermissions can() {
        return new ProxyModelObjectPermissions<IWorkRecord>(workRecord);
    }

}
