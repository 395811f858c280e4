/*
 * Display item that names a DOORS project on a given connection. Outside GWT client code, get
 * resolves it to the live project through a read-only transaction.
 */
package com.cydevia.alm.shared.api.model.doors.internal;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.synchronizer.proxy.doors.IDoorsProject;

import org.jetbrains.annotations.NotNull;

public interface DoorsProjectReference extends SharedItem {

    @GwtIncompatible
    @NotNull
    IDoorsProject get(@NotNull InternalReadOnlyTransaction transaction);

    DoorsConnectionReference connection();
}
