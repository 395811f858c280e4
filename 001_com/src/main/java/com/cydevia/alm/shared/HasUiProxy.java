/*
 * Implemented by serializable objects that build a SharedWidget for a given UiContext on demand.
 */
package com.cydevia.alm.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.widget.SharedWidget;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public interface HasUiProxy extends IsSerializable, Serializable {
    @NotNull
    SharedWidget<?> getUiProxy(@NotNull UiContext uiContext);
}
