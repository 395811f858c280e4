/*
 * GWT-serializable column description: a non-null ID and label plus an int initial width.
 */
package com.cydevia.alm.shared.widget.table;

import com.google.gwt.user.client.rpc.IsSerializable;

import org.jetbrains.annotations.NotNull;

public interface SharedTableColumn extends IsSerializable
{

    @NotNull
    String getColumnId();

    @NotNull
    String getColumnLabel();

    int getInitialColumnWidth();
}
