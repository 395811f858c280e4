/*
 * Common contract for displayable items: a non-null label plus an optional icon and tooltip,
 * serializable both by Java and by GWT RPC.
 */
package com.cydevia.alm.shared.widget.item;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SharedItem extends Serializable, IsSerializable {

    @Deprecated
    @Nullable
    String getIcon();

    @NotNull
    String getLabel();

    @Nullable
    String getTooltip();
}
