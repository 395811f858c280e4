/*
 * Callback receiving a batch of DOM mutation records together in one GWT JsArray.
 */
package com.cydevia.alm.shared.widget.input;

import com.google.gwt.core.client.JsArray;
import com.cydevia.alm.client.widget.input.MutationRecord;

import org.jetbrains.annotations.NotNull;

public interface DomMutationHandler {
    void onChange(@NotNull JsArray<MutationRecord> mutationList);
}
