/*
 * GWT-serializable row: a non-null ID and, for each column ID, rendered text or null.
 */
package com.cydevia.alm.shared.widget.table;

import com.google.gwt.user.client.rpc.IsSerializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SharedTableRow extends IsSerializable
{

    @NotNull
    String getRowID();

    @Nullable
    String renderColumn(@NotNull String columnID);

}
