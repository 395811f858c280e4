/*
 * Identifies a DOORS project by its connection reference and its name. In widgets the name is the
 * label, with no icon or tooltip. Resolution goes through the connection: first the live
 * connection is looked up, then the project by name.
 */
package com.cydevia.alm.shared.api.model.doors.internal;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.synchronizer.proxy.doors.IDoorsProject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DoorsProjectReferenceImpl implements DoorsProjectReference {

    private static final long serialVersionUID = 1;

    private DoorsConnectionReference connection;
    private String name;

    @SuppressWarnings("unused")
    private DoorsProjectReferenceImpl() {
        //GWT
    }

    @GwtIncompatible
    public DoorsProjectReferenceImpl(@NotNull DoorsConnectionReference connection, @NotNull String name) {
        this.connection = connection;
        this.name = name;
    }

    @Nullable
    @Override
    public String getIcon() {
        return null;
    }

    @NotNull
    @Override
    public String getLabel() {
        return name;
    }

    @Nullable
    @Override
    public String getTooltip() {
        return null;
    }

    @GwtIncompatible
    @NotNull
    @Override
    public IDoorsProject get(@NotNull InternalReadOnlyTransaction transaction) {
        // If the connection id is not registered, the connection reference throws its
        // RuntimeException before any project lookup happens.
        return connection.get(transaction).getProjectByName(name);
    }

    @Override
    public DoorsConnectionReference connection() {
        return connection;
    }
}
