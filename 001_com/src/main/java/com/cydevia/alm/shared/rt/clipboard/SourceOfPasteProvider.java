/*
 * Tells paste code whether content came from the same document as a reference, and its source
 * scope, which may be null.
 */
package com.cydevia.alm.shared.rt.clipboard;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.ModelObjectReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SourceOfPasteProvider {

    public boolean isFromSameDocument(@NotNull ModelObjectReference reference);

    @Nullable
    public Scope getSourceScope();
}
