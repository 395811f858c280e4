/*
 * A renderable signature whose values come from SignatureFields. getOldApi returns the matching
 * ISignature and is marked GwtIncompatible, so GWT client code leaves it out.
 */
package com.cydevia.alm.shared.api.model.signatures;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.CanRender;
import com.cydevia.alm.shared.api.model.fields.HasFields;
import com.cydevia.alm.tracker.model.signatures.ISignature;

import org.jetbrains.annotations.NotNull;

public interface Signature extends CanRender<SignatureRenderer>, HasFields {

    @NotNull
    @Override
    SignatureFields fields();

    @GwtIncompatible
    @NotNull
    ISignature getOldApi();
}
