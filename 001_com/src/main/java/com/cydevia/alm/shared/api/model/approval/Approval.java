/*
 * Approval with user and status fields and its own renderer type; getOldApi exposes the older API
 * structure.
 */
package com.cydevia.alm.shared.api.model.approval;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.CanRender;
import com.cydevia.alm.shared.api.model.fields.HasFields;
import com.cydevia.alm.tracker.model.IApprovalStruct;

import org.jetbrains.annotations.NotNull;

public interface Approval extends HasFields, CanRender<ApprovalRenderer> {

    @NotNull
    ApprovalFields fields();

    @Override
    @NotNull
    ApprovalRenderer render();

    /**
     * GwtIncompatible keeps this method out of GWT client code.
     */
    @NotNull
    @GwtIncompatible
    IApprovalStruct getOldApi();
}
